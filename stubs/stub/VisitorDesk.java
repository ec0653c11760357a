/*
 * 替身：聊天服务器的网站访客部分——访客的浏览器，以及服务器上每个访客的状态和对话。
 * 访客状态（TdVisitorInfoForm.curStatus）：1 对话中 2 转接中 3 邀请中 4 等待接入 5 浏览中 6 已离开。
 * 访客有变化时，服务器给公司每个在线客服发 2/9 通知（内容为 TdVisitorInfoForm，receiverIds 为 recId）。
 * socket（receiverIds 为访客的 recId）：2/9 同步（给请求的客服每个访客一条 2/9）；2/40 接入等待的访客；
 * 2/41 邀请浏览的访客；2/42 直接对话；2/43 接受转给我的访客；2/44 放弃转接（回到等待）；
 * 2/45 放弃邀请（回到浏览）；2/46 转给同事（内容为同事 id）；
 * 2/10 给访客的消息（receiverIds String[]{recId}）：存入对话，原样回 4/10（sendTime 为服务器时间）。
 * 做不到的操作（访客已不在该状态）只给请求的客服回一条该访客现在的 2/9。
 * 发给接待客服：2/12 访客的消息（senderId 为 visitorId，receiverIds 为 recId，内容为文字）；
 * 3/23 系统消息（内容 "┣msg_content_callon§访客名┫" 等）。对话中的每条消息
 * 还交给 ColleagueDesk.onVisitorDialogMessage(recId, 接待客服, 消息)。
 * HTTP：oc_dialog_count {recId} -> Integer[]{访客的消息数, 访客与客服的消息数}；
 * oc_visitor_rename {visitorId, visitorName} -> 改名并给公司客服发 3/45（receiverIds recId，内容新名称）；
 * oc_visitor_detail {recId} -> HashMap "info" 本次访问的 OcHdVisitorInfoForm，"pre" 上一次（本次运行中）结束的访问；
 * oc_prerecord {recId} -> 该次访问的 List<OcHdDialogRecordForm>。
 * 测试者：/test/visitor/arrive?name=&chat=true|false&visitorId=&siteId=&sourceType=&sourceUrl=&searchEngine=&groupId=&ip=&province=
 * （回复 recId；chat=true 为请求对话，进入等待，否则为浏览；province 为 IP 所在地，访客信息页据此显示“纠错”）；/test/visitor/chat?recId=（浏览的访客请求对话）；
 * /test/visitor/say?recId=&text=；/test/visitor/invite?recId=&accept=true|false（访客答复邀请）；
 * /test/visitor/leave?recId=；/test/visitor/show?recId=（访客的状态和对话）。
 * 离开的访客的这次访问记入 finished()，供 HistoryDesk 的接待记录。访客只在内存中。
 */
package stub;

import cn.jalsavel.comm.KsMessage;
import cn.jalsavel.socket.common.MessageBean;
import cn.jalsavel.web.form.individual.PcCustomerInfo;
import cn.jalsavel.web.form.onlinecs.OcHdDialogRecordForm;
import cn.jalsavel.web.form.onlinecs.OcHdVisitorInfoForm;
import cn.jalsavel.web.form.onlinecs.TdVisitorInfoForm;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import net.sf.json.JSONObject;

public class VisitorDesk {

	/** 一个访客（一次访问） */
	private static final class Visitor {
		final TdVisitorInfoForm form = new TdVisitorInfoForm();
		Integer compId;
		Integer siteId;
		Date enterTime;
		String ip;
		String province;
		/** 最后接待的客服 */
		Integer lastCsId;
		final List<OcHdDialogRecordForm> dialog = new ArrayList<OcHdDialogRecordForm>();
	}

	/** 结束的访问：{OcHdVisitorInfoForm, List<OcHdDialogRecordForm>} */
	private static final List<Object[]> FINISHED = new CopyOnWriteArrayList<Object[]>();

	private final StubServer s;
	private final Integer compId;
	private final Integer siteId;
	/** recId -> 访客；都在 synchronized(this) 中读写 */
	private final Map<Long, Visitor> visitors = new LinkedHashMap<Long, Visitor>();
	/** visitorId -> 各次到达的时间 */
	private final Map<String, List<Date>> arrivals = new HashMap<String, List<Date>>();

	private VisitorDesk(StubServer s) {
		this.s = s;
		JSONObject data = s.data();
		this.compId = data.getJSONObject("company").getInt("compId");
		this.siteId = data.has("sites") && !data.getJSONArray("sites").isEmpty()
				? Integer.valueOf(data.getJSONArray("sites").getJSONObject(0).getInt("siteId")) : null;
	}

