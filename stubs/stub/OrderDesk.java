/*
 * 替身：核心服务的预约挂号单部分（预约单 OcAppointRecordForm，按公司保存在内存里）。
 * HTTP：oc_appoint_add（单子的属性，可带 visitorId：添加时正在接待的访客；回复存下的单子，
 * 已有 id、添加时间 addtime、添加人 customerId）、oc_appoint_update（带 id；回复改后的单子，
 * updateCsId 为修改人）、oc_appoint_query（OcAppointRecordQueryForm 的属性加 curPage、pageSize；
 * 文字条件为包含，性别和是否就诊为相等，预约时间和就诊时间按日；新添加的在前；回复 QueryResult）、
 * oc_appoint_visitor（visitorId；回复该访客的单子 List）。
 * 测试者：/test/orders（各公司的单子，一行一条）。
 * 数据："appointOrders"：[{compId, visitorId, 以及 OcAppointRecordForm 的属性（不含 id）}]。
 */
package stub;

import cn.jalsavel.comm.KsMessage;
import cn.jalsavel.web.form.individual.PcCustomerInfo;
import cn.jalsavel.web.form.onlinecs.OcAppointRecordForm;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.apache.commons.beanutils.BeanUtils;

public class OrderDesk {

	private final StubServer s;
	/** 公司 -> 预约单，按添加的顺序 */
	private final Map<Integer, List<OcAppointRecordForm>> orders = new HashMap<Integer, List<OcAppointRecordForm>>();
	/** 预约单 id -> 添加时正在接待的访客 */
	private final Map<Long, String> visitors = new HashMap<Long, String>();

	private OrderDesk(StubServer s) throws Exception {
		this.s = s;
		JSONArray seed = s.data().optJSONArray("appointOrders");
		for (int i = 0; seed != null && i < seed.size(); i++) {
			JSONObject o = seed.getJSONObject(i);
			OcAppointRecordForm f = new OcAppointRecordForm();
			BeanUtils.populate(f, o);
			f.setId(s.nextId());
			companyOrders(o.getInt("compId")).add(f);
			if (o.has("visitorId")) visitors.put(f.getId(), o.getString("visitorId"));
		}
	}

	public static void install(StubServer s) throws Exception {
		final OrderDesk d = new OrderDesk(s);
		s.action("oc_appoint_add", d::add);
		s.action("oc_appoint_update", d::update);
		s.action("oc_appoint_query", d::query);
		s.action("oc_appoint_visitor", d::visitorOrders);
		s.tester("orders", p -> d.dump());
	}

	private List<OcAppointRecordForm> companyOrders(Integer compId) {
		List<OcAppointRecordForm> list = orders.get(compId);
		if (list == null) {
			list = new ArrayList<OcAppointRecordForm>();
			orders.put(compId, list);
		}
		return list;
	}

	private synchronized KsMessage add(Map<String, String> p) throws Exception {
		PcCustomerInfo me = s.customerByToken(p.get("userToken"));
		OcAppointRecordForm f = new OcAppointRecordForm();
		BeanUtils.populate(f, p);
		f.setId(s.nextId());
		f.setCustomerId(me.getCustomerId());
		f.setUpdateCsId(null);
		f.setAddtime(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
		companyOrders(me.getCompId()).add(f);
		if (p.get("visitorId") != null) visitors.put(f.getId(), p.get("visitorId"));
		return new KsMessage(8, f);
	}

	private synchronized KsMessage update(Map<String, String> p) throws Exception {
		PcCustomerInfo me = s.customerByToken(p.get("userToken"));
		for (OcAppointRecordForm f : companyOrders(me.getCompId())) {
			if (String.valueOf(f.getId()).equals(p.get("id"))) {
				Long id = f.getId();
				Integer addedBy = f.getCustomerId();
				String addtime = f.getAddtime();
				BeanUtils.populate(f, p);
				// 编号、添加人和添加时间不由客户端改
				f.setId(id);
				f.setCustomerId(addedBy);
				f.setAddtime(addtime);
				f.setUpdateCsId(me.getCustomerId());
				return new KsMessage(8, f);
			}
		}
		return new KsMessage(9404, "预约单不存在");
	}

	private synchronized KsMessage query(Map<String, String> p) {
		PcCustomerInfo me = s.customerByToken(p.get("userToken"));
		List<OcAppointRecordForm> found = new ArrayList<OcAppointRecordForm>();
		List<OcAppointRecordForm> all = companyOrders(me.getCompId());
		for (int i = all.size() - 1; i >= 0; i--) {
			OcAppointRecordForm f = all.get(i);
			if (contains(f.getAppId(), p.get("appId")) && contains(f.getPatient(), p.get("patient"))
					&& contains(f.getAge(), p.get("age")) && contains(f.getOffice(), p.get("office"))
					&& contains(f.getDoctor(), p.get("doctor")) && contains(f.getRemark(), p.get("remark"))
					&& equal(f.getSex(), p.get("sex"))
					&& equal(String.valueOf(Boolean.TRUE.equals(f.getIfSee())), p.get("ifSee"))
					&& sameDay(f.getApptime(), p.get("apptime")) && sameDay(f.getSeetime(), p.get("seetime"))) {
				found.add(f);
			}
		}
		return new KsMessage(8, StubServer.page(found, p, 20));
	}

	private synchronized KsMessage visitorOrders(Map<String, String> p) {
		PcCustomerInfo me = s.customerByToken(p.get("userToken"));
		List<OcAppointRecordForm> list = new ArrayList<OcAppointRecordForm>();
		List<OcAppointRecordForm> all = companyOrders(me.getCompId());
		for (int i = all.size() - 1; i >= 0; i--) {
			if (all.get(i).getId() != null && p.get("visitorId") != null
					&& p.get("visitorId").equals(visitors.get(all.get(i).getId()))) {
				list.add(all.get(i));
			}
		}
		return new KsMessage(8, list);
	}

	/** 条件为空时不限，否则 value 包含它 */
	private static boolean contains(String value, String cond) {
		return cond == null || cond.isEmpty() || (value != null && value.contains(cond));
	}

	/** 条件为空时不限，否则相等 */
	private static boolean equal(String value, String cond) {
		return cond == null || cond.isEmpty() || cond.equals(value);
	}

	/** 条件为空时不限，否则时间文本的日期（前 10 位 yyyy-MM-dd）相同 */
	private static boolean sameDay(String value, String cond) {
		if (cond == null || cond.isEmpty()) return true;
		return value != null && value.length() >= 10 && cond.length() >= 10
				&& value.substring(0, 10).equals(cond.substring(0, 10));
	}

	private synchronized String dump() {
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<Integer, List<OcAppointRecordForm>> e : orders.entrySet()) {
			for (OcAppointRecordForm f : e.getValue()) {
				sb.append("compId=").append(e.getKey()).append(" id=").append(f.getId()).append(" appId=").append(f.getAppId())
						.append(" apptime=").append(f.getApptime()).append(" patient=").append(f.getPatient())
						.append(" sex=").append(f.getSex()).append(" ifSee=").append(f.getIfSee())
						.append(" customerId=").append(f.getCustomerId()).append(" updateCsId=").append(f.getUpdateCsId())
						.append(" visitorId=").append(visitors.get(f.getId())).append('\n');
			}
		}
		return sb.toString();
	}
}
