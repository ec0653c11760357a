/*
 * Routes socket traffic between the network client and the rest of the desktop client. Outgoing
 * requests go through one private send that stamps me as sender and the current time, then hands
 * the bean to MainClient and returns null on failure. Incoming server messages arrive at the
 * on-methods and are passed to MainCtrl, DialogListCtrl or MessageCtrl. The singleton also keeps
 * my status and the first offline reason: a successful login resets both, while connection and
 * forced-offline events set them.
 */
package cn.jalsavel.cs.controller;

import cn.jalsavel.cs.util.PrintInfoUtil;
import cn.jalsavel.main.MainCtrl;
import cn.jalsavel.main.dialoglist.DialogListCtrl;
import cn.jalsavel.main.message.MessageCtrl;
import cn.jalsavel.service.local.LocalMemoryService;
import cn.jalsavel.socket.client.MainClient;
import cn.jalsavel.socket.common.MessageBean;
import cn.jalsavel.web.form.individual.PcCustomerInfo;
import cn.jalsavel.web.form.onlinecs.OcFreePhoneRecordForm;

import java.util.Date;
import java.util.Set;

/**
 * Socket 消息控制：ClientHandler 收到的服务器消息经这里交给各部分，客户端的请求经这里发出。
 * <p>
 * 约定（客户端与替身服务器 stubs/stub 都按此处理）。消息是 MessageBean（actionType/msgType）：
 * actionType 1 来自同事（senderId 为 Integer 客服 id），2 访客，3 系统，4 对我自己请求的应答，
 * 5 提醒，7 微信，8 控制。请求用与应答相同的 msgType：
 * <ul>
 * <li>4/6 登录：receiverIds 想要的状态，content String[]{userToken, sessionKey}；应答 4/6
 * String[]{"success", code}（失败 String[]{"fail", "", 原因}），receiverIds 为状态。</li>
 * <li>4/1-3 改状态（在线、忙碌、离开），应答 4/1-3，同事收到 1/1-3；4/4 注销，同事收到 1/4。</li>
 * <li>2/9 同步对话列表：服务器为公司的每个访客发一条 2/9 通知（TdVisitorInfoForm）。</li>
 * <li>访客操作，receiverIds 为访客的 recId：2/40 接入等待的访客，2/41 邀请浏览的访客，2/42 直接对话，
 * 2/43 接入转给我的访客，2/44 放弃转接，2/45 放弃邀请，2/46 转给同事（content 为同事 id）。
 * 服务器改变访客状态后给公司每个客服发 2/9 通知。</li>
 * <li>2/10 给访客发消息：receiverIds String[]{recId}，languageType 为本地 id；应答 4/10。</li>
 * <li>1/11 给同事发消息、1/26 闪屏：receiverIds 同事 id；应答 4/11、4/26，同事收到 1/11、1/26。</li>
 * <li>7/402 给微信用户发消息，应答 4/402；其余微信请求见 stub.WeChatDesk。</li>
 * </ul>
 * 服务器消息都在 Netty 线程上到达，各处理方法自己转到界面线程。
 */
public class SocketCtrl {

	/**
	 * Single shared instance, created eagerly.
	 */
	private static final SocketCtrl instance = new SocketCtrl();

	/** 我的状态：1 在线 2 忙碌 3 离开 4 离线 */
	private volatile Integer currentStatus = 4;

	/** 离线原因：8 在别处登录，60 被强制下线，61 连接断开；0 为无 */
	private volatile int offlineReason;

	public static SocketCtrl getInstance() {
		return instance;
	}

	/**
	 * 发请求给服务器，发送人是我。
	 * @return 发出的消息；发送失败时为 null
	 */
	public MessageBean send(int actionType, int msgType, Object receiverIds, Object content) {
		// A fresh bean means no language type; sendVisitorMessage passes its own bean instead.
		return send(new MessageBean(), actionType, msgType, receiverIds, content);
	}

	private MessageBean send(MessageBean bean, int actionType, int msgType, Object receiverIds, Object content) {
		bean.setActionType(actionType);
		bean.setMsgType(msgType);
		bean.setReceiverIds(receiverIds);
		bean.setMsgContent(content);
		PcCustomerInfo me = memory().getCustomerInfo();
		// Before login info is loaded there is no sender id or name on the bean.
		if (me != null) {
			bean.setSenderId(me.getCustomerId());
			bean.setSenderName(me.getNickName());
		}
		bean.setSendTime(new Date());
		try {
			MainClient.getInstance().sendMessage(bean);
			return bean;
		} catch (Exception e) {
			PrintInfoUtil.print("发送消息失败 " + actionType + "/" + msgType, e);
			return null;
		}
	}