	/** 本次运行中结束（访客离开）的访问：{OcHdVisitorInfoForm, List<OcHdDialogRecordForm>} */
	public static List<Object[]> finished() {
		return new ArrayList<Object[]>(FINISHED);
	}

	public static void install(StubServer s) {
		final VisitorDesk d = new VisitorDesk(s);
		s.tester("visitor/arrive", d::arrive);
		s.tester("visitor/chat", d::askChat);
		s.tester("visitor/say", d::say);
		s.tester("visitor/invite", d::answerInvite);
		s.tester("visitor/leave", d::leave);
		s.tester("visitor/show", d::show);
		s.socket(2, 9, d::sync);
		for (int msgType = 40; msgType <= 46; msgType++) {
			s.socket(2, msgType, d::move);
		}
		s.socket(2, 10, d::message);
		s.action("oc_dialog_count", d::dialogCount);
		s.action("oc_visitor_rename", d::rename);
		s.action("oc_visitor_detail", d::detail);
		s.action("oc_prerecord", d::preRecord);
	}

	// ---- 测试者：访客的浏览器 ----

	private synchronized String arrive(Map<String, String> p) {
		Long recId = s.nextId();
		Visitor v = new Visitor();
		v.compId = p.containsKey("compId") ? Integer.valueOf(p.get("compId")) : compId;
		v.siteId = p.containsKey("siteId") ? Integer.valueOf(p.get("siteId")) : siteId;
		v.enterTime = new Date();
		v.ip = p.getOrDefault("ip", "127.0.0.1");
		v.province = p.get("province");
		String visitorId = p.getOrDefault("visitorId", "v" + recId);
		List<Date> times = arrivals.computeIfAbsent(visitorId, k -> new ArrayList<Date>());
		TdVisitorInfoForm f = v.form;
		f.setRecId(recId);
		f.setVisitorId(visitorId);
		f.setVisitorName(p.getOrDefault("name", "访客" + recId));
		f.setCurStatus("true".equals(p.get("chat")) ? 4 : 5);
		f.setFirstVisitTime(times.isEmpty() ? v.enterTime : times.get(0));
		f.setPreVisitTime(times.isEmpty() ? null : times.get(times.size() - 1));
		f.setTotalVisitTime(times.size() + 1);
		f.setCurVisitorPages(1);
		f.setSourceType(p.containsKey("sourceType") ? Integer.valueOf(p.get("sourceType")) : 6);
		f.setSourceUrl(p.get("sourceUrl"));
		f.setSearchEngine(p.get("searchEngine"));
		f.setIfKeyword(p.containsKey("searchEngine"));
		f.setGroupId(p.containsKey("groupId") ? Integer.valueOf(p.get("groupId")) : null);
		f.setOnceInvite(false);
		f.setIsRobotReceive(false);
		f.setHasFreePhone(false);
		times.add(v.enterTime);
		visitors.put(recId, v);
		notice(v);
		return String.valueOf(recId);
	}

	private synchronized String askChat(Map<String, String> p) {
		Visitor v = visitor(p);
		if (v.form.getCurStatus() != 5) return "访客不在浏览中，状态 " + v.form.getCurStatus();
		v.form.setCurStatus(4);
		notice(v);
		return "ok";
	}

	private synchronized String say(Map<String, String> p) {
		Visitor v = visitor(p);
		if (v.form.getCurStatus() == 6) return "访客已离开";
		String text = p.getOrDefault("text", "");
		record(v, 1, v.form.getVisitorName(), text);
		Integer csId = v.form.getCurStatus() == 1 ? v.form.getCurCsId() : null;
		if (csId != null) {
			MessageBean b = bean(2, 12, v);
			b.setSenderId(v.form.getVisitorId());
			b.setSenderName(v.form.getVisitorName());
			b.setMsgContent(text);
			s.send(csId, b);
			watchers(v, csId, b);
		}
		return csId == null ? "ok（没有接待的客服）" : "ok";
	}

	private synchronized String answerInvite(Map<String, String> p) {
		Visitor v = visitor(p);
		if (v.form.getCurStatus() != 3) return "访客没有被邀请，状态 " + v.form.getCurStatus();
		Integer csId = v.form.getCurCsId();
		if ("true".equals(p.get("accept"))) {
			serve(v, csId, "msg_content_callon");
		} else {
			v.form.setCurStatus(5);
			v.form.setCurCsId(null);
			system(csId, v, "msg_content_disinvite");
			notice(v);
		}
		return "ok";
	}

	private synchronized String leave(Map<String, String> p) {
		Visitor v = visitor(p);
		if (v.form.getCurStatus() == 6) return "访客已离开";
		v.form.setCurStatus(6);
		v.form.setCurCsId(null);
		v.form.setLeaveTime(new Date());
		FINISHED.add(new Object[] {history(v), new ArrayList<OcHdDialogRecordForm>(v.dialog)});
		notice(v);
		return "ok";
	}

