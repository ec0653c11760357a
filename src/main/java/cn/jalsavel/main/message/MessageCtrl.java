/*
 * Controller of the chat area. It tracks which visitor or colleague is shown and keeps per-visitor
 * transcripts, typing previews and pending outgoing messages in maps keyed by recId or by local
 * id. It replays these into the KSMessage panel whenever the selection changes. Socket callbacks
 * queue their work to the UI thread with ui(), so their updates to the shared maps happen there. A
 * visitor message waits in unsent under a growing local id and is shown as sent only when the
 * server's reply removes it; otherwise a UI timer marks it failed. Colleague messages are saved to
 * the local database before display. Choosing a visitor whom another agent is serving starts
 * watching that dialog.
 */
package cn.jalsavel.main.message;

import cn.jalsavel.cs.controller.KSMicroCtrl;
import cn.jalsavel.cs.controller.LocalSourceCtrl;
import cn.jalsavel.cs.controller.SocketCtrl;
import cn.jalsavel.cs.util.HtmlUtil;
import cn.jalsavel.cs.util.KSUtil;
import cn.jalsavel.cs.util.PrintInfoUtil;
import cn.jalsavel.dao.local.LocalDBColleagueDao;
import cn.jalsavel.dao.local.impl.LocalDBColleagueDaoImpl;
import cn.jalsavel.frame.contents.KsCommCommandImpl;
import cn.jalsavel.main.KSMessage;
import cn.jalsavel.main.MainCtrl;
import cn.jalsavel.main.MainShell;
import cn.jalsavel.main.dialoglist.DialogListCtrl;
import cn.jalsavel.resource.Messages;
import cn.jalsavel.service.local.LocalMemoryService;
import cn.jalsavel.socket.common.MessageBean;
import cn.jalsavel.web.form.commoncfg.CcCommonLangForm;
import cn.jalsavel.web.form.individual.PcCustomerInfo;
import cn.jalsavel.web.form.onlinecs.OcColleagueDialogRecordForm;
import cn.jalsavel.web.form.onlinecs.OcFreePhoneRecordForm;
import cn.jalsavel.web.form.onlinecs.OcHdDialogRecordForm;
import cn.jalsavel.web.form.onlinecs.OcHdVisitorInfoForm;
import cn.jalsavel.web.form.onlinecs.OcLeavewordForm;
import cn.jalsavel.web.form.onlinecs.TdVisitorInfoForm;

import java.sql.Timestamp;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.beanutils.BeanUtils;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.SystemTip;

/**
 * 对话控制：当前对话的访客或同事、发消息与重发、收到的访客消息和各种对话事件（SocketCtrl 转来，
 * 在 Netty 线程上到达，这里都转到界面线程处理）、同事消息的本地记录。
 * <p>
 * 与替身服务器的约定：给访客的消息 2/10 由 languageType 带本地 id，服务器的应答 4/10 原样带回；
 * ACK_TIMEOUT 内没有应答算发送失败，对话记录里显示“重新发送”。同事对话的监看：选中同事正在对话的
 * 访客时发 1/10（receiverIds 为该访客的 recId，null 为不再监看），服务器把该对话的消息以
 * 1/10（客服的）、1/68（访客的）、1/70（机器人的）、1/72（其他）转给我，senderId 为接待的客服。
 * 核心服务：oc_visitor_detail {recId} 回 HashMap："info" 本次访问的 OcHdVisitorInfoForm，"pre" 上一次
 * 对话的 OcHdVisitorInfoForm（没有则无此键）；oc_prerecord {recId} 回该次对话的 List&lt;OcHdDialogRecordForm&gt;。
 */
public class MessageCtrl {

	/** 给访客发消息后等待应答（4/10）的毫秒数，超时算发送失败 */
	static final int ACK_TIMEOUT = 10000;

	/** 与同事对话时显示的最近记录条数 */
	private static final int COLLEAGUE_RECORDS = 20;

	/**
	 * One DAO instance used both to read and to save colleague records.
	 */
	private final LocalDBColleagueDao colleagueDao = new LocalDBColleagueDaoImpl();

	/** 各访客对话（recId）登录以来的消息，切换访客时重新显示 */
	private final Map<Long, StringBuilder> transcripts = new HashMap<Long, StringBuilder>();