	private LocalMemoryService memory() {
		return LocalSourceCtrl.getInstance().getLocalMemoryService();
	}

	/** 这个客服 id 是不是我 */
	public boolean isMe(Integer csId) {
		PcCustomerInfo me = memory().getCustomerInfo();
		// Returns false when either id is null or nobody is logged in.
		return me != null && csId != null && csId.equals(me.getCustomerId());
	}

	// ---------------------------------------------------------------- 登录与状态

	/** socket 登录，想要的状态为 status */
	public void login(Integer status) {
		// The login request uses 4/6, with the wanted status as receiverIds and the token plus
		// session key as content.
		send(4, 6, status, new String[] {memory().getUserToken(), memory().getSessionKey()});
	}

	public void onLoginSuccess(Date loginTime, String code, Integer status) {
		// A successful login clears any earlier offline reason, so the next disconnect can record
		// its own.
		offlineReason = 0;
		// A reply without a status is treated as 1, online.
		currentStatus = status == null ? Integer.valueOf(1) : status;
		MainCtrl.getInstance().onLoginSuccess(currentStatus);
	}

	public void onLoginFailed(String reason, Integer status) {
		currentStatus = 4;
		MainCtrl.getInstance().onLoginFailed(reason);
	}

	public void changeStatus(Integer status) {
		// The status doubles as msgType, so 1 to 3 change status and 4 logs out.
		send(4, status, status, null);
	}

	public void onMyStatusChanged(int status) {
		currentStatus = status;
		MainCtrl.getInstance().onMyStatusChanged(status);
	}

	public Integer getCurrentStatus() {
		return currentStatus;
	}

	/** 重连成功后重新登录，恢复断线前的状态 */
	public void restoreStatus(Integer status) {
		// Status 4 or none becomes 1, so a reconnect never logs back in as offline. For example,
		// busy (2) stays 2.
		Integer wanted = status == null || status == 4 ? Integer.valueOf(1) : status;
		// MainCtrl is told the wanted status before the login request goes out.
		MainCtrl.getInstance().setReloginStatus(wanted);
		login(wanted);
	}

	public void beforeReconnect() {
		MainCtrl.getInstance().onConnectionState("正在重新连接服务器……");
	}

	/** 61：连接断开 */
	public void updateConnectionState(int state) {
		// Only the first reason is kept until a login succeeds. If 8 is set and the socket then
		// drops with 61, the reason stays 8.
		if (offlineReason == 0) {
			offlineReason = state;
		}
		// The disconnect notice appears only for state 61 and only while MainClient reports a
		// connect state other than 0.
		if (state == 61 && MainClient.getInstance().getConnectState() != 0) {
			MainCtrl.getInstance().onConnectionState("与服务器的连接已断开");
		}
	}

	public int getOfflineReason() {
		return offlineReason;
	}

	/** 4/8 账号在别处登录 */
	public void onLoggedInElsewhere() {
		// The reason is set before the status change, so anything reading getOfflineReason during
		// it already sees 8. It also blocks updateConnectionState from overwriting it.
		offlineReason = 8;
		onMyStatusChanged(4);
		MainCtrl.getInstance().onForcedOffline("您的账号已在别处登录，本机已下线。");
	}

	/** 3/60 被强制下线（用户名已修改） */
	public void onUserNameChanged() {
		offlineReason = 60;
		onMyStatusChanged(4);
		MainCtrl.getInstance().onForcedOffline("您的用户名已被修改，请重新登录。");
	}

	public void handleEvent(String event, MessageBean bean) {
		// Only the "m_isf" event is handled, as a forced transfer; any other event is ignored.
		if ("m_isf".equals(event)) {
			KSMicroCtrl.getInstance().onForcedTransfer(bean);
		}
	}

	// ---------------------------------------------------------------- 访客请求

	public void syncDialogList() {
		send(2, 9, null, null);
	}

	public void acceptVisitor(Long recId) {
		// The visitor operations below put the visitor's recId as receiverIds and send no content.
		send(2, 40, recId, null);
	}

	public void inviteVisitor(Long recId) {
		send(2, 41, recId, null);
	}

	public void dirDialog(Long recId) {
		send(2, 42, recId, null);
	}

	public void pickupVisitor(Long recId) {
		send(2, 43, recId, null);
	}

	public void giveUpTurn(Long recId) {
		send(2, 44, recId, null);
	}

