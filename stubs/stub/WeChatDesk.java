// 替身（stand-in）：微信用户，以及核心服务和聊天服务器的微信客服部分。
package stub;

import cn.jalsavel.comm.KsMessage;
import cn.jalsavel.socket.common.MessageBean;
import cn.jalsavel.web.form.individual.PcCustomerInfo;
import cn.jalsavel.web.form.weixin.WxDialogInfoHisForm;
import cn.jalsavel.web.form.weixin.WxDialogRecordForm;
import cn.jalsavel.web.form.weixin.WxVisitorDialogForm;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import net.sf.json.JSONObject;

/**
 * 替身：公众号的微信用户（他们的微信），以及核心服务和聊天服务器的微信客服部分。
 * 状态在内存里，从数据的 "wxUsers"（wxId、nickname、sex、country、province、city、remark、phone、
 * subscribeTime）和 "wxDialogs"（recId、wxId、cusId、start、end、records：recType 1 用户 2 客服 3 系统、
 * sender、sendTime、content）读入，都属于数据里的公司；"wxTransferSeconds" 为转接等待接受的秒数（缺省 60）。
 * 一个用户最后一次对话未结束时，它等待接待（cusId 为空）或由 cusId 接待。
 * <p>
 * 客户端的请求（socket，actionType 7，receiverIds 为微信号 String）：
 * <ul>
 * <li>7/402 给微信用户发消息，content 为文字，languageType 为本地 id：是我接待中的对话时记下并应答 4/402
 * （原消息，sendTime 为服务器时间），否则回 7/410 说明没有发出。</li>
 * <li>7/420 接入等待中的微信用户：接入后给公司每个客服发 7/405；已被接待或已结束时给我 7/410。</li>
 * <li>7/421 结束我接待中的对话：给公司每个客服发 7/409。</li>
 * <li>7/422 转接给同事，content 为 Integer 同事 id（须在线）：给同事发 7/406（senderId/senderName 为我），
 * wxTransferSeconds 内没接受则给双方发 7/413，对话仍是我的。</li>
 * <li>7/423 接受转给我的微信用户：改由我接待，给公司每个客服发 7/405。</li>
 * <li>7/424 强制转接给同事，content 为 Integer 同事 id（须在线）：立即改由同事接待，给公司每个客服发 7/414。</li>
 * </ul>
 * 服务器发给客户端（content 为该用户的 WxVisitorDialogForm，别名 wxDialogInfo）：7/400 资料变了，
 * 7/403 有用户等待接待，7/405 已接入，7/406 转给你，7/409 已结束，7/413 转接超时，7/414 已强制转接；
 * 7/401 用户的消息、7/410 系统消息：senderId 为微信号，senderName 为昵称（系统消息为“系统”），
 * receiverIds 为对话的 recId（Long），content 为文字。
 * <p>
 * 核心服务（HTTP，带 userToken）：wx_queryLastLinks（WxLastLinkQueryForm 的 curPage、pageSize、cusId、
 * queryName -> QueryResult&lt;WxVisitorDialogForm&gt;，最近有动静的在前；cusId 只列它接待的和等待接待的，
 * queryName 按昵称、备注名或微信号找），wx_dialogRecords（recId -> 这次对话的 List&lt;WxDialogRecordForm&gt;），
 * wx_dialogInfo（recId -> WxDialogInfoHisForm，preRecid 为同一用户的上一次对话），wx_userInfo（wxId ->
 * 资料 HashMap），wx_saveUserInfo（wxId、remark、phone -> 资料，并给公司发 7/400）。
 * <p>
 * 测试者：/test/wx/say?wxId=&amp;name=&amp;text=（用户发消息；没有进行中的对话时开一个新对话，等待接待；
 * name 变了即改昵称），/test/wx/end?wxId=（用户离开，对话结束），/test/wx/show?wxId=（用户最后一次对话的状态和记录）。
 */
public class WeChatDesk {

	private static final SimpleDateFormat TIME = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

	private final StubServer s;
	private final Integer compId;
	private final int transferSeconds;
	/** wxId -> 资料 */
	private final Map<String, Map<String, String>> users = new LinkedHashMap<String, Map<String, String>>();
	/** 全部对话，按开始的先后 */
	private final List<Dialog> dialogs = new ArrayList<Dialog>();
	private final Timer timer = new Timer("wx-transfer", true);

	/** 一次对话 */
	private static class Dialog {
		Long recId;
		String wxId;
		Integer cusId;
		Date start;
		Date end;
		/** 最近一次有动静的时间 */
		Date last;
		/** 转接中：等待接受的同事 */
		Integer transferTo;
		TimerTask transferTask;
		final List<WxDialogRecordForm> records = new ArrayList<WxDialogRecordForm>();
	}