	/** 访客正在输入的内容（2/28）和输入状态（2/76），按 recId */
	private final Map<Long, String> previews = new HashMap<Long, String>();
	/**
	 * A missing key means not typing; lookups use Boolean.TRUE.equals, so absence reads as false.
	 */
	private final Map<Long, Boolean> typing = new HashMap<Long, Boolean>();

	/** 发给访客、还没有应答的消息：本地 id -> 消息（receiverIds 为 recId） */
	private final Map<Long, MessageBean> unsent = new HashMap<Long, MessageBean>();
	/**
	 * Starts at 0 and is pre-incremented for each new message, so every new message gets a
	 * distinct key in unsent; a resend reuses its old id.
	 */
	private long lastLocalId;

	private TdVisitorInfoForm currentVisitor;
	private PcCustomerInfo currentColleague;
	/** 正在监看的同事对话（recId） */
	private Long watchedRecId;
	/** 访客显示的次数：访客详细信息的应答只用于最近一次显示 */
	private int visitorShowings;

	/**
	 * Created on first use and reused for every notice, and created again if it was disposed.
	 */
	private SystemTip noticeTip;

	public MessageCtrl() {
	}

	// ---------------------------------------------------------------- 当前对话

	/** 对话面板；主窗口还没有建好时为 null */
	public KSMessage getMessagePanel() {
		MainShell shell = MainCtrl.getInstance().getMainShell();
		// Null when the shell is missing or disposed; callers check for null before using the
		// panel.
		return shell == null || shell.isDisposed() ? null : shell.getMessage();
	}

	/** 显示与该访客的对话 */
	public void setCurrentVisitor(TdVisitorInfoForm visitor) {
		showVisitor(visitor, 1);
	}

	/** 显示对话列表中 recId 的访客的对话；listType 见 KSMessageRecord.showRecord */
	public void setCurrentVisitor(Long recId, int listType) {
		// A recId that is no longer in the dialog list gives null, which shows the empty-state
		// tip.
		showVisitor(recId == null ? null : DialogListCtrl.getInstance().getVisitorForm(recId), listType);
	}

	private void showVisitor(TdVisitorInfoForm visitor, int listType) {
		if (visitor == null) {
			showTip(KSMessage.class, "setCurrentVisitor");
			return;
		}
		Long recId = visitor.getRecId();
		currentVisitor = visitor;
		currentColleague = null;
		// Showing a visitor clears any colleague selection. Watching starts only if another agent
		// serves this visitor; otherwise any earlier watch is stopped.
		watch(isColleagueDialog(visitor) ? recId : null);
		KSMessage panel = getMessagePanel();
		if (panel == null) {
			return;
		}
		panel.showVisitor(visitor, canSend(visitor));
		KSMessageRecord record = panel.getRecord();
		// The record view is reset first. Then the cached transcript for this recId is appended,
		// so messages that arrived while another visitor was shown appear again.
		record.showRecord(recId, listType, false, null);
		StringBuilder html = transcripts.get(recId);
		if (html != null && html.length() > 0) {
			record.appendHtml2(html.toString());
		}
		panel.showPreview(previews.get(recId));
		panel.showTyping(Boolean.TRUE.equals(typing.get(recId)));
		// Matching properties of the list form are copied so some details show at once; the
		// server's detail replaces them later. A failed copy is only logged and leaves the form
		// partly filled.
		OcHdVisitorInfoForm info = new OcHdVisitorInfoForm();
		try {
			BeanUtils.copyProperties(info, visitor);
		} catch (Exception e) {
			PrintInfoUtil.print(e);
		}
		panel.showVisitorInfo(info);
		loadVisitorDetail(recId);
	}

