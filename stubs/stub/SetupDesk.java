// 替身（stand-in）：核心服务的设置部分（自动回复、生成代码与手机留言设置、部门）。
package stub;

import cn.jalsavel.comm.KsMessage;
import cn.jalsavel.web.form.generatecode2.Gc2BasicCfgForm;
import cn.jalsavel.web.form.generatecode2.Gc2MobileCfgForm;
import cn.jalsavel.web.form.individual.PcCustomerInfo;
import cn.jalsavel.web.form.individual.PcStatusResponseForm;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

/**
 * 替身：核心服务的设置部分（设置窗口 HiccupShell 用）。
 * 状态自动回复 pc_sr_add {replyTitle}、pc_sr_update {replyId, replyTitle}、pc_sr_delete {replyId}，
 * 都回复全部自动回复（List&lt;PcStatusResponseForm&gt;）；
 * 生成代码 gc2_list {} 回复 HashMap {"compName", "codes": List&lt;Gc2BasicCfgForm&gt;}（本公司的），
 * gc2_leavewordSet {codeId, leaveTitle, leavePhone, leaveField, leaveRequired, leavePhoneType, leaveEmail,
 * leaveSMS}（没带的项为空）；部门 mc_dept_save {deptId（新部门没有）, deptName} 回复部门的 id。
 * 数据：核心的 "statusResponses"、"departments"（cs_login2 也读它们，所以改动在下次登录时可见），
 * "company"（compId、compName），本模块的 "generateCodes"（codeId、compId、codeName、mobileCfg）。
 */
public class SetupDesk {

	private static final String[] MOBILE_KEYS = {"leaveTitle", "leavePhone", "leaveField", "leaveRequired", "leaveEmail", "leaveSMS"};

	private final StubServer s;
	private final JSONObject data;

	private SetupDesk(StubServer s) {
		this.s = s;
		this.data = s.data();
		for (String key : new String[]{"statusResponses", "departments", "generateCodes"}) {
			if (!data.has(key)) data.put(key, new JSONArray());
		}
	}

	public static void install(StubServer s) {
		final SetupDesk d = new SetupDesk(s);
		s.action("pc_sr_add", p -> s.call(p, d.data, me -> {
			JSONObject o = new JSONObject();
			o.put("replyId", d.nextId("statusResponses", "replyId"));
			o.put("replyTitle", p.get("replyTitle"));
			d.data.getJSONArray("statusResponses").add(o);
			return d.responses();
		}));
		s.action("pc_sr_update", p -> s.call(p, d.data, me -> {
			JSONObject o = d.find("statusResponses", "replyId", p.get("replyId"));
			if (o == null) return new KsMessage(9404, "自动回复不存在");
			o.put("replyTitle", p.get("replyTitle"));
			return d.responses();
		}));
		s.action("pc_sr_delete", p -> s.call(p, d.data, me -> {
			JSONObject o = d.find("statusResponses", "replyId", p.get("replyId"));
			if (o == null) return new KsMessage(9404, "自动回复不存在");
			d.data.getJSONArray("statusResponses").remove(o);
			return d.responses();
		}));
		s.action("gc2_list", p -> s.call(p, d.data, me -> d.codes(me)));
		s.action("gc2_leavewordSet", p -> s.call(p, d.data, me -> d.leavewordSet(me, p)));
		s.action("mc_dept_save", p -> s.call(p, d.data, me -> {
			if (p.get("deptId") == null) {
				JSONObject o = new JSONObject();
				o.put("deptId", d.nextId("departments", "deptId"));
				o.put("deptName", p.get("deptName"));
				d.data.getJSONArray("departments").add(o);
				return new KsMessage(8, o.getInt("deptId"));
			}
			JSONObject o = d.find("departments", "deptId", p.get("deptId"));
			if (o == null) return new KsMessage(9404, "部门不存在");
			o.put("deptName", p.get("deptName"));
			return new KsMessage(8, o.getInt("deptId"));
		}));
	}

	private KsMessage responses() {
		return new KsMessage(8, StubServer.beans(data, "statusResponses", PcStatusResponseForm.class));
	}

	private KsMessage codes(PcCustomerInfo me) {
		List<Gc2BasicCfgForm> codes = new ArrayList<Gc2BasicCfgForm>();
		for (Object o : data.getJSONArray("generateCodes")) {
			JSONObject c = (JSONObject) o;
			if (c.getInt("compId") != me.getCompId()) continue;
			Gc2BasicCfgForm f = new Gc2BasicCfgForm();
			f.setCodeName(c.getString("codeName"));
			if (c.has("mobileCfg")) f.setMobileCfg((Gc2MobileCfgForm) JSONObject.toBean(c.getJSONObject("mobileCfg"), Gc2MobileCfgForm.class));
			codes.add(f);
		}
		HashMap<String, Object> map = new HashMap<String, Object>();
		map.put("compName", data.getJSONObject("company").optString("compName"));
		map.put("codes", codes);
		return new KsMessage(8, map);
	}

	private KsMessage leavewordSet(PcCustomerInfo me, Map<String, String> p) {
		JSONObject c = find("generateCodes", "codeId", p.get("codeId"));
		if (c == null || c.getInt("compId") != me.getCompId()) return new KsMessage(9404, "代码不存在");
		JSONObject m = new JSONObject();
		m.put("codeId", c.getInt("codeId"));
		for (String key : MOBILE_KEYS) {
			if (p.get(key) != null) m.put(key, p.get(key));
		}
		if (p.get("leavePhoneType") != null) m.put("leavePhoneType", Integer.valueOf(p.get("leavePhoneType")));
		c.put("mobileCfg", m);
		return new KsMessage(8, null);
	}

	/** 数组 key 里 idKey 的值为 id 的对象（数组里的那个，可以直接改），没有为 null */
	private JSONObject find(String key, String idKey, String id) {
		for (Object o : data.getJSONArray(key)) {
			JSONObject j = (JSONObject) o;
			if (String.valueOf(j.get(idKey)).equals(id)) return j;
		}
		return null;
	}

	private int nextId(String key, String idKey) {
		int max = 0;
		for (Object o : data.getJSONArray(key)) {
			max = Math.max(max, ((JSONObject) o).getInt(idKey));
		}
		return max + 1;
	}
}
