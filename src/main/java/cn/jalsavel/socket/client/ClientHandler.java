/*
 * Receives messages on the customer-service client's socket and routes them to the controllers. A
 * MessageBean arrives either as an object or as an XML string that XStream turns into one, and
 * doEvent sends it on by action type and then message type to SocketCtrl, KSMicroCtrl or MainCtrl.
 * A Long message only resets the missed-heartbeat count. When the current channel fails or closes,
 * the handler marks the connection state and runs waves of reconnect attempts on the calling
 * thread. The shared flag keeps a second reconnect from starting, and a delayed timer task clears
 * it once a reconnect succeeds. Events from channels whose id differs from MainClient's current
 * channel id are treated as stale.
 */
package cn.jalsavel.socket.client;

import cn.jalsavel.cs.controller.KSMicroCtrl;
import cn.jalsavel.cs.controller.SocketCtrl;
import cn.jalsavel.cs.micro.KSMicroInsertTransfer;
import cn.jalsavel.cs.util.ErrorUtil;
import cn.jalsavel.cs.util.KSUtil;
import cn.jalsavel.cs.util.PrintInfoUtil;
import cn.jalsavel.frame.exception.ServerException;
import cn.jalsavel.main.MainCtrl;
import cn.jalsavel.resource.Messages;
import cn.jalsavel.socket.common.MessageBean;
import cn.jalsavel.utils.NumberUtils;
import cn.jalsavel.web.form.onlinecs.OcFreePhoneRecordForm;
import cn.jalsavel.web.form.onlinecs.OnlineCsCustomeForm;

import java.nio.channels.ClosedChannelException;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import org.eclipse.swt.widgets.Display;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelHandler;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.ChannelStateEvent;
import org.jboss.netty.channel.ExceptionEvent;
import org.jboss.netty.channel.MessageEvent;
import org.jboss.netty.channel.SimpleChannelUpstreamHandler;
import org.jboss.netty.handler.timeout.ReadTimeoutException;

/**
 * Sharable lets one instance sit in several pipelines, so old and new channels share every field
 * below; the handlers compare channel ids to tell the current channel from stale ones.
 */
@ChannelHandler.Sharable
public class ClientHandler extends SimpleChannelUpstreamHandler {

	private SocketCtrl socketCtrl = SocketCtrl.getInstance();
	/**
	 * Fetched lazily from KSMicroCtrl.getInstance() by action types 4 and 7, the first time either
	 * needs it.
	 */
	private KSMicroCtrl microCtrl = null;	

	TimerTask changeTrayImage = null;
	// 重连任务
	private TimerTask reconnTask = null;
	
	/**
	 * True while a reconnect wave runs, after a forced logout, and until the post-reconnect timer
	 * fires. While it is true, autoReconnectServer returns without reconnecting. Login success, a
	 * failed wave, an exception in a wave, or the timer set it back to false.
	 */
	private boolean flag = false;
	// 重连前的状态
	private Integer statusBeforeReconnect = 1;

	@Override
	public void messageReceived(ChannelHandlerContext ctx, MessageEvent e) {
		// Any exception, including a failed XML parse or cast, is logged here and never reaches
		// exceptionCaught, so a bad message cannot start a reconnect.
		try {
			Object msg = e.getMessage();

			if (msg instanceof MessageBean) {
				PrintInfoUtil.printStatus("收到的消息类别是：MessageBean");
				doEvent((MessageBean) msg, e.getChannel());
			} else if (msg instanceof String) {
				PrintInfoUtil.printStatus("收到的消息类别是：XML :  " + msg);
				String xml = (String) msg;
				// Removes character references, e.g. "hi&#x1F600;!" becomes "hi!", so that such
				// references never reach the XStream parser.
				if ((xml != null) && (xml.indexOf("&#") != -1)) {
					xml = xml.replaceAll("&#\\w+;", "");
				}
				// If the XML describes some other type, this cast throws ClassCastException, which
				// the catch below logs.
				MessageBean msgBean = (MessageBean) MainClient.getXStream().fromXML(xml);
				doEvent(msgBean, e.getChannel());
			} else if (msg instanceof Long) {
				MainClient.setMissedHeartbeats(-1);
			}
		} catch (Exception e2) {
			PrintInfoUtil.print("socket messageReceived 出现异常：", e2);
		}
	}

