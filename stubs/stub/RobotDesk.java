/*
 * 替身：核心服务的机器人知识库部分（各公司的知识分类和知识，知识属于公司或公司的某个站点，保存在内存里）。
 * HTTP（都按 userToken 认出客服，只涉及其公司的数据）：
 * cc_rk_query（content 查询文字，keywords、title、answerContent 为 "true" 时在该项里找，都不选时三项都找；
 * curPage 从 1 起、pageSize，不带 pageSize 为全部一页；回复 QueryResult&lt;CcRobotKnowForm&gt;，新的在前）、
 * cc_rk_add（CcRobotKnowForm 的属性，无 id；回复存下的知识，带新 id）、cc_rk_update（带 id；回复存下的知识）、
 * cc_rk_delete（ids，逗号分隔；回复删掉的条数）、cc_rkt_add（categoryName；回复新分类）。
 * belong 0 为公司的知识（compSiteId 为空），1 为站点 compSiteId 的知识。cs_login2 的知识分类为公司的全部分类。
 * 测试者：/test/robot（全部分类和知识，一行一项）。
 * 数据："robotKnowTypes"（compId、categoryId、categoryName）、"robotKnows"（compId 及 CcRobotKnowForm 的
 * id、belong、compSiteId、categoryId、title、keywords、answerContent）。
 */
package stub;

import cn.jalsavel.comm.KsMessage;
import cn.jalsavel.web.form.commoncfg.CcRobotKnowForm;
import cn.jalsavel.web.form.commoncfg.CcRobotKnowTypeForm;
import cn.jalsavel.web.form.individual.PcCustomerInfo;
import cn.jalsavel.web.form.share.CsLoginNewForm2;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.sf.json.JSONObject;

public class RobotDesk {

	private final StubServer s;
	/** 各公司的分类：compId -> 分类 */
	private final Map<Integer, List<CcRobotKnowTypeForm>> types = new LinkedHashMap<Integer, List<CcRobotKnowTypeForm>>();
	/** 各公司的知识，按添加的次序 */
	private final Map<Integer, List<CcRobotKnowForm>> knows = new LinkedHashMap<Integer, List<CcRobotKnowForm>>();

	private RobotDesk(StubServer s) {
		this.s = s;
		if (s.data().has("robotKnowTypes")) {
			for (Object o : s.data().getJSONArray("robotKnowTypes")) {
				JSONObject j = (JSONObject) o;
				CcRobotKnowTypeForm t = new CcRobotKnowTypeForm();
				t.setCategoryId(j.getInt("categoryId"));
				t.setCategoryName(j.getString("categoryName"));
				typesOf(j.getInt("compId")).add(t);
			}
		}
		if (s.data().has("robotKnows")) {
			for (Object o : s.data().getJSONArray("robotKnows")) {
				JSONObject j = (JSONObject) o;
				CcRobotKnowForm k = new CcRobotKnowForm();
				k.setId(j.getInt("id"));
				k.setBelong(j.optInt("belong", 0));
				k.setCompSiteId(j.has("compSiteId") ? j.getInt("compSiteId") : null);
				k.setCategoryId(j.getInt("categoryId"));
				k.setTitle(j.getString("title"));
				k.setKeywords(j.optString("keywords", ""));
				k.setAnswerContent(j.getString("answerContent"));
				knowsOf(j.getInt("compId")).add(k);
			}
		}
	}

	public static void install(StubServer s) {
		final RobotDesk d = new RobotDesk(s);
		s.action("cc_rk_query", p -> s.call(p, d, me -> d.query(p, me.getCompId())));
		s.action("cc_rk_add", p -> s.call(p, d, me -> d.save(p, me.getCompId(), null)));
		s.action("cc_rk_update", p -> s.call(p, d, me -> {
			CcRobotKnowForm k = d.know(me.getCompId(), StubServer.integer(p.get("id")));
			return k == null ? new KsMessage(9202, "该知识不存在") : d.save(p, me.getCompId(), k);
		}));
		s.action("cc_rk_delete", p -> s.call(p, d, me -> {
			List<Integer> ids = new ArrayList<Integer>();
			for (String id : p.getOrDefault("ids", "").split(",")) {
				if (!id.trim().isEmpty()) ids.add(Integer.valueOf(id.trim()));
			}
			int before = d.knowsOf(me.getCompId()).size();
			d.knowsOf(me.getCompId()).removeIf(k -> ids.contains(k.getId()));
			return new KsMessage(8, before - d.knowsOf(me.getCompId()).size());
		}));
		s.action("cc_rkt_add", p -> s.call(p, d, me -> {
			String name = p.getOrDefault("categoryName", "").trim();
			if (name.isEmpty()) return new KsMessage(9203, "分类名称不能为空");
			CcRobotKnowTypeForm t = new CcRobotKnowTypeForm();
			t.setCategoryId(s.nextId().intValue());
			t.setCategoryName(name);
			d.typesOf(me.getCompId()).add(t);
			return new KsMessage(8, copy(t));
		}));
		final StubServer.Action login2 = s.action("cs_login2");
		s.action("cs_login2", p -> {
			KsMessage reply = login2.handle(p);
			PcCustomerInfo me = s.customerByToken(p.get("userToken"));
			if (reply.getCode() == 8 && me != null) {
				synchronized (d) {
					List<CcRobotKnowTypeForm> list = new ArrayList<CcRobotKnowTypeForm>();
					for (CcRobotKnowTypeForm t : d.typesOf(me.getCompId())) list.add(copy(t));
					((CsLoginNewForm2) reply.getBean()).setRobotKnowTypes(list);
				}
			}
			return reply;
		});
		s.tester("robot", p -> d.listing());
	}