	/** 向核心服务要访客的详细信息（IP、地区等）和上一次对话 */
	private void loadVisitorDetail(final Long recId) {
		// Each showing gets a sequence number, and a reply is applied only if no newer showing has
		// started. For example, after showing A (1) and then B (2), A's late reply carries 1, not
		// 2, and is dropped.
		final int showing = ++visitorShowings;
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("recId", recId);
		MainCtrl.request("oc_visitor_detail", params, new KsCommCommandImpl(getMessagePanel()) {
			@Override
			public void onSuccess(Object result) {
				KSMessage panel = getMessagePanel();
				if (panel == null || showing != visitorShowings || !isCurrentVisitor(recId) || !(result instanceof Map)) {
					return;
				}
				Map<?, ?> detail = (Map<?, ?>) result;
				OcHdVisitorInfoForm info = (OcHdVisitorInfoForm) detail.get("info");
				if (info != null) {
					panel.showVisitorInfo(info);
				}
				OcHdVisitorInfoForm pre = (OcHdVisitorInfoForm) detail.get("pre");
				if (pre != null) {
					// Offers the previous dialog at the top of the record; queryPreRecord loads it
					// when asked.
					panel.getRecord().showPreRecord(pre.getRecId(), pre.getCurEnterTime());
				}
			}

			@Override
			public void onFailure(Throwable e) {
				PrintInfoUtil.print("访客详细信息", e);
			}
		});
	}

	/** 显示与同事的对话：本地记录中最近的几条 */
	public void setCurrentColleague(PcCustomerInfo colleague) {
		if (colleague == null) {
			showTip(KSMessage.class, "setCurrentColleague");
			return;
		}
		currentColleague = colleague;
		currentVisitor = null;
		watch(null);
		KSMessage panel = getMessagePanel();
		if (panel == null) {
			return;
		}
		panel.showColleague(colleague);
		panel.showVisitorInfo(null);
		KSMessageRecord record = panel.getRecord();
		// The colleague's customer id is the record key, with list type 2.
		record.showRecord(Long.valueOf(colleague.getCustomerId()), 2, false, null);
		try {
			StringBuilder sb = new StringBuilder();
			// Only the latest COLLEAGUE_RECORDS entries are read. Style 2 marks my own messages
			// and style 1 the colleague's.
			for (OcColleagueDialogRecordForm f : colleagueDao.listMainColleagueRecords(myId(), colleague.getCustomerId(), COLLEAGUE_RECORDS)) {
				sb.append(HtmlUtil.parseHtmlMessage2Div(f, SocketCtrl.getInstance().isMe(f.getSenderId()) ? 2 : 1));
			}
			if (sb.length() > 0) {
				record.appendHtml2(sb.toString());
			}
		} catch (Exception e) {
			PrintInfoUtil.print("读同事对话记录", e);
		}
	}

	/**
	 * 没有选中的对话：对话区显示“不是访客”的提示。
	 * @param panelClass 提示所在的面板（这里只有对话面板）
	 * @param from 调用处，记入日志
	 */
	public void showTip(Class<?> panelClass, String from) {
		PrintInfoUtil.print("对话区无对话对象：" + from);
		currentVisitor = null;
		currentColleague = null;
		watch(null);
		KSMessage panel = getMessagePanel();
		if (panel != null) {
			panel.showNone();
			panel.getRecord().showRecord(null, 1, false, null);
		}
	}

	/** 访客状态变了：当前访客的输入框随之可用或不可用，同事的对话随之监看或不再监看。可在任何线程调用 */
	public void setVisitorStatus(final Long recId, final Integer status) {
		// Display.getCurrent() is null off the UI thread. In that case the method re-enters itself
		// through ui(), so the rest always runs on the UI thread.
		if (Display.getCurrent() == null) {
			ui(new Runnable() {
				public void run() {
					setVisitorStatus(recId, status);
				}
			});
			return;
		}
		if (!isCurrentVisitor(recId)) {
			return;
		}
		// Prefers the fresh form from the list. If the visitor has left the list, only the status
		// of the form already held is updated.
		TdVisitorInfoForm form = DialogListCtrl.getInstance().getVisitorForm(recId);
		if (form != null) {
			currentVisitor = form;
		} else {
			currentVisitor.setCurStatus(status);
		}
		// Checked again because a status change can start or end another agent's dialog with this
		// visitor.
		watch(isColleagueDialog(currentVisitor) ? recId : null);
		KSMessage panel = getMessagePanel();
		if (panel != null) {
			panel.setInputEnabled(canSend(currentVisitor));
		}
	}