	/**
	 * Two-level dispatch: actionType picks the group (1 servicer events, 2 visitor events, 3
	 * system events, 4 replies to this client's own actions, 5 popups, 7 the WeChat channel, 8
	 * error-log requests) and msgType picks the handler. Types not listed are ignored. A null bean
	 * is dropped, and any exception is logged together with msgType.
	 */
	public void doEvent(MessageBean bean, Channel channel) {
		
		if (bean == null) {
			return;
		}

		int actionType = bean.getActionType();
		int msgType = bean.getMsgType();
		try {

			switch (actionType) {
			case 1: // 客服端
			
				// The sender id must be an Integer here; any other type throws ClassCastException,
				// which the outer catch logs.
				Integer servicerId = (Integer) bean.getSenderId();
					
				switch (msgType) {
					case 1:
						PrintInfoUtil.printStatus("监听到消息 = 客服【" + servicerId + "】上线！！");

						socketCtrl.updateServicerStatus(servicerId, 1);
						break;
					case 2:
						PrintInfoUtil.printStatus("监听到消息 = 客服【" + servicerId + "】忙碌！！");
						socketCtrl.updateServicerStatus(servicerId, 2);
						break;
					case 3:
						PrintInfoUtil.printStatus("监听到消息 = 客服【" + servicerId + "】离开！！");
						socketCtrl.updateServicerStatus(servicerId, 3);
						break;
					case 4:
						PrintInfoUtil.printStatus("监听到消息 = 客服【" + servicerId + "】异常退出系统了！！");
						// Falls through into type 29, so status 4 is set twice and the normal-exit
						// line is logged as well.
						socketCtrl.updateServicerStatus(servicerId, 4);
						// 继续执行退出处理
					case 29:
						PrintInfoUtil.printStatus("监听到消息 = 客服【" + servicerId + "】正常退出系统了");
						socketCtrl.updateServicerStatus(servicerId, 4);
						break;
					case 74:
						PrintInfoUtil.printStatus("监听到消息 = 客服【" + servicerId + "】异常退出了");
						socketCtrl.onServicerAbnormalExit(servicerId);
						break;
					case 6:
						PrintInfoUtil.printStatus("监听到消息 = 客服【" + servicerId + "】登录成功！！");
						socketCtrl.updateServicerStatus(servicerId, 4);
						break;
					case 11:
						PrintInfoUtil.printStatus("监听到消息 = 客服【" + servicerId + "】给我发送消息 说" + bean.getMsgContent());
						socketCtrl.onColleagueMessage(bean);
						break;
					case 26: // 同事给我发闪屏
						PrintInfoUtil.printStatus("监听到消息 = 客服【" + servicerId + "】给我发送了一个闪屏");
						// The content is replaced with the resource text for a screen flash before
						// it is forwarded, so the chat shows that text and not the payload.
						bean.setMsgContent(Messages.message_content_flitter);
						MainCtrl.getInstance().flashWindow();
						socketCtrl.onColleagueMessage(bean);
						break;
					case 36: //失去网络
						PrintInfoUtil.printStatus("监听到消息 = 客服【" + servicerId + "】失去网络链接");
						socketCtrl.updateServicerStatus(servicerId, 4);
						break;
					case 38:
						PrintInfoUtil.printStatus("监听到消息 = 访客【" + bean.getReceiverIds() + "】机器人关闭");
						break;
					case 55:
						PrintInfoUtil.printStatus("监听到消息 = 收到转接消息：" + bean.getMsgContent());
						break;
					case 56:
						PrintInfoUtil.printStatus("监听到消息 = 客服【" + bean.getSenderId() + "】修改个性签名：" + bean.getMsgContent());
						break;
					case 10:
					case 68:
					case 70:
					case 72:
						PrintInfoUtil.printStatus("监听到消息 = 同事给访客发消息 msgType:" + msgType);
						socketCtrl.onColleagueVisitorMessage(bean);
						break;
					case 20:
						PrintInfoUtil.printStatus("监听到消息 = 客服【" + bean.getSenderId() + "】向访客【" + bean.getReceiverIds() + "】发送了一个推送评价");
						break;
					case 73:
						// Expects at least two elements, [0] the actual status and [1] the
						// receiving servicer; a shorter array throws
						// ArrayIndexOutOfBoundsException, which the outer catch logs.
						Object[] msgContent = (Object[]) bean.getMsgContent();
						PrintInfoUtil.printStatus("监听到消息 = 要操作访客【" + bean.getReceiverIds() + "】的socket类型【" + bean.getSiteId() + "】出错，实际状态：" + msgContent[0] + " 接待客服：" + msgContent[1]);
						break;
					default:
					}				

			break;
			
			case 2:
				
				switch (msgType) {
				case 9:						
					socketCtrl.onVisitorNotice(bean);
					break;
				case 12:
					PrintInfoUtil.printStatus("监听到消息 = 收到访客发给客服的消息");
					socketCtrl.onVisitorMessage(bean);
					break;
				case 28:
					PrintInfoUtil.printStatus("监听到消息 = 访客【" + bean.getReceiverIds() + "】预知消息：" + bean.getMsgContent());
					socketCtrl.onVisitorPreviewMessage(bean);
					break;						
				case 35:							
					Boolean robotStatus = (Boolean) bean.getMsgContent();
					PrintInfoUtil.printStatus("监听到消息 = 访客【" + bean.getReceiverIds() + "】机器人状态为=" + robotStatus);
					socketCtrl.onRobotStatusChanged(bean);
					break;
				case 76:
					PrintInfoUtil.printStatus("监听到消息 = 访客【" + bean.getReceiverIds() + "】输入状态为=" + bean.getMsgContent());
					socketCtrl.onVisitorInputStatus(bean);
					break;
				}	
			break;
			
			case 3:
				
				switch (msgType) {
					case 13: // 监控访客
						PrintInfoUtil.printStatus("监听到消息 = 收到访客轨迹");
						socketCtrl.onVisitorTrack(bean);
						break;
					case 23:
						String msgContent = (String) bean.getMsgContent();
						PrintInfoUtil.printStatus("监听到消息 = 收到系统类型的消息" + msgContent + "  senderId:" + bean.getSenderId());
						// The first marker found decides the new type; e.g. content containing
						// "msg_content_direct" becomes type 15. If no marker matches, the bean
						// keeps type 23. Null content throws NullPointerException, which the outer
						// catch logs.
						if (msgContent.indexOf("msg_content_callon") != -1) {
							bean.setMsgType(14);
						} else if (msgContent.indexOf("msg_content_direct") != -1) {
							bean.setMsgType(15);
						} else if (msgContent.indexOf("msg_content_disinvite") != -1) {
							bean.setMsgType(17);
						} else if (msgContent.indexOf("msg_content_refuse") != -1) {
							bean.setMsgType(22);
						} else if (msgContent.indexOf("msg_content_transfer_refuse") != -1) {
							bean.setMsgType(41);
						} else if (msgContent.indexOf("msg_content_invite_timeout") != -1) {
							bean.setMsgType(57);
						}
						socketCtrl.onSystemMessage(bean);
						break;
					case 30:
					    PrintInfoUtil.printStatus("监听到消息 = 得到机器人消息：" + bean.getMsgContent());
						socketCtrl.onRobotMessage(bean);
						break;
					case 45:
						PrintInfoUtil.printStatus("监听到消息 = 收到访客名称被修改");
						socketCtrl.onVisitorNameChanged(bean);
						break;
					case 46:
						Long vid = (Long) bean.getMsgContent();
						PrintInfoUtil.printStatus("监听到消息 = 访客-" + vid +" 被屏蔽了");
						socketCtrl.onVisitorBlocked(vid);
						break;
					case 47:
						String ip = (String) bean.getMsgContent();
						PrintInfoUtil.printStatus("监听到消息 = ip地址："+ip+"被屏蔽");
						socketCtrl.onIpBlocked(ip);
						break;
					case 48:
						// 提示用户转历史消息
					case 66:
						PrintInfoUtil.printStatus("监听到消息 = 收到访客转历史、强制离开 msgType:" + msgType);
						// Each id is read through String.valueOf, so an Integer 42 and a String
						// "42" both become 42L. Duplicates merge in the set, and an id that is not
						// a number throws NumberFormatException, which the outer catch logs.
						Date acceptTime = bean.getSendTime();
						Object[] ids = (Object[]) bean.getMsgContent();
						Set<Long> vids = new HashSet<Long>();
						for (Object id : ids) {
							vids.add(Long.parseLong(String.valueOf(id)));
						}
						// Type 48 first records the visitors in history with the message's send
						// time and then removes them; type 66 only removes them.
						if (msgType == 48) {
							PrintInfoUtil.printStatus("监听到消息=站点：" + bean.getSiteId() + "转历史的访客" + vids);
							socketCtrl.moveVisitorsToHistory(acceptTime, vids);
							socketCtrl.removeVisitors(vids);
						} else {
							PrintInfoUtil.printStatus("监听到消息=站点：" + bean.getSiteId() + "强制转历史的访客" + vids);
							socketCtrl.removeVisitors(vids);
						}

						break;
					case 54:
						PrintInfoUtil.printStatus("监听到消息 = 收到新的留言通知");
						socketCtrl.onNewLeaveMessage(bean);
						break;
					case 60:
						PrintInfoUtil.printStatus("监听到消息 = 收到用户名被修改，强迫下线通知");
						// Order matters: the flag is set and the pending timer cancelled before
						// the channel closes, so the channelClosed that follows finds flag true
						// and starts no reconnect, and no timer can clear the flag afterwards.
						MainClient.getInstance().stopTasks();
						this.setFlag(true);
						this.cancelReconnTask();
						MainClient.getInstance().setConnectState(0);
						channel.close().awaitUninterruptibly();
						socketCtrl.onUserNameChanged();
						break;
					case 77:
						PrintInfoUtil.printStatus("监听到消息 = 新到会员订单 ");
						socketCtrl.onNewMemberOrder(bean);
						break;
					case 101: // 直拨电话情况反馈
						OcFreePhoneRecordForm freePhoneRecordForm = (OcFreePhoneRecordForm) bean.getMsgContent();
						if (freePhoneRecordForm.getRecordTrack() != null) {
							bean.setMsgContent(freePhoneRecordForm.getRecordTrack());
							socketCtrl.onVisitorTrack(bean);
						}
						socketCtrl.onFreePhoneRecord(freePhoneRecordForm);
						break;
					case 452:
						PrintInfoUtil.printStatus("监听到消息 = 收到访客信息(来源等)被修改");
						socketCtrl.onVisitorInfoChanged(bean);
						break;
					default:
					}
			break;

			case 4:
				
				switch (msgType) {
				case 1:// 上线
				case 2:// 忙碌
				case 3:	// 离开					
					PrintInfoUtil.printStatus("监听到消息 = 个人状态修改成功 status:" + msgType);
					socketCtrl.onMyStatusChanged(msgType);
					break;
				case 5:	
					// The text is copied into a final local so the Runnable can use it; asyncExec
					// runs it on the SWT display thread, the only thread allowed to touch widgets.
					final String message = (String) bean.getMsgContent();
					Display.getDefault().asyncExec(new Runnable() {
						public void run() {
							MainCtrl.getInstance().getMainView().showMessage(message);
						}
					});
					break;
				case 6: // 登录认证
					
					// Drops any pending post-reconnect timer, so it cannot later clear the flag or
					// restart tasks while this login result is handled.
					this.cancelReconnTask();
					
					Date loginTime = bean.getSendTime();
					// The login reply packs the status into receiverIds and a String array into
					// msgContent: [0] is "success" on success, [1] holds the login code and [2]
					// the error code. A null array goes to the else branch and fails there, and
					// the outer catch logs it.
					Integer status = (Integer) bean.getReceiverIds();
					String[] loginCode = (String[]) bean.getMsgContent();
					if (loginCode != null && "success".equals(loginCode[0])) {
						
						// Clearing the flag lets a later connection drop start a new reconnect.
						this.setFlag(false);
						MainClient.getInstance().startTasks();
						PrintInfoUtil.printStatus("监听到消息 = 个人登录验证成功 loginTime:" + loginTime + " loginCode:" + loginCode[1] + "  status:" + status);
						socketCtrl.onLoginSuccess(loginTime, loginCode[1], status);
					} else {
						String errorCode = loginCode[2];
						PrintInfoUtil.printStatus("监听到消息 = 个人登录验证失败 code:" + errorCode);
						socketCtrl.onLoginFailed(errorCode, status);
					}
					break;
				case 8: // 个人账号已在别处登录
					PrintInfoUtil.printStatus("监听到消息 = 个人账号已在别处登录,等待服务器验证~");
					// Only a duplicate-login notice on the current channel logs this client out,
					// and only when the offline reason is not already 8; a notice on a stale
					// channel just closes that channel.
					if (NumberUtils.isBoxedValueEqual(channel.getId(), MainClient.getInstance().getChannelId())) {
						if (socketCtrl.getOfflineReason() != 8) {
							PrintInfoUtil.printStatus("监听到消息 = 个人账号已在别处登录,服务器验证不能过,客服端下线");
							MainClient.getInstance().stopTasks();
							// Same order as the forced logout for a changed user name: the flag is
							// set and the timer cancelled before closing, so the close starts no
							// reconnect.
							this.setFlag(true);
							this.cancelReconnTask();
							MainClient.getInstance().setConnectState(0);
							channel.close().awaitUninterruptibly();
							socketCtrl.onLoggedInElsewhere();
						}
					} else {
						channel.close().awaitUninterruptibly();
					}
					break;
				case 10:
				case 69:
				case 68:
				case 38:
					MessageBean mb;
					// For type 69 a separate bean marks the visitor's robot as off. The visitor id
					// is read from the first String in receiverIds; e.g. {"123"} gives 123. If
					// receiverIds is not a String array, or the value read is not above 0, no
					// robot notice is sent.
					if (msgType == 69) {
						mb = new MessageBean();
						mb.setMsgContent(false);
						Object obj = bean.getReceiverIds();
						Long vid = 0L;
						if (obj instanceof String[]) {
							String[] sendtos = (String[]) obj;
							if (sendtos != null && sendtos.length > 0) {
								vid = KSUtil.getLong(KSUtil.getString(sendtos[0]));
							}
						}
						if (vid > 0) {
							mb.setReceiverIds(vid);
							socketCtrl.onRobotStatusChanged(mb);
						}
					}					
					PrintInfoUtil.printStatus("监听到消息 = 个人给访客成功发送了消息");					
					socketCtrl.onVisitorMessageSent(bean);
					// The invite controller is told only when the sent message has content; the
					// message itself is always recorded.
					if (bean.getMsgContent() != null) {
						MainCtrl.getInstance().getOnlineCsInviteCtrl().onMessageSent(bean);
					}
					break;
				case 11:
					PrintInfoUtil.printStatus("监听到消息 = 个人给同事成功发送了消息");					
					socketCtrl.onColleagueMessageSent(bean);
					break;
				case 26:
					PrintInfoUtil.printStatus("监听到消息 = 个人给同事成功发送了一个闪屏");
					bean.setMsgContent(Messages.message_content_flitter);
					socketCtrl.onColleagueMessageSent(bean);
					break;
				case 31:
					PrintInfoUtil.printStatus("监听到消息 = 个人机器人是开启的");
					break;
				case 32:
					PrintInfoUtil.printStatus("监听到消息 = 个人机器人是关闭的");
					socketCtrl.onMyRobotClosed(bean);
					break;
				case 72:
					PrintInfoUtil.printStatus("监听到消息 = 收到我发出去的消息 - 文件、截图");
					socketCtrl.onFileMessageSent(bean);
					break;
				case 402:
				case 412:
					PrintInfoUtil.printStatus("监听到消息 = 个人给微信客服成功发送了消息");					
					if (microCtrl == null) {
						microCtrl = KSMicroCtrl.getInstance();
					}
					microCtrl.onMessageSent(bean);
					break;
				}
			break;
			
			case 5:
				
				switch (msgType) {
					case 100:
						PrintInfoUtil.printStatus("系统消息 - 主窗口弹出提醒");
						socketCtrl.onPopupReminder(bean);
						break;
					case 103:
						PrintInfoUtil.printStatus("监听到消息 = 重置对话时间");
						socketCtrl.resetChatTime(bean);
					default:
					}
			break;

			case 7:
				if (microCtrl == null) {
					microCtrl = KSMicroCtrl.getInstance();
				}
				switch (msgType) {
					case 400:
						Object info = bean.getMsgContent();
						PrintInfoUtil.print("监听到微信消息 = 收到访客信息 info:" + info + " : " + bean);
						microCtrl.onVisitorInfo(info); // 微信的人工访客信息
						break;
					case 401:
						PrintInfoUtil.print("监听到微信消息 = 收到访客消息 : " + bean + "  : " + bean.getMsgContent());
						// Visitor messages and system messages (below) go to the same onMessage
						// and are told apart only by csType, "1" here and "3" there.
						bean.setCsType("1");
						microCtrl.onMessage(bean); // 访客消息
						break;
					case 403:
						PrintInfoUtil.print("监听到微信消息 = 收到微信访客等待接入 : " + bean + "  : " + bean.getMsgContent());
						microCtrl.onVisitorStatus(bean); // 访客状态
						microCtrl.remind(4);
						break;	
					case 405:
						PrintInfoUtil.print("监听到微信消息 =收到微信访客被接入: " + bean + "  : " + bean.getMsgContent());
						microCtrl.onVisitorStatus(bean);	// 访客状态
						break;
					case 406:
						PrintInfoUtil.print("监听到微信消息 = 收到微信访客等待转接 : " + bean + "  : " + bean.getMsgContent());
						microCtrl.onVisitorStatus(bean); // 访客状态
						microCtrl.remind(2);
						KSMicroInsertTransfer.insert(bean);
						break;
					case 409:
						PrintInfoUtil.print("监听到微信消息 = 收到微信访客结束对话成功 : " + bean + "  : " + bean.getSenderId());
						microCtrl.onChatEnded(bean);	
						break;
					case 410:
						PrintInfoUtil.print("监听到微信消息 = 收到微信系统消息 : " + bean + "  : " + bean.getMsgContent());
						bean.setCsType("3");
						microCtrl.onMessage(bean);
						break;
					case 413:
						PrintInfoUtil.print("监听到微信消息 = 收到微信访客等待转接超时: " + bean + "  : " + bean.getMsgContent());
						microCtrl.onTransferTimeout(bean);							
						break;				
					case 414:
						PrintInfoUtil.print("消息类型 - 微信相关 - 微信访客被强制转接: " + bean + "  : " + bean.getSenderId());
						microCtrl.setForcedTransfer(false);
						socketCtrl.handleEvent("m_isf", bean);
					default:
					}
			break;
				
			case 8:
					switch (msgType) {
					case 104:
						PrintInfoUtil.printStatus("监听到消息 = 消息类型 - 让客服端主动发送错误日志");
						MainCtrl.getInstance().sendErrorLog(bean);
					default:
					}
			break;

			default:
			}
		} catch (Exception e) {
			PrintInfoUtil.print("socket处理事件,[msgType]:" + msgType, e);
		}
	}