	public void leaveInvite(Long recId) {
		send(2, 45, recId, null);
	}

	public MessageBean sendVisitorMessage(Long recId, String html, Long localId) {
		MessageBean bean = new MessageBean();
		// The local id goes out as a string in languageType. It is set on this bean before send
		// fills the remaining fields.
		bean.setLanguageType(localId == null ? null : localId.toString());
		// Visitor messages address an array holding one recId string, unlike colleague messages,
		// which pass the id itself.
		return send(bean, 2, 10, new String[] {String.valueOf(recId)}, html);
	}

	public MessageBean sendColleagueMessage(Integer csId, String html, boolean shake) {
		// Shake sends 1/26 instead of 1/11 with the same html and receiver.
		return send(1, shake ? 26 : 11, csId, html);
	}

	// ---------------------------------------------------------------- 访客列表与同事状态

	public void onVisitorNotice(MessageBean bean) {
		// The DialogListCtrl singleton is looked up on each call and receives the message
		// unchanged.
		DialogListCtrl.getInstance().onVisitorNotice(bean);
	}

	public void onRobotStatusChanged(MessageBean bean) {
		DialogListCtrl.getInstance().onRobotStatusChanged(bean);
	}

	public void onVisitorNameChanged(MessageBean bean) {
		DialogListCtrl.getInstance().onVisitorNameChanged(bean);
	}

	public void onVisitorBlocked(Long visitorId) {
		DialogListCtrl.getInstance().onVisitorBlocked(visitorId);
	}

	public void onIpBlocked(String ip) {
		DialogListCtrl.getInstance().onIpBlocked(ip);
	}

	public void moveVisitorsToHistory(Date acceptTime, Set<Long> recIds) {
		DialogListCtrl.getInstance().moveVisitorsToHistory(acceptTime, recIds);
	}

	public void removeVisitors(Set<Long> recIds) {
		DialogListCtrl.getInstance().removeVisitors(recIds);
	}

	public void onVisitorInfoChanged(MessageBean bean) {
		DialogListCtrl.getInstance().onVisitorInfoChanged(bean);
	}

	public void updateServicerStatus(Integer csId, int status) {
		DialogListCtrl.getInstance().updateServicerStatus(csId, status);
	}

	public void onServicerAbnormalExit(Integer csId) {
		DialogListCtrl.getInstance().onServicerAbnormalExit(csId);
	}

	public void resetChatTime(MessageBean bean) {
		DialogListCtrl.getInstance().resetChatTime(bean);
	}

	// ---------------------------------------------------------------- 对话

	private MessageCtrl messages() {
		// Looked up from MainCtrl on every call, not cached.
		return MainCtrl.getInstance().getMessageCtrl();
	}

	public void onVisitorMessage(MessageBean bean) {
		messages().onVisitorMessage(bean);
	}

	public void onVisitorPreviewMessage(MessageBean bean) {
		messages().onVisitorPreviewMessage(bean);
	}

	public void onVisitorInputStatus(MessageBean bean) {
		messages().onVisitorInputStatus(bean);
	}

	public void onVisitorTrack(MessageBean bean) {
		messages().onVisitorTrack(bean);
	}

	public void onSystemMessage(MessageBean bean) {
		messages().onSystemMessage(bean);
	}

	public void onRobotMessage(MessageBean bean) {
		messages().onRobotMessage(bean);
	}

	public void onVisitorMessageSent(MessageBean bean) {
		messages().onVisitorMessageSent(bean);
	}

	public void onMyRobotClosed(MessageBean bean) {
		messages().onMyRobotClosed(bean);
	}

	public void onFileMessageSent(MessageBean bean) {
		messages().onFileMessageSent(bean);
	}

	public void onPopupReminder(MessageBean bean) {
		messages().onPopupReminder(bean);
	}

	public void onNewLeaveMessage(MessageBean bean) {
		messages().onNewLeaveMessage(bean);
	}

	public void onNewMemberOrder(MessageBean bean) {
		messages().onNewMemberOrder(bean);
	}

	public void onFreePhoneRecord(OcFreePhoneRecordForm form) {
		messages().onFreePhoneRecord(form);
	}

	public void onColleagueMessage(MessageBean bean) {
		messages().onColleagueMessage(bean);
	}

	public void onColleagueMessageSent(MessageBean bean) {
		messages().onColleagueMessageSent(bean);
	}

	public void onColleagueVisitorMessage(MessageBean bean) {
		messages().onColleagueVisitorMessage(bean);
	}
}
