/*
 * Single shared controller for WeChat customer service. Server messages arrive on a network
 * thread. Each handler extracts what it needs there and posts the screen work through ui(), which
 * runs it on the SWT thread only while the main window exists. Actions toward WeChat users go out
 * through SocketCtrl. Core-service queries run one after another on a single daemon worker thread,
 * and list queries are numbered so that only the newest is delivered. State shared across threads
 * lives in a concurrent user cache, a volatile forced-transfer flag and an atomic counter.
 */
package cn.jalsavel.cs.controller;

import cn.jalsavel.cs.micro.KSMicroDatum;
import cn.jalsavel.cs.micro.KSMicroInsertTransfer;
import cn.jalsavel.cs.micro.KSMicroMessage;
import cn.jalsavel.cs.util.KSUtil;
import cn.jalsavel.cs.util.PrintInfoUtil;
import cn.jalsavel.frame.ResourceInterface;
import cn.jalsavel.frame.contents.KsCommCommand;
import cn.jalsavel.main.MainCtrl;
import cn.jalsavel.main.MainShell;
import cn.jalsavel.service.local.LocalMemoryService;
import cn.jalsavel.socket.common.MessageBean;
import cn.jalsavel.web.form.individual.PcCustomerInfo;
import cn.jalsavel.web.form.weixin.WxDialogRecordForm;
import cn.jalsavel.web.form.weixin.WxVisitorDialogForm;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicLong;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.SystemTip;

/**
 * 微信客服的控制。ClientHandler 收到的微信消息（actionType 7，及 4/402、4/412 发送成功）经这里
 * 交给最近联系人（KSMicroLastPanel）、微信对话（KSMicroMessage）和转接提示（KSMicroInsertTransfer）；
 * 对微信用户的操作经这里发给服务器。消息的约定见 stub.WeChatDesk 开头：
 * 7/400 资料变了、7/403 等待接待、7/405 已接入、7/406 转给我、7/409 已结束、7/413 转接超时、
 * 7/414 强制转接，content 都是该用户的 WxVisitorDialogForm；7/401 用户的消息、7/410 系统消息，
 * senderId 为微信号，receiverIds 为对话的 recId。请求：7/402 发消息、7/420 接入、7/421 结束、
 * 7/422 转接、7/423 接受转接、7/424 强制转接，receiverIds 都是微信号。
 * 服务器消息都在 Netty 线程上到达，这里转到界面线程。
 */
public class KSMicroCtrl implements ResourceInterface {

	/**
	 * Created eagerly, so the local service below is fetched when the class loads.
	 */
	private static final KSMicroCtrl instance = new KSMicroCtrl();

	/** 本地缓存（我是谁、同事的资料），最近联系人列表直接读 */
	public final LocalMemoryService localMemoryService = LocalSourceCtrl.getInstance().getLocalMemoryService();

	/** 微信用户的资料：wxId -> 资料（nickname、remark、sex、city 等） */
	private final Map<String, Map<String, String>> users = new ConcurrentHashMap<String, Map<String, String>>();

	/** 已发出强制转接、还没收到 7/414 */
	private volatile boolean forcedTransfer;

	/**
	 * The reusable pop-up tip; it is recreated only after it has been disposed. It is touched only
	 * on the SWT thread.
	 */
	private SystemTip tip;

	private static final String LIST_ACTION = "wx_queryLastLinks";
	/** 最近一次列表请求的序号 */
	private final AtomicLong listSeq = new AtomicLong();

	/** 发请求的线程 */
	private final ExecutorService worker = Executors.newSingleThreadExecutor(new ThreadFactory() {
		public Thread newThread(Runnable r) {
			Thread t = new Thread(r, "wx-request");
			t.setDaemon(true);
			return t;
		}
	});

	public static KSMicroCtrl getInstance() {
		return instance;
	}

	/** 我的客服 id：最近联系人默认只列我接待过的（和等待接待的） */
	public Integer getCusId() {
		PcCustomerInfo me = localMemoryService.getCustomerInfo();
		return me == null ? null : me.getCustomerId();
	}

	/**
	 * 向核心服务发请求，回调收到应答的 bean（code 8）或异常。请求在一个线程上依次发出。
	 * 最近联系人（wx_queryLastLinks）只认最后一次请求：之后又有列表请求时，还没发的不再发，
	 * 已发的应答不再交给回调（在界面线程上判断），免得旧的列表盖掉新的状态。
	 */
	public void request(final String action, final Map<?, ?> params, final KsCommCommand cmd) {
		final boolean list = LIST_ACTION.equals(action);
		// Non-list actions carry 0 and skip every sequence check.
		final long seq = list ? listSeq.incrementAndGet() : 0;
		worker.execute(new Runnable() {
			public void run() {
				// Example: list requests 1 and 2 are queued back to back; when request 1 reaches
				// the worker the counter already reads 2, so request 1 is never sent.
				if (list && seq != listSeq.get()) return;
				final Object answer = MainCtrl.requestResult(action, params);
				// Non-list answers reach the callback directly on the worker thread, so such a
				// callback has to post to the SWT thread before it touches widgets.
				if (!list) {
					cmd.execute(answer);
					return;
				}
				// A list answer is checked again on the SWT thread: if request 2 was issued while
				// the answer to request 1 was in transit, that answer is dropped here.
				Display.getDefault().asyncExec(new Runnable() {
					public void run() {
						if (seq == listSeq.get()) cmd.execute(answer);
					}
				});
			}
		});
	}