	private KsMessage query(Map<String, String> p, Integer compId) {
		String text = p.getOrDefault("content", "").trim();
		boolean inKeywords = "true".equals(p.get("keywords"));
		boolean inTitle = "true".equals(p.get("title"));
		boolean inAnswer = "true".equals(p.get("answerContent"));
		if (!inKeywords && !inTitle && !inAnswer) {
			inKeywords = inTitle = inAnswer = true;
		}
		List<CcRobotKnowForm> found = new ArrayList<CcRobotKnowForm>();
		List<CcRobotKnowForm> all = knowsOf(compId);
		for (int i = all.size() - 1; i >= 0; i--) {
			CcRobotKnowForm k = all.get(i);
			if (text.isEmpty() || inKeywords && contains(k.getKeywords(), text) || inTitle && contains(k.getTitle(), text)
					|| inAnswer && contains(k.getAnswerContent(), text)) {
				found.add(copy(k));
			}
		}
		return new KsMessage(8, StubServer.page(found, p, 0));
	}

	/** 添加（k 为 null）或修改 k */
	private KsMessage save(Map<String, String> p, Integer compId, CcRobotKnowForm k) {
		Integer categoryId = StubServer.integer(p.get("categoryId"));
		boolean typeFound = false;
		for (CcRobotKnowTypeForm t : typesOf(compId)) {
			if (t.getCategoryId().equals(categoryId)) typeFound = true;
		}
		if (!typeFound) return new KsMessage(9201, "知识分类不存在");
		String title = p.getOrDefault("title", "").trim();
		String answer = p.getOrDefault("answerContent", "").trim();
		if (title.isEmpty() || answer.isEmpty()) return new KsMessage(9204, "问题和答案不能为空");
		if (k == null) {
			k = new CcRobotKnowForm();
			k.setId(s.nextId().intValue());
			knowsOf(compId).add(k);
		}
		Integer siteId = StubServer.integer(p.get("compSiteId"));
		k.setBelong(siteId == null ? 0 : 1);
		k.setCompSiteId(siteId);
		k.setCategoryId(categoryId);
		k.setTitle(title);
		k.setKeywords(p.getOrDefault("keywords", ""));
		k.setAnswerContent(answer);
		return new KsMessage(8, copy(k));
	}

	private CcRobotKnowForm know(Integer compId, Integer id) {
		for (CcRobotKnowForm k : knowsOf(compId)) {
			if (k.getId().equals(id)) return k;
		}
		return null;
	}

	private List<CcRobotKnowTypeForm> typesOf(Integer compId) {
		return types.computeIfAbsent(compId, c -> new ArrayList<CcRobotKnowTypeForm>());
	}

	private List<CcRobotKnowForm> knowsOf(Integer compId) {
		return knows.computeIfAbsent(compId, c -> new ArrayList<CcRobotKnowForm>());
	}

	private synchronized String listing() {
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<Integer, List<CcRobotKnowTypeForm>> e : types.entrySet()) {
			for (CcRobotKnowTypeForm t : e.getValue()) {
				sb.append("type comp=").append(e.getKey()).append(" id=").append(t.getCategoryId()).append(' ').append(t.getCategoryName()).append('\n');
			}
		}
		for (Map.Entry<Integer, List<CcRobotKnowForm>> e : knows.entrySet()) {
			for (CcRobotKnowForm k : e.getValue()) {
				sb.append("know comp=").append(e.getKey()).append(" id=").append(k.getId()).append(" site=").append(k.getCompSiteId())
						.append(" type=").append(k.getCategoryId()).append(' ').append(k.getTitle()).append(" [").append(k.getKeywords())
						.append("] ").append(k.getAnswerContent()).append('\n');
			}
		}
		return sb.toString();
	}

	private static boolean contains(String s, String part) {
		return s != null && s.toLowerCase().contains(part.toLowerCase());
	}

	private static CcRobotKnowTypeForm copy(CcRobotKnowTypeForm t) {
		CcRobotKnowTypeForm c = new CcRobotKnowTypeForm();
		c.setCategoryId(t.getCategoryId());
		c.setCategoryName(t.getCategoryName());
		return c;
	}

	private static CcRobotKnowForm copy(CcRobotKnowForm k) {
		CcRobotKnowForm c = new CcRobotKnowForm();
		c.setId(k.getId());
		c.setBelong(k.getBelong());
		c.setCompSiteId(k.getCompSiteId());
		c.setCategoryId(k.getCategoryId());
		c.setTitle(k.getTitle());
		c.setKeywords(k.getKeywords());
		c.setAnswerContent(k.getAnswerContent());
		return c;
	}
}