	@Override
	public void exceptionCaught(ChannelHandlerContext ctx, ExceptionEvent e) {
		
		// Only the current channel is handled here; a stale channel's error is logged to the error
		// log and the channel is closed.
		if (NumberUtils.isBoxedValueEqual(e.getChannel().getId(), MainClient.getInstance().getChannelId())) {
			// A connect state of 1 ends handling at once; autoReconnectServer likewise stops as
			// soon as the state is 1.
			if (MainClient.getInstance().getConnectState() == 1) {
				return;
			}			
			socketCtrl.updateConnectionState(61);
			// A read timeout is only logged, and only when the form enables it; a closed channel
			// also stops the tasks and starts reconnect wave 1 on this thread. All other causes
			// are only logged.
			if (e.getCause() instanceof ReadTimeoutException && MainClient.getCsForm().getHbIsSendErrorToHttp()) {
				PrintInfoUtil.print("SOCKET ReadTimeout异常 心跳状态:" + MainClient.getInstance().isHeartbeatRunning(), new ServerException(9409, e.getCause()));
			} else if (e.getCause() instanceof ClosedChannelException) {
				PrintInfoUtil.print("SOCKET ClosedChannel异常 心跳状态:" + MainClient.getInstance().isHeartbeatRunning(), new ServerException(9409, e.getCause()));
				MainClient.getInstance().stopTasks();
				// 开启重连
				autoReconnectServer(1);
			} else {
				PrintInfoUtil.print("SOCKET 其他异常", new ServerException(9409, e.getCause()));
			}
		} else {			
			ErrorUtil.errorLog("废弃的channel触发exceptionCaught！", e.getCause());
			e.getChannel().close().awaitUninterruptibly();
		}
	}