	private synchronized String show(Map<String, String> p) {
		Visitor v = visitor(p);
		TdVisitorInfoForm f = v.form;
		StringBuilder sb = new StringBuilder();
		sb.append(f.getRecId()).append(' ').append(f.getVisitorName()).append(" status=").append(f.getCurStatus())
				.append(" csId=").append(f.getCurCsId()).append('\n');
		for (OcHdDialogRecordForm r : v.dialog) {
			sb.append(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(r.getAddTime())).append(' ').append(r.getSender()).append(": ").append(r.getRecContent()).append('\n');
		}
		return sb.toString();
	}

	private Visitor visitor(Map<String, String> p) {
		Visitor v = visitors.get(Long.valueOf(p.get("recId")));
		if (v == null) throw new IllegalArgumentException("没有访客 " + p.get("recId"));
		return v;
	}

	// ---- socket：客服的请求 ----

	private synchronized void sync(StubServer.Agent from, MessageBean bean) {
		PcCustomerInfo me = from.getCustomer();
		for (Visitor v : visitors.values()) {
			if (v.compId.equals(me.getCompId())) {
				s.send(me.getCustomerId(), notice(v.form, v));
			}
		}
	}

	private synchronized void move(StubServer.Agent from, MessageBean bean) {
		Visitor v = visitors.get(Long.valueOf(String.valueOf(bean.getReceiverIds())));
		if (v == null) return;
		Integer me = from.getCustomer().getCustomerId();
		TdVisitorInfoForm f = v.form;
		int status = f.getCurStatus();
		boolean mine = me.equals(f.getCurCsId());
		boolean done = true;
		switch (bean.getMsgType()) {
			case 40: // 接入
				if (status == 4) serve(v, me, "msg_content_callon");
				else done = false;
				break;
			case 41: // 邀请
				if (status == 5) {
					f.setCurStatus(3);
					f.setCurCsId(me);
					f.setOnceInvite(true);
					notice(v);
				} else done = false;
				break;
			case 42: // 直接对话
				if (status == 5) serve(v, me, "msg_content_direct");
				else done = false;
				break;
			case 43: // 接受转接
				if (status == 2 && mine) serve(v, me, "msg_content_callon");
				else done = false;
				break;
			case 44: // 放弃转接：回到等待
				if (status == 2 && mine) {
					f.setCurStatus(4);
					f.setCurCsId(null);
					notice(v);
				} else done = false;
				break;
			case 45: // 放弃邀请：回到浏览
				if (status == 3 && mine) {
					f.setCurStatus(5);
					f.setCurCsId(null);
					system(me, v, "msg_content_invite_timeout");
					notice(v);
				} else done = false;
				break;
			case 46: // 转给同事
				Integer target = bean.getMsgContent() == null ? null : Integer.valueOf(String.valueOf(bean.getMsgContent()));
				StubServer.Agent to = s.agent(target);
				if (status == 1 && mine && to != null && !me.equals(target) && v.compId.equals(to.getCustomer().getCompId())) {
					f.setCurStatus(2);
					f.setCurCsId(target);
					notice(v);
				} else done = false;
				break;
		}
		if (!done) {
			s.send(me, notice(f, v));
		}
	}

	private synchronized void message(StubServer.Agent from, MessageBean bean) {
		Object ids = bean.getReceiverIds();
		String id = ids instanceof String[] ? ((String[]) ids)[0] : String.valueOf(ids);
		Visitor v = visitors.get(Long.valueOf(id));
		if (v == null || v.form.getCurStatus() == 6) return;
		PcCustomerInfo me = from.getCustomer();
		String text = String.valueOf(bean.getMsgContent());
		record(v, 2, me.getNickName(), text);
		bean.setActionType(4);
		bean.setSendTime(new Date());
		s.send(me.getCustomerId(), bean);
		watchers(v, me.getCustomerId(), bean);
	}

	/** 访客进入与 csId 的对话 */
	private void serve(Visitor v, Integer csId, String systemKey) {
		v.form.setCurStatus(1);
		v.form.setCurCsId(csId);
		v.lastCsId = csId;
		system(csId, v, systemKey);
		notice(v);
	}

	// ---- HTTP ----

	private synchronized KsMessage dialogCount(Map<String, String> p) {
		Visitor v = visitors.get(Long.valueOf(p.get("recId")));
		int fromVisitor = 0;
		int all = 0;
		if (v != null) {
			for (OcHdDialogRecordForm r : v.dialog) {
				if (r.getRecType() == 1) fromVisitor++;
				if (r.getRecType() == 1 || r.getRecType() == 2) all++;
			}
		}
		return new KsMessage(8, new Integer[] {fromVisitor, all});
	}