	/** 当前访客的状态变了 */
	public void setVisitorStatus(Integer status) {
		if (currentVisitor != null) {
			setVisitorStatus(currentVisitor.getRecId(), status);
		}
	}

	/**
	 * 不再显示这个访客：去掉其输入预览和输入状态；访客已不在对话列表中时也去掉其对话记录，
	 * 正在显示它时对话区显示提示。
	 */
	public void clearVisitor(Long recId) {
		if (recId == null) {
			return;
		}
		previews.remove(recId);
		typing.remove(recId);
		// While the visitor is still listed, its transcript and pending messages are kept, so
		// selecting it again restores the conversation.
		if (DialogListCtrl.getInstance().getVisitorForm(recId) == null) {
			transcripts.remove(recId);
			// After this, a pending timeout finds no entry, its identity check fails, and no
			// failure is shown.
			unsent.values().removeIf(b -> recId.equals(b.getReceiverIds()));
			if (isCurrentVisitor(recId)) {
				showTip(KSMessage.class, "clearVisitor");
			}
		}
	}

	/** 当前对话的访客，没有时为 null */
	public TdVisitorInfoForm getCurrentVisitor() {
		return currentVisitor;
	}

	/** 当前对话的同事，没有时为 null */
	public PcCustomerInfo getCurrentColleague() {
		return currentColleague;
	}

	// ---------------------------------------------------------------- 输入与发送

	public void setInputText(String text) {
		KSMessage panel = getMessagePanel();
		if (panel != null) {
			panel.setInputText(text);
		}
	}

	public void focusInput() {
		KSMessage panel = getMessagePanel();
		if (panel != null) {
			panel.focusInput();
		}
	}

	/** 输入的文字转为发送和保存的 HTML：转义 &、<、>，换行为 <br/> */
	public static String toHtml(String text) {
		// & is replaced first, otherwise the & in &lt; would be escaped again. \r\n is replaced
		// before \n, so a Windows line break gives one <br/>. Example: a<b\r\nc becomes
		// a&lt;b<br/>c.
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\r\n", "<br/>").replace("\n", "<br/>");
	}

	/** 发送输入框的内容给当前的访客或同事；显示在对话记录中要等服务器应答 */
	public void send() {
		KSMessage panel = getMessagePanel();
		if (panel == null) {
			return;
		}
		String text = panel.getInputText();
		// Whitespace-only input is rejected, but other input is sent untrimmed.
		if (text.trim().length() == 0) {
			panel.showHint("不能发送空消息");
			return;
		}
		String html = toHtml(text);
		// A selected colleague is handled first; a visitor also needs canSend to hold.
		if (currentColleague != null) {
			// A null return from the socket layer counts as not sent, and the input text is kept.
			if (SocketCtrl.getInstance().sendColleagueMessage(currentColleague.getCustomerId(), html, false) == null) {
				panel.showHint("发送失败，与服务器的连接已断开");
				return;
			}
		} else if (currentVisitor != null && canSend(currentVisitor)) {
			sendToVisitor(currentVisitor.getRecId(), html, ++lastLocalId);
		} else {
			panel.showHint("现在不能给对方发消息");
			return;
		}
		// Reached for a colleague only when the socket accepted the message, and for a visitor
		// always, because a failed visitor message can be resent from the record.
		panel.setInputText("");
		panel.focusInput();
	}

	/** 闪屏：给当前同事发 1/26 */
	public void shake() {
		if (currentColleague != null) {
			SocketCtrl.getInstance().sendColleagueMessage(currentColleague.getCustomerId(), Messages.message_content_flitter, true);
		}
	}

	private void sendToVisitor(Long recId, String html, final Long localId) {
		final MessageBean bean = new MessageBean();
		bean.setReceiverIds(recId);
		bean.setMsgContent(html);
		// The local id travels in languageType so the server's reply can be matched back to the
		// entry in unsent.
		bean.setLanguageType(localId.toString());
		bean.setSenderName(myName());
		bean.setSendTime(new Date());
		// Stored before sending so an immediate failure can still be shown from unsent.
		unsent.put(localId, bean);
		if (SocketCtrl.getInstance().sendVisitorMessage(recId, html, localId) == null) {
			onSendFailed(localId);
			return;
		}
		// Display.getCurrent() needs the UI thread, and the timer runs there too. The identity
		// check skips the failure if a reply removed the entry or a resend replaced the bean.
		Display.getCurrent().timerExec(ACK_TIMEOUT, new Runnable() {
			@Override
			public void run() {
				if (unsent.get(localId) == bean) {
					onSendFailed(localId);
				}
			}
		});
	}