	@Override
	public void channelClosed(ChannelHandlerContext ctx, ChannelStateEvent e) throws Exception {
		
		if (NumberUtils.isBoxedValueEqual(e.getChannel().getId(), MainClient.getInstance().getChannelId())) {
			socketCtrl.updateConnectionState(61);
			MainClient.getInstance().stopTasks();
			// Defaults to 1, so if reading the channel config throws, a reconnect still starts;
			// only a connect timeout of exactly 0 is taken as an exit without reconnecting.
			int connectTimeout = 1;
			try {
				connectTimeout = e.getChannel().getConfig().getConnectTimeoutMillis();
			} catch (Exception e2) {
			}
			if (connectTimeout != 0) {
				// 开启重连
				autoReconnectServer(1);
			} else {
				PrintInfoUtil.printStatus("客服端退出了");
			}
		} else {
			PrintInfoUtil.printStatus("废弃的channel触发channelClosed！");
		}
	}

	public void setFlag(boolean flag) {
		this.flag = flag;
	}

	public boolean isFlag() {
		return flag;
	}

	public void cancelReconnTask() {
		// Setting the field to null matters because detectReconnectSuccess schedules a new task
		// only when none is pending.
		if (reconnTask != null) {
			reconnTask.cancel();
			reconnTask = null;
		}
	}

