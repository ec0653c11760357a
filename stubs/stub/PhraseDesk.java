/*
 * 替身：核心服务的常用语部分（常用语分类和常用语，公司的与各客服个人的，保存在内存里）和访客名片。
 * HTTP：cc_cl_loadBC、cc_cl_redown（compId 为公司的，customerId 为该客服个人的，都不带为公司的和本人的）、
 * cc_cl_add（回复新 id）、cc_cl_update_short、cc_cl_delete（ids，逗号分隔）、cc_cl_move（goal 与 target
 * 互换内容，id 不动）、cc_lt_nadd、cc_lt_nupdate、cc_lt_ndelete（连同下级分类和其中的常用语）、
 * cc_lt_nmove（goal 与 target 互换序号）——分类的四个都回复该所属（belongType、compCsId）的全部分类，
 * 按层级、序号排列；cc_cl_import（belongType、compCsId、languageType、xml：&lt;rows&gt;&lt;row&gt;各列&lt;/row&gt;，
 * 列同模板；按分类编号/上级分类编号建分类，同所属下同上级同名的分类沿用；回复导入的常用语条数）；
 * oc_viscard_detail（visitorId；回复该访客的名片，没有为 null）。cs_login2 的常用语分类为公司的全部分类。
 * 常用语的所属（belongType、compCsId）随其分类；回复的常用语按次序排列，preId 为空。
 * 导入模板：templet() 为 .xls 的字节（表头同客户端 ShortcutCtrl.getExcelColumns()，两行示例）。
 * 测试者：/test/phrases（全部分类和常用语，一行一项）、/test/viscard?visitorId=（给该访客建名片）。
 * 数据："phraseTypes"（CcCommonLangTypeForm 的属性）、"phrases"（CcCommonLangForm 的 id、typeId、
 * languageType、title、content、hotkey）、"visitorCards"（visitorId）。
 */
package stub;