	/** 发送失败：对话记录中显示该消息和“重新发送” */
	private void onSendFailed(Long localId) {
		MessageBean bean = unsent.get(localId);
		// The send time is reset so the failed entry carries the time the failure was shown; style
		// 7 draws it.
		bean.setSendTime(new Date());
		appendToVisitor((Long) bean.getReceiverIds(), HtmlUtil.parseHtmlMessage2Div(bean, 7));
	}

	/** 重新发送失败的消息（对话记录中点“重新发送”） */
	public void resendMessage(Long localId) {
		MessageBean bean = unsent.get(localId);
		if (bean != null) {
			// The local id is reused: the new bean replaces the old one in unsent, so the old
			// timer's identity check no longer matches.
			sendToVisitor((Long) bean.getReceiverIds(), (String) bean.getMsgContent(), localId);
		}
	}

	/** 显示上一次对话的记录（对话记录顶部的“显示”） */
	public void queryPreRecord(final Long preRecId) {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("recId", preRecId);
		MainCtrl.request("oc_prerecord", params, new KsCommCommandImpl(getMessagePanel()) {
			@SuppressWarnings("unchecked")
			@Override
			public void onSuccess(Object result) {
				KSMessage panel = getMessagePanel();
				if (panel != null) {
					panel.getRecord().showHistoryRecords((List<OcHdDialogRecordForm>) result, preRecId);
				}
			}

			@Override
			public void onFailure(Throwable e) {
				PrintInfoUtil.print("上一次对话记录", e);
				KSMessage panel = getMessagePanel();
				if (panel != null) {
					// On failure the same view gets null instead of a list.
					panel.getRecord().showHistoryRecords(null, preRecId);
				}
			}
		});
	}

	/** 公司和我的全部常用语（快捷区已载入的） */
	public List<CcCommonLangForm> getCommonLangForms() {
		PcCustomerInfo me = memory().getCustomerInfo();
		return MainCtrl.getInstance().getShortcutCtrl().wordStore.getAllWords(me.getCompId(), me.getCustomerId());
	}

	/** 微信对话的输入框 */
	public void setMicroInputText(String text) {
		MainCtrl.getInstance().getMainShell().getMicroMessage().setInputText(text);
	}

	/** 发送微信对话输入框的内容 */
	public void sendMicroMessage(Object session) {
		KSMicroCtrl.getInstance().sendMessage(session, MainCtrl.getInstance().getMainShell().getMicroMessage().getInputText());
	}

	// ---------------------------------------------------------------- 访客对话的消息（SocketCtrl 转来）

	/** 2/12 访客的消息 */
	public void onVisitorMessage(final MessageBean bean) {
		ui(new Runnable() {
			public void run() {
				Long recId = recIdOf(bean);
				// A delivered message replaces the visitor's typing preview.
				previews.remove(recId);
				appendToVisitor(recId, HtmlUtil.parseHtmlMessage2Div(bean, 1));
				refreshMessageCount(recId);
				KSMessage panel = getMessagePanel();
				// For the visitor on screen only the preview is cleared. For any other visitor,
				// its row flashes in both visitor lists.
				if (panel != null && isCurrentVisitor(recId)) {
					panel.showPreview(null);
				} else if (panel != null) {
					MainCtrl.getInstance().getMainShell().getDialogList().getVisitorListOld().flickerVisitorAndParents(recId);
					MainCtrl.getInstance().getMainShell().getDialogList().getVisitorList().flashVisitor(recId);
				}
			}
		});
	}

	/** 2/28 访客正在输入的内容 */
	public void onVisitorPreviewMessage(final MessageBean bean) {
		ui(new Runnable() {
			public void run() {
				Long recId = recIdOf(bean);
				// Stored as plain text even when the visitor is not shown, so switching to it
				// shows the preview.
				String text = HtmlUtil.Html2Text(KSUtil.getString(bean.getMsgContent()));
				previews.put(recId, text);
				KSMessage panel = getMessagePanel();
				if (panel != null && isCurrentVisitor(recId)) {
					panel.showPreview(text);
				}
			}
		});
	}

