/*
 * 替身：聊天服务器的同事部分（客服之间的消息、监看同事的访客对话）和公司 web 后台（核心服务）的 IP 所在地纠错。
 * socket：1/11 给同事的消息、1/26 闪屏（receiverIds 为同事 id）-> 同事收到 1/11、1/26（senderId 为发送人，
 * 同事不在线时丢弃），发送人收到应答 4/11、4/26（原样，sendTime 为服务器时间）；
 * 1/10 监看同事的访客对话（receiverIds 为该对话的 recId，null 为不再监看）：之后该对话的消息由 VisitorDesk
 * 交给 onVisitorDialogMessage，转给监看的客服（接待的客服除外）：1/10 客服的消息，1/68 访客的，1/70 机器人的，
 * 1/72 其他；senderId 为接待的客服，receiverIds 为 recId，senderName、内容和时间同原消息。
 * HTTP：gm_errorip_add {ip, province, subProvince} 记下客服纠正的 IP 所在地。
 * 测试者：/test/colleague/say?from=1002&to=1001&text=（替同事 from 给 to 发一条 1/11，text 的 &、<、> 如客户端发送时转义，回复 ok 或 to 不在线）；
 * /test/iperrors（收到的纠错，一行一条：ip 原所在地 -> 实际所在地 客服）。只在内存中。
 */
package stub;

import cn.jalsavel.comm.KsMessage;
import cn.jalsavel.socket.common.MessageBean;
import cn.jalsavel.web.form.generalmanage.GmCsErrorIpSourceForm;
import cn.jalsavel.web.form.individual.PcCustomerInfo;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import net.sf.json.JSONObject;

public class ColleagueDesk {

	private final StubServer s;
	/** 监看：客服 id -> 访客对话 recId */
	private final Map<Integer, Long> watching = new ConcurrentHashMap<Integer, Long>();
	/** 收到的 IP 所在地纠错：{纠错, 提交的客服} */
	private final List<Object[]> ipErrors = new CopyOnWriteArrayList<Object[]>();

	private ColleagueDesk(StubServer s) {
		this.s = s;
	}

	public static void install(StubServer s) {
		final ColleagueDesk d = new ColleagueDesk(s);
		s.colleagues = d;
		s.socket(1, 11, d::relay);
		s.socket(1, 26, d::relay);
		s.socket(1, 10, d::watch);
		s.action("gm_errorip_add", d::addIpError);
		s.tester("colleague/say", d::say);
		s.tester("iperrors", d::ipErrors);
	}

	/**
	 * 访客对话（recId，由 servingCsId 接待）中的一条消息：转给监看该对话的客服。VisitorDesk 调用。
	 * bean 为客服的 2/10（或其应答 4/10）、访客的 2/12、机器人的 3/30 等。
	 */
	void onVisitorDialogMessage(Long recId, Integer servingCsId, MessageBean bean) {
		if (recId == null) return;
		int msgType = bean.getMsgType() == 10 ? 10 : bean.getMsgType() == 12 ? 68 : bean.getMsgType() == 30 ? 70 : 72;
		for (Map.Entry<Integer, Long> e : watching.entrySet()) {
			if (recId.equals(e.getValue()) && !e.getKey().equals(servingCsId)) {
				MessageBean m = bean(1, msgType, servingCsId, bean.getSenderName(), recId, bean.getMsgContent());
				if (bean.getSendTime() != null) m.setSendTime(bean.getSendTime());
				s.send(e.getKey(), m);
			}
		}
	}

	// ---- socket ----

	private void relay(StubServer.Agent from, MessageBean bean) {
		PcCustomerInfo me = from.getCustomer();
		Integer to = Integer.valueOf(String.valueOf(bean.getReceiverIds()));
		bean.setSendTime(new Date());
		bean.setSenderId(me.getCustomerId());
		bean.setSenderName(me.getNickName());
		bean.setActionType(1);
		s.send(to, bean);
		bean.setActionType(4);
		s.send(me.getCustomerId(), bean);
	}

	private void watch(StubServer.Agent from, MessageBean bean) {
		Integer me = from.getCustomer().getCustomerId();
		if (bean.getReceiverIds() == null) {
			watching.remove(me);
		} else {
			watching.put(me, Long.valueOf(String.valueOf(bean.getReceiverIds())));
		}
	}

	// ---- HTTP ----

	private KsMessage addIpError(Map<String, String> p) {
		PcCustomerInfo c = s.customerByToken(p.get("userToken"));
		GmCsErrorIpSourceForm f = new GmCsErrorIpSourceForm();
		f.setIp(p.get("ip"));
		f.setProvince(p.get("province"));
		f.setSubProvince(p.get("subProvince"));
		ipErrors.add(new Object[] {f, c});
		return new KsMessage(8, null);
	}

	// ---- 测试者 ----

	private String say(Map<String, String> p) {
		Integer from = Integer.valueOf(p.get("from"));
		Integer to = Integer.valueOf(p.get("to"));
		String name = null;
		for (Object o : s.data().getJSONArray("accounts")) {
			JSONObject acc = (JSONObject) o;
			if (from.intValue() == acc.getInt("customerId")) name = acc.getString("nickName");
		}
		if (name == null) throw new IllegalArgumentException("no account " + from);
		return s.send(to, bean(1, 11, from, name, to, p.getOrDefault("text", "").replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;"))) ? "ok" : to + " 不在线";
	}

	private String ipErrors(Map<String, String> p) {
		StringBuilder sb = new StringBuilder();
		for (Object[] e : ipErrors) {
			GmCsErrorIpSourceForm f = (GmCsErrorIpSourceForm) e[0];
			sb.append(f.getIp()).append(' ').append(f.getProvince()).append(" -> ").append(f.getSubProvince())
					.append(' ').append(((PcCustomerInfo) e[1]).getNickName()).append('\n');
		}
		return sb.toString();
	}

	private static MessageBean bean(int actionType, int msgType, Integer senderId, String senderName, Object receiverIds, Object content) {
		MessageBean b = new MessageBean();
		b.setActionType(actionType);
		b.setMsgType(msgType);
		b.setSenderId(senderId);
		b.setSenderName(senderName);
		b.setReceiverIds(receiverIds);
		b.setMsgContent(content);
		b.setSendTime(new Date());
		return b;
	}
}