	private WeChatDesk(StubServer s) throws ParseException {
		this.s = s;
		JSONObject data = s.data();
		compId = data.getJSONObject("company").getInt("compId");
		transferSeconds = data.optInt("wxTransferSeconds", 60);
		if (data.has("wxUsers")) {
			for (Object o : data.getJSONArray("wxUsers")) {
				JSONObject u = (JSONObject) o;
				Map<String, String> user = new LinkedHashMap<String, String>();
				for (Object k : u.keySet()) user.put((String) k, u.getString((String) k));
				users.put(user.get("wxId"), user);
			}
		}
		if (data.has("wxDialogs")) {
			for (Object o : data.getJSONArray("wxDialogs")) {
				JSONObject j = (JSONObject) o;
				Dialog d = new Dialog();
				d.recId = j.getLong("recId");
				d.wxId = j.getString("wxId");
				d.cusId = j.has("cusId") ? Integer.valueOf(j.getInt("cusId")) : null;
				d.start = TIME.parse(j.getString("start"));
				d.end = j.has("end") ? TIME.parse(j.getString("end")) : null;
				d.last = d.end != null ? d.end : d.start;
				for (Object r : j.getJSONArray("records")) {
					JSONObject jr = (JSONObject) r;
					d.records.add(record(d.recId, jr.getInt("recType"), jr.getString("sender"), TIME.parse(jr.getString("sendTime")), jr.getString("content")));
				}
				dialogs.add(d);
			}
		}
	}

	public static void install(StubServer s) throws ParseException {
		final WeChatDesk d = new WeChatDesk(s);
		s.action("wx_queryLastLinks", d::queryLastLinks);
		s.action("wx_dialogRecords", d::dialogRecords);
		s.action("wx_dialogInfo", d::dialogInfo);
		s.action("wx_userInfo", d::userInfo);
		s.action("wx_saveUserInfo", d::saveUserInfo);
		s.socket(7, 402, d::message);
		s.socket(7, 420, d::take);
		s.socket(7, 421, d::end);
		s.socket(7, 422, (from, bean) -> d.transfer(from, bean, false));
		s.socket(7, 423, d::acceptTransfer);
		s.socket(7, 424, (from, bean) -> d.transfer(from, bean, true));
		s.tester("wx/say", d::say);
		s.tester("wx/end", d::userEnd);
		s.tester("wx/show", d::show);
	}

	// ---- HTTP ----

	private synchronized KsMessage queryLastLinks(Map<String, String> p) {
		Integer cusId = p.containsKey("cusId") ? Integer.valueOf(p.get("cusId")) : null;
		String name = p.getOrDefault("queryName", "").trim().toLowerCase();
		List<Dialog> found = new ArrayList<Dialog>();
		for (String wxId : users.keySet()) {
			Dialog d = lastDialog(wxId);
			if (d == null) continue;
			boolean waiting = d.end == null && d.cusId == null;
			if (cusId != null && !waiting && !cusId.equals(d.cusId) && !cusId.equals(d.transferTo)) continue;
			Map<String, String> u = users.get(wxId);
			if (!name.isEmpty() && !wxId.equalsIgnoreCase(name) && !contains(u.get("nickname"), name) && !contains(u.get("remark"), name)) continue;
			found.add(d);
		}
		found.sort(Comparator.comparing((Dialog d) -> d.last).reversed());
		List<WxVisitorDialogForm> list = new ArrayList<WxVisitorDialogForm>();
		for (Dialog d : found) list.add(form(d));
		return new KsMessage(8, StubServer.page(list, p, 20));
	}

	private synchronized KsMessage dialogRecords(Map<String, String> p) {
		Dialog d = dialog(Long.valueOf(p.get("recId")));
		if (d == null) return new KsMessage(9100, "没有这次对话");
		return new KsMessage(8, new ArrayList<WxDialogRecordForm>(d.records));
	}

	private synchronized KsMessage dialogInfo(Map<String, String> p) {
		Dialog d = dialog(Long.valueOf(p.get("recId")));
		if (d == null) return new KsMessage(9100, "没有这次对话");
		WxDialogInfoHisForm f = new WxDialogInfoHisForm();
		for (Dialog o : dialogs) {
			if (o == d) break;
			if (o.wxId.equals(d.wxId)) f.setPreRecid(o.recId);
		}
		return new KsMessage(8, f);
	}

	private synchronized KsMessage userInfo(Map<String, String> p) {
		Map<String, String> u = users.get(p.get("wxId"));
		if (u == null) return new KsMessage(9101, "没有这个微信用户");
		return new KsMessage(8, new HashMap<String, String>(u));
	}

	private synchronized KsMessage saveUserInfo(Map<String, String> p) {
		Map<String, String> u = users.get(p.get("wxId"));
		if (u == null) return new KsMessage(9101, "没有这个微信用户");
		u.put("remark", p.getOrDefault("remark", ""));
		u.put("phone", p.getOrDefault("phone", ""));
		s.sendToCompany(compId, bean(400, form(lastDialog(u.get("wxId")))), null);
		return new KsMessage(8, new HashMap<String, String>(u));
	}