	/** 2/76 访客的输入状态：true 为正在输入 */
	public void onVisitorInputStatus(final MessageBean bean) {
		ui(new Runnable() {
			public void run() {
				Long recId = recIdOf(bean);
				boolean on = KSUtil.isTrue(KSUtil.getString(bean.getMsgContent()));
				typing.put(recId, on);
				KSMessage panel = getMessagePanel();
				if (panel != null && isCurrentVisitor(recId)) {
					panel.showTyping(on);
				}
			}
		});
	}

	/** 3/13 访客的访问轨迹 */
	public void onVisitorTrack(final MessageBean bean) {
		ui(new Runnable() {
			public void run() {
				appendToVisitor(recIdOf(bean), HtmlUtil.parseHtmlMessage2Div(bean, 4));
			}
		});
	}

	/** 3/23 系统消息（msgType 已按内容改为 14、15、17、22、41、57）；不是当前访客的同时提示 */
	public void onSystemMessage(final MessageBean bean) {
		ui(new Runnable() {
			public void run() {
				Long recId = recIdOf(bean);
				appendToVisitor(recId, HtmlUtil.parseHtmlMessage2Div(bean, 3));
				// Only other visitors get the pop-up notice; the current one already shows the
				// message in its record.
				if (!isCurrentVisitor(recId)) {
					notice(HtmlUtil.Html2Text(HtmlUtil.getSystemOrTrackValue(KSUtil.getString(bean.getMsgContent()))));
				}
			}
		});
	}

	/** 3/30 机器人给访客的回答 */
	public void onRobotMessage(final MessageBean bean) {
		ui(new Runnable() {
			public void run() {
				appendToVisitor(recIdOf(bean), HtmlUtil.parseHtmlMessage2Div(bean, 5));
			}
		});
	}

	/** 4/10（4/68、4/38）我给访客的消息已发出：显示在对话记录中 */
	public void onVisitorMessageSent(final MessageBean bean) {
		ui(new Runnable() {
			public void run() {
				// Removing the local id defeats the pending timeout. A reply without content still
				// clears the entry but adds nothing to the record.
				unsent.remove(KSUtil.getLong(bean.getLanguageType()));
				if (bean.getMsgContent() != null) {
					appendToVisitor(recIdOf(bean), HtmlUtil.parseHtmlMessage2Div(bean, 2));
					refreshMessageCount(recIdOf(bean));
				}
			}
		});
	}

	/** 4/72 我给访客的文件已发出 */
	public void onFileMessageSent(MessageBean bean) {
		onVisitorMessageSent(bean);
	}

	/** 4/32 我的访客的机器人接待已关闭 */
	public void onMyRobotClosed(final MessageBean bean) {
		ui(new Runnable() {
			public void run() {
				MessageBean note = new MessageBean();
				// A missing send time is replaced by the current time.
				note.setSendTime(bean.getSendTime() == null ? new Date() : bean.getSendTime());
				note.setMsgContent("机器人已停止接待该访客");
				appendToVisitor(recIdOf(bean), HtmlUtil.parseHtmlMessage2Div(note, 3));
			}
		});
	}

	/** 5/100 弹出提醒 */
	public void onPopupReminder(final MessageBean bean) {
		ui(new Runnable() {
			public void run() {
				notice(HtmlUtil.Html2Text(KSUtil.getString(bean.getMsgContent())));
			}
		});
	}

	/** 3/54 新留言 */
	public void onNewLeaveMessage(final MessageBean bean) {
		ui(new Runnable() {
			public void run() {
				Object content = bean.getMsgContent();
				// Content is either a leave-word form, shown as name plus text, or any other value
				// turned into a string.
				String text = content instanceof OcLeavewordForm ? KSUtil.getString(((OcLeavewordForm) content).getUsername()) + " " + KSUtil.getString(((OcLeavewordForm) content).getLeaveContent()) : KSUtil.getString(content);
				notice("收到新留言" + (KSUtil.isEmpty(text) ? "" : "：" + text));
			}
		});
	}