	/**
	 * 一次对话的记录：回调先收到 recId 这次对话的记录（List&lt;WxDialogRecordForm&gt;），
	 * 再收到它的 WxDialogInfoHisForm（preRecid 为同一用户的上一次对话，没有为 null）。
	 */
	public void queryPreDialog(Long recId, final KsCommCommand cmd) {
		// Both requests share one params map holding recId. The second request is queued from
		// inside the first callback, which runs on the worker thread, so it always follows the
		// records answer. If the first answer is a Throwable, cmd receives only that and no dialog
		// info is requested.
		final Map<String, Object> params = new HashMap<String, Object>();
		params.put("recId", recId);
		request("wx_dialogRecords", params, new KsCommCommand() {
			public void execute(Object result) {
				cmd.execute(result);
				if (!(result instanceof Throwable)) request("wx_dialogInfo", params, cmd);
			}
		});
	}

	// ---------------------------------------------------------------- 微信用户的资料

	/** 显示用的名称：有备注名用备注名，否则昵称；资料还没取过为 null */
	public String getUserName(String wxId) {
		Map<String, String> user = wxId == null ? null : users.get(wxId);
		if (user == null) return null;
		// Example: an empty remark and the nickname Tom give Tom; the remark Boss gives Boss.
		String remark = user.get("remark");
		return KSUtil.isNotEmpty(remark) ? remark : user.get("nickname");
	}

	/** 取微信用户的资料（wx_userInfo），存下后交给回调 */
	public void loadUser(final String wxId, final KsCommCommand cmd) {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("wxId", wxId);
		request("wx_userInfo", params, new KsCommCommand() {
			@SuppressWarnings("unchecked")
			public void execute(Object result) {
				// Only a Map answer is cached; an exception or any other answer still reaches cmd
				// but leaves the cache unchanged.
				if (result instanceof Map) users.put(wxId, (Map<String, String>) result);
				cmd.execute(result);
			}
		});
	}

	// ---------------------------------------------------------------- 请求

	/** 给微信用户发消息（7/402），session 为当前的 WxVisitorDialogForm；发出后清空输入框 */
	public void sendMessage(Object session, String text) {
		// Returns without sending for a missing or non-WeChat session and for blank text, so input
		// made only of whitespace is never sent.
		if (!(session instanceof WxVisitorDialogForm) || text == null || text.trim().length() == 0) return;
		WxVisitorDialogForm form = (WxVisitorDialogForm) session;
		MessageBean sent = SocketCtrl.getInstance().send(7, 402, form.getWxId(), text);
		// This runs outside ui(), so the shell may already be gone; in that case the input is not
		// cleared and no failure is noted.
		MainShell shell = shell();
		if (shell == null) return;
		// A null from send counts as not sent: the typed text is kept and a system line explains
		// why.
		if (sent != null) {
			shell.getMicroMessage().setInputText("");
		} else {
			shell.getMicroMessage().appendRecord(systemRecord(form, "消息没有发出：与服务器的连接已断开"));
		}
	}

	/** 接入等待中的微信用户 */
	public void take(WxVisitorDialogForm form) {
		SocketCtrl.getInstance().send(7, 420, form.getWxId(), null);
	}

	/** 结束与微信用户的对话 */
	public void end(WxVisitorDialogForm form) {
		SocketCtrl.getInstance().send(7, 421, form.getWxId(), null);
	}

	/** 把我的微信用户转给同事 csId；forced 为强制转接（不用对方接受），等 7/414 时不再发第二个 */
	public void transfer(WxVisitorDialogForm form, Integer csId, boolean forced) {
		if (forced) {
			// While a forced transfer is pending, further forced requests are dropped; if the send
			// fails, the flag is cleared at once so a new attempt can go out.
			if (forcedTransfer) return;
			setForcedTransfer(true);
			if (SocketCtrl.getInstance().send(7, 424, form.getWxId(), csId) == null) setForcedTransfer(false);
		} else {
			SocketCtrl.getInstance().send(7, 422, form.getWxId(), csId);
		}
	}