	public void cancelTrayImageTask() {
		if (this.changeTrayImage != null) {
			this.changeTrayImage.cancel();
			changeTrayImage = null;
		}
	}

	/**
	 * Blocks the calling thread through successive waves until the connect state is 1, another
	 * caller holds the flag, or a wave reconnects; there is no cap on the number of waves.
	 */
	void autoReconnectServer(int wave) {
		
		while (true) {

			try {
				OnlineCsCustomeForm csSet = MainClient.getCsForm();
				
				if (wave == 1) {
					statusBeforeReconnect = socketCtrl.getCurrentStatus();
				}

				if (MainClient.getInstance().getConnectState() == 1) {
					break;
				}

				// Checking and setting the flag under the class lock means only one caller runs a
				// wave; a concurrent caller finds it true and returns.
				synchronized (ClientHandler.class) {
					if (flag) {                
						break;
					}
					flag = true;
				}
				socketCtrl.beforeReconnect();
				final int reconnectTimes = csSet.getReAutoConnectTimes();// 重连次数
				// The wait grows by a fixed step each wave; e.g. base 5 and step 3 give 5 in wave
				// 1, 8 in wave 2 and 11 in wave 3.
				int perSecond = csSet.getReConnectePerSecond() + ((wave - 1) * csSet.getReIncreSecondPerWave());// 每次重连几秒

				PrintInfoUtil.printStatus("第【" + wave + "】波重连【开始】 - 共【" + reconnectTimes + "】次 - 每次【" + perSecond + "】秒 ");
				boolean reconnected = MainClient.getInstance().reconnect(reconnectTimes, perSecond);
				if (reconnected) {
					PrintInfoUtil.printStatus("第【" + wave + "】波重连【成功】");
					// After success the flag stays true; detectReconnectSuccess clears it later,
					// so drops in that window start no new reconnect.
					MainClient.setMissedHeartbeats(-1);
					socketCtrl.restoreStatus(statusBeforeReconnect);				
					this.detectReconnectSuccess();
					break;
				} else {
					PrintInfoUtil.printStatus("第【" + wave + "】波重连【失败】 - 共【" + reconnectTimes + "】次 - 每次【" + perSecond + "】秒 ");
					// Releases the flag so the next loop pass can take it again for the next,
					// slower wave.
					flag = false;
					socketCtrl.onMyStatusChanged(4);
				}

			} catch (Exception e) {
				PrintInfoUtil.print("第【" + wave + "】波重连出错", e);
				// An exception also releases the flag and sets the connect state to 0, so the next
				// wave neither stops early on state 1 nor finds the flag taken.
				flag = false;
				MainClient.getInstance().setConnectState(0);
			}
			wave++;
		}
	}

	/**
	 * 检测重连是否成功
	 */
	private void detectReconnectSuccess() {
		// The timer comes from KSUtil.getVisitorTime() and is not created here.
		Timer reconnTimer = KSUtil.getVisitorTime();
		PrintInfoUtil.printStatus("----detectReconnIfSucc 进来了"+reconnTask);
		// At most one task is pending; while one exists, a later success reuses its schedule and
		// adds no new task.
		if (reconnTask == null) {
			PrintInfoUtil.printStatus("----detectReconnIfSucc 创建了一个实例");
			reconnTask = new TimerTask() {
				@Override
				public void run() {
					try {
						// After the reconnect timeout delay, in milliseconds, this clears the flag
						// and restarts the client's tasks, then clears the field so the next
						// success can schedule again.
						flag = false;
						MainClient.getInstance().startTasks();
						reconnTask.cancel();
						reconnTask = null;
					} catch (Throwable throwable) {
						PrintInfoUtil.print(throwable);
					}
				}
			};
			reconnTimer.schedule(reconnTask, MainClient.getCsForm().getReReconnTimeOut());
		}
	}
}