	/** 3/77 新会员订单 */
	public void onNewMemberOrder(final MessageBean bean) {
		ui(new Runnable() {
			public void run() {
				String text = HtmlUtil.Html2Text(KSUtil.getString(bean.getMsgContent()));
				notice("新到会员订单" + (text.length() == 0 ? "" : "：" + text));
			}
		});
	}

	/** 3/101 直拨电话情况反馈（其轨迹已由 onVisitorTrack 显示） */
	public void onFreePhoneRecord(final OcFreePhoneRecordForm form) {
		ui(new Runnable() {
			public void run() {
				String text = HtmlUtil.Html2Text(HtmlUtil.getSystemOrTrackValue(form.getRecordTrack()));
				notice("直拨电话" + (text.length() == 0 ? "" : "：" + text));
			}
		});
	}

	// ---------------------------------------------------------------- 同事

	/** 1/11 同事的消息、1/26 同事的闪屏：记入本地记录，正在与其对话时显示，否则提示 */
	public void onColleagueMessage(final MessageBean bean) {
		ui(new Runnable() {
			public void run() {
				Integer from = (Integer) bean.getSenderId();
				// Falls back to the locally known name when the message carries none.
				String name = KSUtil.isEmpty(bean.getSenderName()) ? memory().getCustomerName(from) : bean.getSenderName();
				// Saved before display, so the message also appears in the colleague history and
				// the recent-records view.
				OcColleagueDialogRecordForm f = saveColleagueRecord(from, name, myId(), bean);
				if (isCurrentColleague(from)) {
					appendToColleague(HtmlUtil.parseHtmlMessage2Div(f, 1));
				} else {
					notice(name + "：" + HtmlUtil.Html2Text(f.getRecContent()));
				}
			}
		});
	}

	/** 4/11、4/26 我给同事的消息（闪屏）已发出：记入本地记录并显示 */
	public void onColleagueMessageSent(final MessageBean bean) {
		ui(new Runnable() {
			public void run() {
				// For a shake (type 26) the content is replaced with the fixed shake text before
				// saving.
				if (bean.getMsgType() == 26) {
					bean.setMsgContent(Messages.message_content_flitter);
				}
				Integer to = KSUtil.getInteger(bean.getReceiverIds());
				OcColleagueDialogRecordForm f = saveColleagueRecord(myId(), myName(), to, bean);
				if (isCurrentColleague(to)) {
					appendToColleague(HtmlUtil.parseHtmlMessage2Div(f, 2));
				}
			}
		});
	}

	/** 1/10、68、70、72 我监看的同事对话中的消息 */
	public void onColleagueVisitorMessage(final MessageBean bean) {
		ui(new Runnable() {
			public void run() {
				int msgType = bean.getMsgType();
				// Maps message types to record styles: 10 gives 2, 68 gives 1, 70 gives 5, and any
				// other type gives 3.
				int recType = msgType == 10 ? 2 : msgType == 68 ? 1 : msgType == 70 ? 5 : 3;
				appendToVisitor(recIdOf(bean), HtmlUtil.parseHtmlMessage2Div(bean, recType));
			}
		});
	}

	private OcColleagueDialogRecordForm saveColleagueRecord(Integer senderId, String senderName, Integer receiverId, MessageBean bean) {
		OcColleagueDialogRecordForm f = new OcColleagueDialogRecordForm();
		f.setSenderId(senderId);
		f.setSenderName(senderName);
		f.setReceiverId(receiverId);
		f.setRecContent(KSUtil.getString(bean.getMsgContent()));
		// A missing send time is stored as the current time.
		f.setSendTime(new Timestamp((bean.getSendTime() == null ? new Date() : bean.getSendTime()).getTime()));
		try {
			// A failed save is only logged; the form is still returned and displayed.
			colleagueDao.addColleagueRecord(f);
		} catch (Exception e) {
			PrintInfoUtil.print("保存同事对话记录", e);
		}
		return f;
	}

	// ---------------------------------------------------------------- 内部