	// ---- socket ----

	private synchronized void message(StubServer.Agent from, MessageBean req) {
		PcCustomerInfo me = from.getCustomer();
		Dialog d = open((String) req.getReceiverIds());
		if (d == null || !me.getCustomerId().equals(d.cusId)) {
			s.send(me.getCustomerId(), system(req.getReceiverIds(), d, "消息没有发出：该微信用户不在与您的对话中"));
			return;
		}
		Date now = new Date();
		d.records.add(record(d.recId, 2, me.getNickName(), now, String.valueOf(req.getMsgContent())));
		d.last = now;
		req.setActionType(4);
		req.setMsgType(402);
		req.setSendTime(now);
		s.send(me.getCustomerId(), req);
	}

	private synchronized void take(StubServer.Agent from, MessageBean req) {
		PcCustomerInfo me = from.getCustomer();
		String wxId = (String) req.getReceiverIds();
		Dialog d = open(wxId);
		if (d == null) {
			s.send(me.getCustomerId(), system(wxId, lastDialog(wxId), "对话已结束"));
		} else if (d.cusId != null && !d.cusId.equals(me.getCustomerId())) {
			s.send(me.getCustomerId(), system(wxId, d, "该微信用户已由" + nick(d.cusId) + "接待"));
		} else {
			if (d.cusId == null) {
				d.cusId = me.getCustomerId();
				note(d, me.getNickName() + " 已接入对话");
			}
			s.sendToCompany(compId, bean(405, form(d)), null);
		}
	}

	private synchronized void end(StubServer.Agent from, MessageBean req) {
		PcCustomerInfo me = from.getCustomer();
		String wxId = (String) req.getReceiverIds();
		Dialog d = open(wxId);
		if (d == null || !me.getCustomerId().equals(d.cusId)) {
			s.send(me.getCustomerId(), system(wxId, d, "不是您接待中的对话"));
			return;
		}
		finish(d, me.getNickName() + " 结束了对话");
	}

	private synchronized void transfer(StubServer.Agent from, MessageBean req, boolean forced) {
		PcCustomerInfo me = from.getCustomer();
		String wxId = (String) req.getReceiverIds();
		Integer to = (Integer) req.getMsgContent();
		Dialog d = open(wxId);
		if (d == null || !me.getCustomerId().equals(d.cusId)) {
			s.send(me.getCustomerId(), system(wxId, d, "不是您接待中的对话，不能转接"));
			return;
		}
		if (to == null || to.equals(me.getCustomerId()) || s.agent(to) == null) {
			s.send(me.getCustomerId(), system(wxId, d, "转接的同事不在线"));
			return;
		}
		cancelTransfer(d);
		if (forced) {
			d.cusId = to;
			note(d, me.getNickName() + " 把对话强制转接给 " + nick(to));
			MessageBean b = bean(414, form(d));
			b.setSenderId(me.getCustomerId());
			b.setSenderName(me.getNickName());
			s.sendToCompany(compId, b, null);
			return;
		}
		final Dialog dialog = d;
		final Integer fromId = me.getCustomerId();
		d.transferTo = to;
		d.transferTask = new TimerTask() {
			public void run() {
				synchronized (WeChatDesk.this) {
					if (dialog.transferTask != this) return;
					dialog.transferTo = null;
					dialog.transferTask = null;
					MessageBean b = bean(413, form(dialog));
					s.send(fromId, b);
					s.send(to, b);
				}
			}
		};
		timer.schedule(d.transferTask, transferSeconds * 1000L);
		MessageBean b = bean(406, form(d));
		b.setSenderId(me.getCustomerId());
		b.setSenderName(me.getNickName());
		s.send(to, b);
	}

	private synchronized void acceptTransfer(StubServer.Agent from, MessageBean req) {
		PcCustomerInfo me = from.getCustomer();
		String wxId = (String) req.getReceiverIds();
		Dialog d = open(wxId);
		if (d == null || !me.getCustomerId().equals(d.transferTo)) {
			s.send(me.getCustomerId(), system(wxId, d, "转接已超时或已取消"));
			return;
		}
		cancelTransfer(d);
		note(d, nick(d.cusId) + " 把对话转接给 " + me.getNickName());
		d.cusId = me.getCustomerId();
		s.sendToCompany(compId, bean(405, form(d)), null);
	}

	// ---- 测试者 ----