	private synchronized KsMessage rename(Map<String, String> p) {
		String name = p.get("visitorName");
		for (Visitor v : visitors.values()) {
			if (v.form.getVisitorId().equals(p.get("visitorId"))) {
				v.form.setVisitorName(name);
				MessageBean b = bean(3, 45, v);
				b.setMsgContent(name);
				s.sendToCompany(v.compId, b, null);
			}
		}
		return new KsMessage(8, null);
	}

	private synchronized KsMessage detail(Map<String, String> p) {
		Visitor v = visitors.get(Long.valueOf(p.get("recId")));
		HashMap<String, Object> detail = new HashMap<String, Object>();
		if (v != null) {
			detail.put("info", history(v));
			OcHdVisitorInfoForm pre = null;
			for (Object[] f : FINISHED) {
				OcHdVisitorInfoForm h = (OcHdVisitorInfoForm) f[0];
				if (h.getVisitorId().equals(v.form.getVisitorId()) && !h.getRecId().equals(v.form.getRecId())) pre = h;
			}
			if (pre != null) detail.put("pre", pre);
		}
		return new KsMessage(8, detail);
	}

	@SuppressWarnings("unchecked")
	private synchronized KsMessage preRecord(Map<String, String> p) {
		Long recId = Long.valueOf(p.get("recId"));
		Visitor v = visitors.get(recId);
		if (v != null && v.form.getCurStatus() != 6) return new KsMessage(8, new ArrayList<OcHdDialogRecordForm>(v.dialog));
		for (Object[] f : FINISHED) {
			if (recId.equals(((OcHdVisitorInfoForm) f[0]).getRecId())) return new KsMessage(8, new ArrayList<OcHdDialogRecordForm>((List<OcHdDialogRecordForm>) f[1]));
		}
		return new KsMessage(8, new ArrayList<OcHdDialogRecordForm>());
	}

	// ---- 发送与记录 ----

	private MessageBean bean(int actionType, int msgType, Visitor v) {
		MessageBean b = new MessageBean();
		b.setActionType(actionType);
		b.setMsgType(msgType);
		b.setReceiverIds(v.form.getRecId());
		b.setSiteId(v.siteId);
		b.setSendTime(new Date());
		return b;
	}

	private MessageBean notice(TdVisitorInfoForm form, Visitor v) {
		MessageBean b = bean(2, 9, v);
		b.setMsgContent(form);
		return b;
	}

	/** 访客有变化：通知公司的每个客服 */
	private void notice(Visitor v) {
		s.sendToCompany(v.compId, notice(v.form, v), null);
	}

	/** 3/23 系统消息给客服，并记入对话 */
	private void system(Integer csId, Visitor v, String key) {
		String content = "┣" + key + "§" + v.form.getVisitorName() + "┫";
		record(v, 3, "", content);
		MessageBean b = bean(3, 23, v);
		b.setMsgContent(content);
		s.send(csId, b);
	}

	private void record(Visitor v, int recType, String sender, String content) {
		OcHdDialogRecordForm r = new OcHdDialogRecordForm();
		r.setRecId(v.form.getRecId());
		r.setRecType(recType);
		r.setSender(sender);
		r.setAddTime(new Date());
		r.setRecContent(content);
		v.dialog.add(r);
	}

	/** 把对话中的消息交给同事模块（转给监看该对话的同事） */
	private void watchers(Visitor v, Integer servingCsId, MessageBean b) {
		s.colleagues.onVisitorDialogMessage(v.form.getRecId(), servingCsId, b);
	}

	/** 这次访问的接待记录信息 */
	private static OcHdVisitorInfoForm history(Visitor v) {
		TdVisitorInfoForm f = v.form;
		OcHdVisitorInfoForm h = new OcHdVisitorInfoForm();
		h.setRecId(f.getRecId());
		h.setVisitorId(f.getVisitorId());
		h.setVisitorName(f.getVisitorName());
		h.setPreCsId(v.lastCsId);
		h.setFirstVisitTime(f.getFirstVisitTime());
		h.setPreVisitTime(f.getPreVisitTime());
		h.setCurEnterTime(v.enterTime);
		h.setTotalVisitTime(f.getTotalVisitTime());
		h.setPreVisitPages(f.getCurVisitorPages());
		h.setSourceIp(v.ip);
		h.setSourceProvince(v.province);
		h.setSourceType(f.getSourceType());
		h.setSourceUrl(f.getSourceUrl());
		h.setSearchEngine(f.getSearchEngine());
		h.setSiteId(v.siteId);
		return h;
	}
}