	/** 加到访客对话的记录中，正在显示该访客时同时显示 */
	private void appendToVisitor(Long recId, String html) {
		// A message without a recId or with empty HTML is ignored, so no transcript entry is
		// created for it.
		if (recId == null || html.length() == 0) {
			return;
		}
		StringBuilder sb = transcripts.get(recId);
		if (sb == null) {
			transcripts.put(recId, sb = new StringBuilder());
		}
		sb.append(html);
		KSMessage panel = getMessagePanel();
		if (panel != null && isCurrentVisitor(recId)) {
			panel.getRecord().appendHtml2(html);
		}
	}

	/** 访客列表中该访客的消息数（向服务器要） */
	private void refreshMessageCount(Long recId) {
		MainShell shell = MainCtrl.getInstance().getMainShell();
		if (shell != null && !shell.isDisposed()) {
			shell.getDialogList().getVisitorListOld().refreshMessageCountAsync(recId);
		}
	}

	private void appendToColleague(String html) {
		KSMessage panel = getMessagePanel();
		if (panel != null && html.length() > 0) {
			panel.getRecord().appendHtml2(html);
		}
	}

	/** 监看同事的对话（1/10）；recId 为 null 时不再监看 */
	private void watch(Long recId) {
		// Sends 1/10 only when the watched id actually changes, including a change to null, which
		// stops watching. Selecting the same visitor again sends nothing.
		if (recId == null ? watchedRecId != null : !recId.equals(watchedRecId)) {
			watchedRecId = recId;
			SocketCtrl.getInstance().send(1, 10, recId, null);
		}
	}

	/** 在对话中、由同事接待的访客 */
	private boolean isColleagueDialog(TdVisitorInfoForm visitor) {
		// True when the status is 1 and the dialog's agent is someone other than me.
		return KSUtil.getInt(visitor.getCurStatus()) == 1 && visitor.getCurCsId() != null
				&& !SocketCtrl.getInstance().isMe(visitor.getCurCsId());
	}

	/** 能给访客发消息：在与我对话中，或我正在邀请 */
	private boolean canSend(TdVisitorInfoForm visitor) {
		int status = KSUtil.getInt(visitor.getCurStatus());
		return (status == 1 || status == 3) && SocketCtrl.getInstance().isMe(visitor.getCurCsId());
	}

	private boolean isCurrentVisitor(Long recId) {
		return currentVisitor != null && recId != null && recId.equals(currentVisitor.getRecId());
	}

	private boolean isCurrentColleague(Integer csId) {
		return currentColleague != null && csId != null && csId.equals(currentColleague.getCustomerId());
	}

	/** 消息所属访客对话的 recId：receiverIds 为 Long 或 String[]{recId} */
	static Long recIdOf(MessageBean bean) {
		Object ids = bean.getReceiverIds();
		if (ids instanceof String[]) {
			// Only the first element of a String[] is used.
			ids = ((String[]) ids)[0];
		}
		return ids == null ? null : KSUtil.getLong(ids);
	}

	/** 屏幕右下角的提示，几秒后自动隐藏 */
	private void notice(String text) {
		MainShell shell = MainCtrl.getInstance().getMainShell();
		if (shell == null || shell.isDisposed() || KSUtil.isEmpty(text)) {
			return;
		}
		if (noticeTip == null || noticeTip.isDisposed()) {
			noticeTip = new SystemTip(shell, SWT.NONE);
			noticeTip.setAutoHide(true);
		}
		noticeTip.setMessage(text);
		Rectangle area = shell.getDisplay().getPrimaryMonitor().getClientArea();
		Point size = noticeTip.getSize();
		// Places the tip at the bottom right of the primary monitor's client area with a 10-pixel
		// margin.
		noticeTip.setLocation(area.x + area.width - size.x - 10, area.y + area.height - size.y - 10);
		noticeTip.setVisible(true);
	}

	private static void ui(Runnable r) {
		// Display.getDefault() works from any thread. asyncExec queues the work without waiting,
		// so socket callbacks return at once.
		Display.getDefault().asyncExec(r);
	}

	private LocalMemoryService memory() {
		return LocalSourceCtrl.getInstance().getLocalMemoryService();
	}

	private Integer myId() {
		return memory().getCustomerInfo().getCustomerId();
	}

	private String myName() {
		return memory().getCustomerInfo().getNickName();
	}
}