import cn.jalsavel.comm.KsMessage;
import cn.jalsavel.web.form.commoncfg.CcCommonLangForm;
import cn.jalsavel.web.form.commoncfg.CcCommonLangTypeForm;
import cn.jalsavel.web.form.individual.PcCustomerInfo;
import cn.jalsavel.web.form.onlinecs.OcVisitorCardForm;
import cn.jalsavel.web.form.share.CsLoginNewForm2;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class PhraseDesk {

	/** 导入模板的表头，次序同客户端的 Excel 列 */
	static final String[] TEMPLET_HEADER = {"分类编号", "分类名称", "上级分类编号", "层级", "语言", "所属", "标题", "内容", "快捷键"};

	private final StubServer s;
	private final Integer compId;
	private final List<CcCommonLangTypeForm> types = new ArrayList<CcCommonLangTypeForm>();
	/** 常用语，按次序 */
	private final List<CcCommonLangForm> words = new ArrayList<CcCommonLangForm>();
	/** 访客名片：visitorId -> 名片 */
	private final Map<String, OcVisitorCardForm> cards = new LinkedHashMap<String, OcVisitorCardForm>();

	private PhraseDesk(StubServer s) {
		this.s = s;
		this.compId = s.data().getJSONObject("company").getInt("compId");
		types.addAll(StubServer.beans(s.data(), "phraseTypes", CcCommonLangTypeForm.class));
		for (CcCommonLangForm w : StubServer.beans(s.data(), "phrases", CcCommonLangForm.class)) {
			setOwner(w);
			words.add(w);
		}
		for (OcVisitorCardForm card : StubServer.beans(s.data(), "visitorCards", OcVisitorCardForm.class)) {
			cards.put(card.getVisitorId(), card);
		}
	}

	public static void install(StubServer s) {
		final PhraseDesk d = new PhraseDesk(s);
		s.download("cc_cl_templet", p -> templet());
		s.action("cc_cl_loadBC", p -> s.call(p, d, me -> new KsMessage(8, d.ownerWords(p, me))));
		s.action("cc_cl_redown", p -> s.call(p, d, me -> {
			HashMap<String, List> bean = new HashMap<String, List>();
			bean.put("types", d.copyTypes(d.types));
			bean.put("forms", d.ownerWords(p, me));
			return new KsMessage(8, bean);
		}));
		s.action("cc_cl_add", p -> s.call(p, d, me -> d.addWord(p)));
		s.action("cc_cl_update_short", p -> s.call(p, d, me -> d.updateWord(p)));
		s.action("cc_cl_delete", p -> s.call(p, d, me -> d.deleteWords(p)));
		s.action("cc_cl_move", p -> s.call(p, d, me -> d.moveWord(p)));
		s.action("cc_lt_nadd", p -> s.call(p, d, me -> d.addType(p)));
		s.action("cc_lt_nupdate", p -> s.call(p, d, me -> d.updateType(p)));
		s.action("cc_lt_ndelete", p -> s.call(p, d, me -> d.deleteType(p)));
		s.action("cc_lt_nmove", p -> s.call(p, d, me -> d.moveType(p)));
		s.action("cc_cl_import", p -> s.call(p, d, me -> d.importWords(p)));
		s.action("oc_viscard_detail", p -> s.call(p, d, me -> new KsMessage(8, d.cards.get(p.get("visitorId")))));
		final StubServer.Action login2 = s.action("cs_login2");
		s.action("cs_login2", p -> {
			KsMessage reply = login2.handle(p);
			if (reply.getCode() == 8) {
				synchronized (d) {
					((CsLoginNewForm2) reply.getBean()).setCommonLangTypes(d.copyTypes(d.types));
				}
			}
			return reply;
		});
		s.tester("phrases", p -> d.listing());
		s.tester("viscard", p -> {
			synchronized (d) {
				OcVisitorCardForm card = new OcVisitorCardForm();
				card.setVisitorId(p.get("visitorId"));
				d.cards.put(card.getVisitorId(), card);
			}
			return "card for " + p.get("visitorId");
		});
	}

	// ---- 常用语 ----

	/** compId：公司的；customerId：该客服的；都没有：公司的和本人的 */
	private List<CcCommonLangForm> ownerWords(Map<String, String> p, PcCustomerInfo me) {
		List<CcCommonLangForm> list = new ArrayList<CcCommonLangForm>();
		for (CcCommonLangForm w : words) {
			boolean company = w.getBelongType() == 1;
			boolean match;
			if (p.containsKey("compId")) match = company && w.getCompCsId().toString().equals(p.get("compId"));
			else if (p.containsKey("customerId")) match = !company && w.getCompCsId().toString().equals(p.get("customerId"));
			else match = company ? w.getCompCsId().equals(compId) : w.getCompCsId().equals(me.getCustomerId());
			if (match) list.add(copy(w));
		}
		return list;
	}

	private KsMessage addWord(Map<String, String> p) {
		CcCommonLangForm w = new CcCommonLangForm();
		w.setId(s.nextId());
		w.setTypeId(StubServer.integer(p.get("typeId")));
		if (type(w.getTypeId()) == null) return new KsMessage(9101, "常用语分类不存在");
		setOwner(w);
		w.setLanguageType(p.get("languageType"));
		fill(w, p);
		// preId：-1 排在该分类最前，某条常用语的 id 排在它后面，否则排在最后
		Long preId = p.containsKey("preId") ? Long.valueOf(p.get("preId")) : null;
		int at = words.size();
		for (int i = 0; preId != null && i < words.size(); i++) {
			CcCommonLangForm o = words.get(i);
			if (preId == -1 && o.getTypeId().equals(w.getTypeId()) || o.getId().equals(preId)) {
				at = preId == -1 ? i : i + 1;
				break;
			}
		}
		words.add(at, w);
		return new KsMessage(8, w.getId());
	}

	private KsMessage updateWord(Map<String, String> p) {
		CcCommonLangForm w = word(Long.valueOf(p.get("id")));
		if (w == null) return new KsMessage(9102, "常用语不存在");
		Integer typeId = StubServer.integer(p.get("typeId"));
		if (typeId != null && type(typeId) != null) {
			w.setTypeId(typeId);
			setOwner(w);
		}
		fill(w, p);
		return new KsMessage(8, null);
	}

	private KsMessage deleteWords(Map<String, String> p) {
		for (String id : p.get("ids").split(",")) {
			words.remove(word(Long.valueOf(id.trim())));
		}
		return new KsMessage(8, null);
	}

	/** 两条常用语互换内容，各自的 id 和位置不动 */
	private KsMessage moveWord(Map<String, String> p) {
		CcCommonLangForm a = word(Long.valueOf(p.get("goal")));
		CcCommonLangForm b = word(Long.valueOf(p.get("target")));
		if (a == null || b == null) return new KsMessage(9102, "常用语不存在");
		CcCommonLangForm t = copy(a);
		copyContent(a, b);
		copyContent(b, t);
		return new KsMessage(8, null);
	}

	private static void copyContent(CcCommonLangForm to, CcCommonLangForm from) {
		to.setTitle(from.getTitle());
		to.setContent(from.getContent());
		to.setHotkey(from.getHotkey());
		to.setAssistHotKey(from.getAssistHotKey());
	}

	private static void fill(CcCommonLangForm w, Map<String, String> p) {
		w.setTitle(p.get("title"));
		w.setContent(p.get("content"));
		w.setHotkey(p.get("hotkey"));
		w.setAssistHotKey(p.get("assistHotKey"));
	}

	/** 常用语的所属随其分类 */
	private void setOwner(CcCommonLangForm w) {
		CcCommonLangTypeForm type = type(w.getTypeId());
		w.setBelongType(type.getBelongType());
		w.setCompCsId(type.getCompCsId());
	}

	// ---- 分类 ----

	private KsMessage addType(Map<String, String> p) {
		CcCommonLangTypeForm t = new CcCommonLangTypeForm();
		t.setTypeId(s.nextId().intValue());
		Integer pid = StubServer.integer(p.get("pid"));
		t.setPid(pid == null ? 0 : pid);
		t.setLevelNo(StubServer.integer(p.get("levelNo")));
		t.setIndexNo(StubServer.integer(p.get("indexNo")));
		t.setBelongType(StubServer.integer(p.get("belongType")));
		t.setCompCsId(StubServer.integer(p.get("compCsId")));
		t.setContent(p.get("content"));
		types.add(t);
		return ownerTypes(t.getBelongType(), t.getCompCsId());
	}

	private KsMessage updateType(Map<String, String> p) {
		CcCommonLangTypeForm t = type(StubServer.integer(p.get("typeId")));
		if (t == null) return new KsMessage(9101, "常用语分类不存在");
		t.setContent(p.get("content"));
		return ownerTypes(t.getBelongType(), t.getCompCsId());
	}

	/** 删除分类、其下各级分类和其中的常用语 */
	private KsMessage deleteType(Map<String, String> p) {
		Set<Integer> gone = new HashSet<Integer>();
		gone.add(StubServer.integer(p.get("ids")));
		for (int size = 0; size != gone.size();) {
			size = gone.size();
			for (CcCommonLangTypeForm t : types) {
				if (gone.contains(t.getPid())) gone.add(t.getTypeId());
			}
		}
		types.removeIf(t -> gone.contains(t.getTypeId()));
		words.removeIf(w -> gone.contains(w.getTypeId()));
		return ownerTypes(StubServer.integer(p.get("belongType")), StubServer.integer(p.get("compCsId")));
	}

	/** 两个分类互换序号 */
	private KsMessage moveType(Map<String, String> p) {
		CcCommonLangTypeForm a = type(StubServer.integer(p.get("goal")));
		CcCommonLangTypeForm b = type(StubServer.integer(p.get("target")));
		if (a == null || b == null) return new KsMessage(9101, "常用语分类不存在");
		Integer index = a.getIndexNo();
		a.setIndexNo(b.getIndexNo());
		b.setIndexNo(index);
		return ownerTypes(a.getBelongType(), a.getCompCsId());
	}

	/** 该所属的全部分类，按层级、序号 */
	private KsMessage ownerTypes(Integer belongType, Integer compCsId) {
		List<CcCommonLangTypeForm> list = new ArrayList<CcCommonLangTypeForm>();
		for (CcCommonLangTypeForm t : types) {
			if (t.getBelongType().equals(belongType) && t.getCompCsId().equals(compCsId)) list.add(t);
		}
		return new KsMessage(8, copyTypes(list));
	}

	private ArrayList<CcCommonLangTypeForm> copyTypes(List<CcCommonLangTypeForm> list) {
		ArrayList<CcCommonLangTypeForm> result = new ArrayList<CcCommonLangTypeForm>();
		for (CcCommonLangTypeForm t : list) {
			CcCommonLangTypeForm c = new CcCommonLangTypeForm();
			c.setTypeId(t.getTypeId());
			c.setPid(t.getPid());
			c.setLevelNo(t.getLevelNo());
			c.setIndexNo(t.getIndexNo());
			c.setBelongType(t.getBelongType());
			c.setCompCsId(t.getCompCsId());
			c.setContent(t.getContent());
			result.add(c);
		}
		Collections.sort(result, Comparator.comparing((CcCommonLangTypeForm t) -> t.getLevelNo()).thenComparing(t -> t.getIndexNo()));
		return result;
	}

	// ---- 导入 ----

	private KsMessage importWords(Map<String, String> p) throws Exception {
		Integer belongType = StubServer.integer(p.get("belongType"));
		Integer owner = StubServer.integer(p.get("compCsId"));
		String language = p.get("languageType");
		NodeList rowNodes = DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new ByteArrayInputStream(p.get("xml").getBytes(StandardCharsets.UTF_8))).getElementsByTagName("row");
		List<Map<String, String>> rows = new ArrayList<Map<String, String>>();
		Map<Integer, Map<String, String>> typeRows = new HashMap<Integer, Map<String, String>>();
		for (int i = 0; i < rowNodes.getLength(); i++) {
			Map<String, String> row = new HashMap<String, String>();
			for (Node n = rowNodes.item(i).getFirstChild(); n != null; n = n.getNextSibling()) {
				if (n instanceof Element) row.put(n.getNodeName(), n.getTextContent());
			}
			rows.add(row);
			typeRows.putIfAbsent(StubServer.integer(row.get("typeNo")), row);
		}
		Map<Integer, Integer> typeIds = new HashMap<Integer, Integer>();
		int count = 0;
		for (Map<String, String> row : rows) {
			Integer typeId = importType(StubServer.integer(row.get("typeNo")), typeRows, typeIds, new HashSet<Integer>(), belongType, owner);
			String title = row.getOrDefault("title", "");
			String content = row.getOrDefault("content", "");
			if (title.isEmpty() && content.isEmpty()) continue;
			CcCommonLangForm w = new CcCommonLangForm();
			w.setId(s.nextId());
			w.setTypeId(typeId);
			setOwner(w);
			w.setLanguageType(row.getOrDefault("languageType", language == null ? "zh_CN" : language));
			w.setTitle(title.isEmpty() ? content.substring(0, Math.min(20, content.length())) : title);
			w.setContent(content.isEmpty() ? title : content);
			w.setHotkey(row.get("hotkey"));
			words.add(w);
			count++;
		}
		return new KsMessage(8, count);
	}

	/**
	 * 表里编号为 typeNo 的分类在本所属下的 id：先定上级（上级编号为 0 或表里没有时为一级分类），
	 * 同上级下有同名的就沿用，否则新建，排在同级最后。
	 */
	private Integer importType(Integer typeNo, Map<Integer, Map<String, String>> typeRows, Map<Integer, Integer> typeIds,
			Set<Integer> resolving, Integer belongType, Integer owner) {
		Integer id = typeIds.get(typeNo);
		if (id != null) return id;
		resolving.add(typeNo);
		Map<String, String> row = typeRows.get(typeNo);
		Integer pNo = StubServer.integer(row.get("pNo"));
		Integer pid = 0;
		if (pNo != null && typeRows.containsKey(pNo) && !resolving.contains(pNo)) {
			pid = importType(pNo, typeRows, typeIds, resolving, belongType, owner);
		}
		String name = row.get("typeName");
		CcCommonLangTypeForm found = null;
		int maxIndex = 0;
		for (CcCommonLangTypeForm t : types) {
			if (t.getBelongType().equals(belongType) && t.getCompCsId().equals(owner) && t.getPid().equals(pid)) {
				if (t.getContent().equals(name)) found = t;
				maxIndex = Math.max(maxIndex, t.getIndexNo() == null ? 0 : t.getIndexNo());
			}
		}
		if (found == null) {
			found = new CcCommonLangTypeForm();
			found.setTypeId(s.nextId().intValue());
			found.setPid(pid);
			found.setLevelNo(pid == 0 ? 1 : type(pid).getLevelNo() + 1);
			found.setIndexNo(maxIndex + 1);
			found.setBelongType(belongType);
			found.setCompCsId(owner);
			found.setContent(name);
			types.add(found);
		}
		typeIds.put(typeNo, found.getTypeId());
		return found.getTypeId();
	}

	/** 导入模板：表头和两行示例 */
	public static byte[] templet() throws Exception {
		try (HSSFWorkbook workbook = new HSSFWorkbook(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
			Sheet sheet = workbook.createSheet("常用语");
			Object[][] rows = {TEMPLET_HEADER,
					{1, "问候", 0, 1, "zh_CN", "公司", "欢迎", "您好，欢迎光临！请问有什么可以帮您？", "1"},
					{2, "售后", 1, 2, "zh_CN", "公司", "退换货", "收到商品七天内可以无理由退换货。", ""}};
			for (int r = 0; r < rows.length; r++) {
				Row row = sheet.createRow(r);
				for (int c = 0; c < rows[r].length; c++) {
					Object v = rows[r][c];
					if (v instanceof Integer) row.createCell(c).setCellValue((Integer) v);
					else row.createCell(c).setCellValue((String) v);
				}
			}
			workbook.write(out);
			return out.toByteArray();
		}
	}

	// ---- 共用 ----

	private synchronized String listing() {
		StringBuilder sb = new StringBuilder();
		for (CcCommonLangTypeForm t : copyTypes(types)) {
			sb.append("type ").append(t.getTypeId()).append(" pid=").append(t.getPid()).append(" level=").append(t.getLevelNo())
					.append(" index=").append(t.getIndexNo()).append(" belong=").append(t.getBelongType()).append('/')
					.append(t.getCompCsId()).append(' ').append(t.getContent()).append('\n');
		}
		for (CcCommonLangForm w : words) {
			sb.append("word ").append(w.getId()).append(" type=").append(w.getTypeId()).append(' ').append(w.getLanguageType())
					.append(' ').append(w.getTitle()).append(": ").append(w.getContent()).append('\n');
		}
		return sb.toString();
	}

	private CcCommonLangTypeForm type(Integer typeId) {
		for (CcCommonLangTypeForm t : types) {
			if (t.getTypeId().equals(typeId)) return t;
		}
		return null;
	}

	private CcCommonLangForm word(Long id) {
		for (CcCommonLangForm w : words) {
			if (w.getId().equals(id)) return w;
		}
		return null;
	}

	/** 回复用的副本（次序即位置，preId 为空） */
	private static CcCommonLangForm copy(CcCommonLangForm w) {
		CcCommonLangForm c = new CcCommonLangForm();
		c.setId(w.getId());
		c.setTypeId(w.getTypeId());
		c.setBelongType(w.getBelongType());
		c.setCompCsId(w.getCompCsId());
		c.setLanguageType(w.getLanguageType());
		c.setTitle(w.getTitle());
		c.setContent(w.getContent());
		c.setHotkey(w.getHotkey());
		c.setAssistHotKey(w.getAssistHotKey());
		return c;
	}
}