	/** 接受同事转给我的微信用户 */
	public void acceptTransfer(WxVisitorDialogForm form) {
		SocketCtrl.getInstance().send(7, 423, form.getWxId(), null);
	}

	public boolean isForcedTransfer() {
		return forcedTransfer;
	}

	public void setForcedTransfer(boolean forcedTransfer) {
		this.forcedTransfer = forcedTransfer;
	}

	// ---------------------------------------------------------------- 服务器消息

	/** 7/400 微信用户的资料变了：重取名称，刷新这一行；打开着的对话和资料也刷新 */
	public void onVisitorInfo(Object info) {
		if (!(info instanceof WxVisitorDialogForm)) return;
		final WxVisitorDialogForm form = (WxVisitorDialogForm) info;
		// Dropping the cached profile makes getUserName return null until loadUser fetches it
		// again.
		users.remove(form.getWxId());
		ui(new Runnable() {
			public void run() {
				MainShell shell = shell();
				shell.getMicroLastPanel().refreshContact(form);
				// The open dialog and the profile panel are redrawn only when this user is the one
				// on screen.
				if (isCurrent(form.getWxId())) {
					shell.getMicroMessage().showDialog(form, false, "onVisitorInfo");
					KSMicroDatum datum = shell.getShortcut().getMicroDatum();
					if (datum != null) datum.showVisitor(form.getWxId(), form.getLastRecId());
				}
			}
		});
	}

	/** 7/401 用户的消息（csType "1"）、7/410 系统消息（csType "3"） */
	public void onMessage(MessageBean bean) {
		final String wxId = KSUtil.getString(bean.getSenderId());
		// csType picks the record type: 1 for the user, 3 for system, the same codes as toRecord's
		// recType.
		final WxDialogRecordForm record = toRecord(bean, KSUtil.getInt(bean.getCsType()));
		ui(new Runnable() {
			public void run() {
				// A message for the open dialog is appended to it; for any other user, only the
				// contact list's last record for that recId is refreshed.
				if (isCurrent(wxId)) {
					shell().getMicroMessage().appendRecord(record);
				} else {
					shell().getMicroLastPanel().refreshLastRec(record.getRecId());
				}
			}
		});
	}

	/** 4/402、4/412 我的消息已发出：是当前对话的就显示 */
	public void onMessageSent(MessageBean bean) {
		final String wxId = KSUtil.getString(bean.getReceiverIds());
		// Sent messages always count as customer records, type 2. Here receiverIds is read as the
		// wxId; toRecord takes recId from the same field only when it is a Long, so a String id
		// leaves recId null.
		final WxDialogRecordForm record = toRecord(bean, 2);
		ui(new Runnable() {
			public void run() {
				if (isCurrent(wxId)) shell().getMicroMessage().appendRecord(record);
			}
		});
	}

	/** 7/403 等待接待、7/405 已接入、7/406 转给我：刷新列表和打开着的对话 */
	public void onVisitorStatus(MessageBean bean) {
		final WxVisitorDialogForm form = form(bean);
		if (form == null) return;
		final int msgType = bean.getMsgType();
		ui(new Runnable() {
			public void run() {
				// 405 is the taken status, so any pending transfer prompt for this user is removed
				// before the refresh.
				if (msgType == 405) KSMicroInsertTransfer.remove(form.getWxId());
				refresh(form);
			}
		});
	}

	/** 7/409 对话已结束 */
	public void onChatEnded(MessageBean bean) {
		refreshWithNotice(bean, "对话已结束");
	}

	/** 7/413 转接没有被接受，已超时：对话仍由原来的客服接待 */
	public void onTransferTimeout(MessageBean bean) {
		refreshWithNotice(bean, "转接超时，对方没有接受");
	}

	/** 去掉转接提醒、刷新该对话，正在显示它时在对话中记一条系统消息 text */
	private void refreshWithNotice(MessageBean bean, final String text) {
		final WxVisitorDialogForm form = form(bean);
		if (form == null) return;
		ui(new Runnable() {
			public void run() {
				KSMicroInsertTransfer.remove(form.getWxId());
				refresh(form);
				if (isCurrent(form.getWxId())) shell().getMicroMessage().appendRecord(systemRecord(form, text));
			}
		});
	}

	/** 7/414 微信用户被强制转接（SocketCtrl.handleEvent("m_isf")）：转给我的要提醒 */
	public void onForcedTransfer(MessageBean bean) {
		final WxVisitorDialogForm form = form(bean);
		if (form == null) return;
		// The me-check runs on the network thread. The reminder below posts its own ui task after
		// the refresh task posted here, so the two run in that order.
		final boolean toMe = SocketCtrl.getInstance().isMe(form.getCurCusId());
		ui(new Runnable() {
			public void run() {
				KSMicroInsertTransfer.remove(form.getWxId());
				refresh(form);
				if (isCurrent(form.getWxId())) {
					String name = localMemoryService.getCustomerName(form.getCurCusId());
					// Other customers are named from the local cache by curCusId.
					shell().getMicroMessage().appendRecord(systemRecord(form, "已强制转接给" + (toMe ? "我" : name)));
				}
			}
		});
		if (toMe) remind(2);
	}