	private synchronized String say(Map<String, String> p) {
		String wxId = p.get("wxId");
		String name = p.get("name");
		Map<String, String> u = users.get(wxId);
		boolean renamed = false;
		if (u == null) {
			u = new LinkedHashMap<String, String>();
			u.put("wxId", wxId);
			u.put("nickname", name != null && !name.isEmpty() ? name : wxId);
			u.put("sex", "0");
			u.put("remark", "");
			u.put("phone", "");
			u.put("subscribeTime", TIME.format(new Date()));
			users.put(wxId, u);
		} else if (name != null && !name.isEmpty() && !name.equals(u.get("nickname"))) {
			u.put("nickname", name);
			renamed = true;
		}
		Date now = new Date();
		Dialog d = open(wxId);
		boolean fresh = d == null;
		if (fresh) {
			d = new Dialog();
			d.recId = s.nextId();
			d.wxId = wxId;
			d.start = now;
			dialogs.add(d);
		}
		d.last = now;
		String text = p.getOrDefault("text", "");
		d.records.add(record(d.recId, 1, u.get("nickname"), now, text));
		if (renamed) s.sendToCompany(compId, bean(400, form(d)), null);
		if (fresh) s.sendToCompany(compId, bean(403, form(d)), null);
		MessageBean m = bean(401, text);
		m.setSenderId(wxId);
		m.setSenderName(u.get("nickname"));
		m.setReceiverIds(d.recId);
		m.setSendTime(now);
		s.sendToCompany(compId, m, null);
		return state(d);
	}

	private synchronized String userEnd(Map<String, String> p) {
		Dialog d = open(p.get("wxId"));
		if (d == null) return "no open dialog";
		finish(d, "用户已离开");
		return state(d);
	}

	private synchronized String show(Map<String, String> p) {
		Dialog d = lastDialog(p.get("wxId"));
		if (d == null) return "no dialog";
		StringBuilder sb = new StringBuilder(state(d)).append('\n');
		for (WxDialogRecordForm r : d.records) {
			sb.append(r.getRecType()).append(' ').append(r.getSender()).append(": ").append(r.getContent()).append('\n');
		}
		return sb.toString();
	}

	// ---- 共用 ----

	private String state(Dialog d) {
		String st = d.end != null ? "ended" : d.cusId == null ? "waiting" : "in dialog with " + d.cusId;
		if (d.transferTo != null) st += ", transferring to " + d.transferTo;
		return "recId=" + d.recId + " " + st;
	}

	private void finish(Dialog d, String text) {
		cancelTransfer(d);
		note(d, text);
		d.end = d.last;
		s.sendToCompany(compId, bean(409, form(d)), null);
	}

	private void cancelTransfer(Dialog d) {
		if (d.transferTask != null) d.transferTask.cancel();
		d.transferTask = null;
		d.transferTo = null;
	}

	/** 对话里记一条系统消息 */
	private void note(Dialog d, String text) {
		Date now = new Date();
		d.records.add(record(d.recId, 3, "", now, text));
		d.last = now;
	}

	private Dialog lastDialog(String wxId) {
		Dialog last = null;
		for (Dialog d : dialogs) {
			if (d.wxId.equals(wxId)) last = d;
		}
		return last;
	}

	/** 用户进行中的对话，没有为 null */
	private Dialog open(String wxId) {
		Dialog d = lastDialog(wxId);
		return d != null && d.end == null ? d : null;
	}

	private Dialog dialog(Long recId) {
		for (Dialog d : dialogs) {
			if (d.recId.equals(recId)) return d;
		}
		return null;
	}

	private static WxVisitorDialogForm form(Dialog d) {
		WxVisitorDialogForm f = new WxVisitorDialogForm();
		f.setWxId(d.wxId);
		f.setLastRecId(d.recId);
		f.setCurCusId(d.cusId);
		f.setHasInHis(d.end != null);
		return f;
	}

	private String nick(Integer csId) {
		StubServer.Agent a = s.agent(csId);
		return a != null ? a.getCustomer().getNickName() : String.valueOf(csId);
	}

	private static boolean contains(String s, String part) {
		return s != null && s.toLowerCase().contains(part);
	}

	private static WxDialogRecordForm record(Long recId, int recType, String sender, Date time, String content) {
		WxDialogRecordForm r = new WxDialogRecordForm();
		r.setRecId(recId);
		r.setRecType(recType);
		r.setSender(sender);
		r.setSendTime(time);
		r.setContent(content);
		return r;
	}

	/** 7/410 系统消息给一个客服，关于微信用户 wxId */
	private static MessageBean system(Object wxId, Dialog d, String text) {
		MessageBean b = bean(410, text);
		b.setSenderId(wxId);
		b.setSenderName("系统");
		b.setReceiverIds(d == null ? null : d.recId);
		return b;
	}

	private static MessageBean bean(int msgType, Object content) {
		MessageBean b = new MessageBean();
		b.setActionType(7);
		b.setMsgType(msgType);
		b.setMsgContent(content);
		b.setSendTime(new Date());
		return b;
	}
}