	/**
	 * 提醒：4 有微信用户等待接待，2 有微信用户转给我。显示提示，按提醒设置（b_e 与 b_nv / b_nt）闪动主窗口。
	 */
	public void remind(final int status) {
		ui(new Runnable() {
			public void run() {
				showTip(status == 2 ? "有微信用户转接给您" : "有微信用户等待接待");
				// The window flashes only when b_e and the setting for this kind are both on: b_nt
				// for a transfer (2), b_nv for any other status.
				if (myDao.getBooleanConfigValue("b_e") && myDao.getBooleanConfigValue(status == 2 ? "b_nt" : "b_nv")) {
					MainCtrl.getInstance().flashWindow();
				}
			}
		});
	}

	// ---------------------------------------------------------------- 内部

	/** 重新列出最近联系人；对话打开着的话更新它的状态（界面线程） */
	private void refresh(WxVisitorDialogForm form) {
		MainShell shell = shell();
		// The contact list always reloads through its own query; the open dialog also receives the
		// new form when it belongs to this user.
		shell.getMicroLastPanel().initData();
		if (isCurrent(form.getWxId())) shell.getMicroMessage().showDialog(form, false, "status");
	}

	/** 微信对话里打开的是不是这个用户（界面线程） */
	private boolean isCurrent(String wxId) {
		// Only a WxVisitorDialogForm session with the same wxId matches; a null wxId never
		// matches.
		Object session = shell().getMicroMessage().getCurrentSession();
		return wxId != null && session instanceof WxVisitorDialogForm && wxId.equals(((WxVisitorDialogForm) session).getWxId());
	}

	private void showTip(String text) {
		MainShell shell = shell();
		if (tip == null || tip.isDisposed()) {
			tip = new SystemTip(shell, SWT.NONE);
			tip.setAutoHide(true);
		}
		tip.setMessage(text);
		// Places the tip 10 pixels in from the bottom-right corner of the monitor's client area:
		// an area at 0,0 of 1920x1040 and a 300x100 tip give the location 1610,930.
		Rectangle area = shell.getMonitor().getClientArea();
		Point size = tip.getSize();
		tip.setLocation(area.x + area.width - size.x - 10, area.y + area.height - size.y - 10);
		tip.setVisible(true);
	}

	private static WxVisitorDialogForm form(MessageBean bean) {
		// Status messages carry the user's form as content; any other content makes the handlers
		// ignore the message.
		Object content = bean.getMsgContent();
		return content instanceof WxVisitorDialogForm ? (WxVisitorDialogForm) content : null;
	}

	/** 消息转为对话记录（recType 1 用户、2 客服、3 系统） */
	private static WxDialogRecordForm toRecord(MessageBean bean, int recType) {
		WxDialogRecordForm record = new WxDialogRecordForm();
		// recId is taken only when receiverIds is a Long; any other type leaves it null.
		record.setRecId(bean.getReceiverIds() instanceof Long ? (Long) bean.getReceiverIds() : null);
		record.setRecType(recType);
		record.setSender(bean.getSenderName());
		// A missing send time falls back to the local clock.
		record.setSendTime(bean.getSendTime() != null ? bean.getSendTime() : new Date());
		record.setContent(KSUtil.getString(bean.getMsgContent()));
		return record;
	}

	private static WxDialogRecordForm systemRecord(WxVisitorDialogForm form, String text) {
		WxDialogRecordForm record = new WxDialogRecordForm();
		// System lines attach to the user's last dialog and carry an empty sender.
		record.setRecId(form.getLastRecId());
		record.setRecType(3);
		record.setSender("");
		record.setSendTime(new Date());
		record.setContent(text);
		return record;
	}

	private static MainShell shell() {
		MainShell shell = MainCtrl.getInstance().getMainShell();
		// A disposed shell is treated the same as no shell, so callers only need to check for
		// null.
		return shell == null || shell.isDisposed() ? null : shell;
	}

	/** 在界面线程运行；主窗口还没打开（或已关闭）时不做 */
	private static void ui(final Runnable r) {
		Display.getDefault().asyncExec(new Runnable() {
			public void run() {
				// Exceptions are caught and printed, so a failing handler does not propagate into
				// the SWT event loop.
				try {
					// The shell is checked again on the SWT thread when the task runs, since the
					// window may close between posting and running.
					if (shell() != null) r.run();
				} catch (Exception e) {
					PrintInfoUtil.print("微信消息处理出错", e);
				}
			}
		});
	}
}
