/*
 * Singleton controller that runs startup, HTTP and socket login, the main window and tray, status
 * display, logout and exit, and hands out the sub-controllers. main reads the settings, calls
 * login on the UI thread, and pumps SWT events until exit sets exited or the display is disposed.
 * login performs the two-step HTTP login and starts the socket client. onLoginSuccess opens the
 * main window and tray the first time, and onLoginFailed may retry the HTTP login once after a
 * reconnect. Calls from other threads post their UI work through Display.getDefault().asyncExec,
 * and server calls go through request and requestResult, where code 8 means success.
 */
package cn.jalsavel.main;

import cn.jalsavel.comm.KsMessage;
import cn.jalsavel.comm.MD5;
import cn.jalsavel.cs.controller.CardCtrl;
import cn.jalsavel.cs.controller.HistoryCtrl;
import cn.jalsavel.cs.controller.LeaveWordCtrl;
import cn.jalsavel.cs.controller.LocalSourceCtrl;
import cn.jalsavel.cs.controller.MicroDialogCtrl;
import cn.jalsavel.cs.controller.OnlineCsInviteCtrl;
import cn.jalsavel.cs.controller.SocketCtrl;
import cn.jalsavel.cs.controller.VisitorCtrl;
import cn.jalsavel.cs.controller.VisitorInfoCtrl;
import cn.jalsavel.cs.controller.setup.SetupCtrl;
import cn.jalsavel.cs.util.FileUtil;
import cn.jalsavel.cs.util.Httptools;
import cn.jalsavel.cs.util.PrintInfoUtil;
import cn.jalsavel.cs.util.SWTUtil;
import cn.jalsavel.cs.util.SystemProcess;
import cn.jalsavel.cs.view.KSMachineCode;
import cn.jalsavel.frame.ResourceInterface;
import cn.jalsavel.frame.contents.KsCommCommand;
import cn.jalsavel.frame.contents.KsCommCommandImpl;
import cn.jalsavel.frame.exception.ServerException;
import cn.jalsavel.frame.widgets.KSPromptDialog;
import cn.jalsavel.main.dialoglist.DialogListCtrl;
import cn.jalsavel.main.history.ColleagueRecordDialog;
import cn.jalsavel.main.message.MessageCtrl;
import cn.jalsavel.main.shortcut.ShortcutCtrl;
import cn.jalsavel.main.status.SystemTrayMenu;
import cn.jalsavel.service.local.LocalMemoryService;
import cn.jalsavel.socket.client.MainClient;
import cn.jalsavel.socket.common.MessageBean;
import cn.jalsavel.web.form.generalmanage.GmCsErrorIpSourceForm;
import cn.jalsavel.web.form.onlinecs.OnlineCsVersionForm;
import cn.jalsavel.web.form.onlinecs.TdVisitorInfoForm;
import cn.jalsavel.web.form.share.CsLoginNewForm1;
import cn.jalsavel.web.form.share.CsLoginNewForm2;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.beanutils.BeanMap;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Tray;
import org.eclipse.swt.widgets.TrayItem;

/**
 * 主控制器：启动、登录、主窗口与托盘，以及程序各部分的入口。
 * <p>
 * 启动：读设置文件（系统属性 ks.settings，默认 FileUtil.getFilePath() + "client.properties"；键 core、
 * user、password），经核心服务 HTTP 登录（cs_login1、cs_login2），再连 socket 登录（4/6），成功后打开主窗口和托盘。
 */
public class MainCtrl implements ResourceInterface {

	/** 本客户端的版本号 */
	public static final String VERSION = "3.3.7.41";

	/**
	 * Created eagerly when the class loads; getInstance always returns this one object.
	 */
	private static final MainCtrl instance = new MainCtrl();

	private final VisitorInfoCtrl visitorInfoCtrl = new VisitorInfoCtrl();
	private final VisitorCtrl visitorCtrl = new VisitorCtrl();
	private final MessageCtrl messageCtrl = new MessageCtrl();
	private final MicroDialogCtrl microDialogCtrl = new MicroDialogCtrl();
	private final OnlineCsInviteCtrl onlineCsInviteCtrl = new OnlineCsInviteCtrl();
	private final SetupCtrl setupCtrl = new SetupCtrl();
	private final CardCtrl cardCtrl = new CardCtrl();
	private final HistoryCtrl historyCtrl = new HistoryCtrl();
	private final LeaveWordCtrl leaveWordCtrl = new LeaveWordCtrl();

	private MainShell mainShell;
	private SystemTrayMenu trayMenu;
	private TrayItem trayItem;
	/**
	 * Both flags are volatile because they are written and read on different threads; for example,
	 * onForcedOffline may clear loggedIn off the UI thread while isConnected reads it.
	 */
	private volatile boolean loggedIn;
	private volatile boolean exited;
	/** 登录用的核心服务地址、账号、密码 */
	private String[] loginSettings;
	/**
	 * When set, the next socket login rejection triggers one HTTP re-login that restores this
	 * status. onLoginSuccess and onLoginFailed both clear it.
	 */
	private volatile Integer reloginStatus;

	public static MainCtrl getInstance() {
		return instance;
	}

	public static void main(String[] args) throws IOException {
		// Display.getDefault() creates the display on this thread, which makes it the UI thread
		// that login and the event loop rely on.
		Display display = Display.getDefault();
		Properties settings = readSettings();
		MainCtrl ctrl = getInstance();
		// When login returns false, the event loop is skipped and the program exits at once.
		if (ctrl.login(settings.getProperty("core"), settings.getProperty("user"), settings.getProperty("password"))) {
			while (!ctrl.exited && !display.isDisposed()) {
				if (!display.readAndDispatch()) display.sleep();
			}
		}
		display.dispose();
		// Ends the process even if other non-daemon threads, such as request threads, are still
		// running.
		System.exit(0);
	}

	/** 设置文件：系统属性 ks.settings，默认为数据目录下的 client.properties */
	static Properties readSettings() throws IOException {
		// The ks.settings system property overrides the default path. The default is built by
		// plain concatenation, so getFilePath() must end with a separator.
		String path = System.getProperty("ks.settings", FileUtil.getFilePath() + "client.properties");
		Properties p = new Properties();
		// A missing file throws FileNotFoundException, which propagates out of main.
		try (InputStream in = new FileInputStream(path)) {
			p.load(in);
		}
		return p;
	}

	// ---------------------------------------------------------------- 登录

	/**
	 * HTTP 登录并连接 socket；socket 登录的结果（4/6）到达后打开主窗口。在界面线程调用。
	 * @return 是否已发出 socket 登录
	 */
	public boolean login(String coreHost, String user, String password) {
		// A temporary shell is the parent of the prompt dialogs during login; the finally block
		// disposes it on every path.
		Shell shell = new Shell(Display.getDefault());
		try {
			// All three hosts point at the core address until httpLogin replaces them with the
			// hosts from the cs_login1 reply.
			Httptools.setHosts(coreHost, coreHost, coreHost);
			KsMessage msg = httpLogin(user, password);
			// Code 9002 opens the machine-code dialog and abandons the login.
			if (msg.getCode() == 9002) {
				new KSMachineCode(shell).open();
				return false;
			}
			// Any code other than 8 shows the reply bean as text and abandons the login.
			if (msg.getCode() != 8) {
				KSPromptDialog.openError(shell, String.valueOf(msg.getBean()));
				return false;
			}
			// Kept so onLoginFailed can repeat the HTTP login with the same account.
			loginSettings = new String[] {coreHost, user, password};
			CsLoginNewForm1 form1 = (CsLoginNewForm1) msg.getBean();
			myDao.setUser(form1.getCustomerInfo().getCompId(), form1.getCustomerInfo().getCustomerId());

			MainClient client = MainClient.getInstance();
			MainClient.setCsForm(form1.getCsForm());
			client.setServerAddress(form1.getSocketMainIp(), form1.getSocketSpareIp(), form1.getSocketPort());
			client.start();
			// Sends socket login with status 1 (online). true only means it was sent; success
			// arrives later through onLoginSuccess.
			SocketCtrl.getInstance().login(1);
			return true;
		} catch (Exception e) {
			PrintInfoUtil.print("登录失败", e);
			KSPromptDialog.openError(shell, "登录失败：" + e.getMessage());
			return false;
		} finally {
			shell.dispose();
		}
	}

	/** socket 登录成功（4/6）：第一次时打开主窗口和托盘，重连后只更新状态 */
	public void onLoginSuccess(final Integer status) {
		// Cleared so a later rejection does not trigger a re-login.
		reloginStatus = null;
		Display.getDefault().asyncExec(new Runnable() {
			public void run() {
				// Opens the main window only the first time, or after it has been disposed; a
				// reconnect only updates the status.
				if (mainShell == null || mainShell.isDisposed()) {
					openMainShell();
				}
				loggedIn = true;
				onMyStatusChanged(status);
			}
		});
	}

	/**
	 * HTTP 登录（cs_login1、cs_login2），成功时缓存两个登录表单、设置主机和令牌。
	 * @return cs_login1 的应答
	 */
	private KsMessage httpLogin(String user, String password) throws IOException {
		// Sends the credentials together with the MD5 hash of the CPU id and MAC string as the
		// machine code.
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("userName", user);
		params.put("password", password);
		params.put("machineCode", MD5.MD5Encode(SystemProcess.getCpuidAndMacs()));
		KsMessage msg = (KsMessage) Httptools.requestCore("cs_login1", params);
		// A cs_login1 failure is returned for the caller to inspect, while a cs_login2 failure
		// below is thrown.
		if (msg.getCode() != 8) return msg;
		CsLoginNewForm1 form1 = (CsLoginNewForm1) msg.getBean();
		LocalMemoryService memory = LocalSourceCtrl.getInstance().getLocalMemoryService();
		memory.cacheLoginForm1(form1);
		// The new hosts and token must be in place first, because cs_login2 is sent to the
		// returned core host with this token and no parameters.
		Httptools.setHosts(form1.getCoreHost(), form1.getBsHost(), form1.getFileHost());
		Httptools.setUserToken(form1.getUserToken());
		KsMessage msg2 = (KsMessage) Httptools.requestCore("cs_login2", new HashMap<String, Object>());
		if (msg2.getCode() != 8) throw new ServerException(msg2.getCode());
		memory.cacheLoginForm2((CsLoginNewForm2) msg2.getBean());
		return msg;
	}

	/**
	 * socket 登录被拒（4/6）。重连后服务器已不认得原来的令牌时（例如服务器重启过），用同样的账号重新
	 * HTTP 登录一次再登录 socket；否则提示原因。
	 */
	public void onLoginFailed(final String reason) {
		// The status is read once and cleared before the thread starts, so each setReloginStatus
		// allows at most one re-login. The re-login also needs an existing main window and stored
		// credentials.
		final Integer status = reloginStatus;
		if (mainShell != null && loginSettings != null && status != null) {
			reloginStatus = null;
			// Runs on its own thread because httpLogin makes blocking HTTP calls. Code 8 sends the
			// socket login again with the saved status; any other code or an exception falls
			// through to showLoginFailed.
			new Thread(new Runnable() {
				public void run() {
					try {
						if (httpLogin(loginSettings[1], loginSettings[2]).getCode() == 8) {
							SocketCtrl.getInstance().login(status);
							return;
						}
					} catch (Exception e) {
						PrintInfoUtil.print("重新登录失败", e);
					}
					showLoginFailed(reason);
				}
			}, "relogin").start();
			return;
		}
		showLoginFailed(reason);
	}

	/** 重连后要恢复的状态：重连后的 socket 登录被拒时，重新 HTTP 登录一次 */
	public void setReloginStatus(Integer status) {
		reloginStatus = status;
	}

	private void showLoginFailed(final String reason) {
		Display.getDefault().asyncExec(new Runnable() {
			public void run() {
				// Runs on the UI thread with mainShell as parent, which is still null if the
				// window was never opened.
				KSPromptDialog.openError(mainShell, "登录失败：" + reason);
			}
		});
	}

	/**
	 * Runs on the UI thread, from onLoginSuccess's asyncExec.
	 */
	private void openMainShell() {
		Display display = Display.getDefault();
		mainShell = new MainShell(display);
		trayMenu = new SystemTrayMenu(mainShell);
		trayMenu.hideUnauthorizedItems();
		trayMenu.refreshAutoAnswerMenu();
		Tray tray = display.getSystemTray();
		// getSystemTray() returns null where the platform has no tray. trayItem then stays null,
		// and the status updates skip it.
		if (tray != null) {
			trayItem = new TrayItem(tray, SWT.NONE);
			trayItem.setImage(swtResources.getImage(R.status_dlOnline));
			// MenuDetect (the context-menu gesture) shows the tray menu, and Selection brings the
			// main window back.
			trayItem.addListener(SWT.MenuDetect, new Listener() {
				public void handleEvent(Event event) {
					trayMenu.setMenuVisible(true);
				}
			});
			trayItem.addListener(SWT.Selection, new Listener() {
				public void handleEvent(Event event) {
					mainShell.setShellVisible(true);
				}
			});
		}
		mainShell.open();
		// Syncs the dialog list once the window is open.
		SocketCtrl.getInstance().syncDialogList();
	}

	// ---------------------------------------------------------------- 状态与连接

	/** 我的状态变了（1 在线 2 忙碌 3 离开 4 离线）：主窗口和托盘显示它 */
	public void onMyStatusChanged(final int status) {
		Display.getDefault().asyncExec(new Runnable() {
			public void run() {
				if (mainShell != null && !mainShell.isDisposed()) {
					mainShell.showStatus(status);
					// Updates this agent's own entry in the dialog list.
					DialogListCtrl.getInstance().updateServicerStatus(LocalSourceCtrl.getInstance().getLocalMemoryService().getCustomerInfo().getCustomerId(), status);
				}
				if (trayItem != null && !trayItem.isDisposed()) {
					// Maps 1, 2 and 3 to the online, busy and away icons; every other value, for
					// example 4, gets the offline icon.
					String key = status == 1 ? R.status_dlOnline : status == 2 ? R.status_dlBusy : status == 3 ? R.status_dlLeave : R.status_dlOffline;
					trayItem.setImage(swtResources.getImage(key));
					trayItem.setToolTipText(frameUtil.getStatusTypeText(status));
				}
			}
		});
	}

	/** 连接状态的提示（断开、重连中） */
	public void onConnectionState(final String text) {
		Display.getDefault().asyncExec(new Runnable() {
			public void run() {
				if (mainShell != null && !mainShell.isDisposed()) {
					mainShell.showConnectionState(text);
				}
			}
		});
	}

	/** 被服务器强制下线（在别处登录、用户名已改）：提示后不再重连 */
	public void onForcedOffline(final String text) {
		// Cleared at once, so isConnected returns false before the prompt appears.
		loggedIn = false;
		Display.getDefault().asyncExec(new Runnable() {
			public void run() {
				KSPromptDialog.openError(mainShell, text);
			}
		});
	}

	public boolean isConnected() {
		// Requires both the login flag and client connect state 2.
		return loggedIn && MainClient.getInstance().getConnectState() == 2;
	}

	/** 注销：告诉服务器后断开连接，主窗口留着，显示离线 */
	public void logout() {
		if (loggedIn) {
			// Notifies the server only while still logged in.
			SocketCtrl.getInstance().send(4, 4, null, null);
		}
		loggedIn = false;
		MainClient client = MainClient.getInstance();
		// Shuts the client down only when it has a handler.
		if (client.getClientHandler() != null) {
			client.getClientHandler().setFlag(true);
			client.setConnectState(0);
			client.shutdown();
		}
		// Shows status 4, offline.
		SocketCtrl.getInstance().onMyStatusChanged(4);
	}

	/** 退出程序 */
	public void exit() {
		// Logs out first, then disposes the tray and window; setting exited ends the loop in main.
		logout();
		if (trayItem != null) trayItem.dispose();
		if (mainShell != null) mainShell.dispose();
		exited = true;
	}

	// ---------------------------------------------------------------- 窗口与各部分

	public MainShell getMainShell() {
		return mainShell;
	}

	/**
	 * Returns the same main window as getMainShell, as do getFrameCtrl and getCurrentPanel.
	 */
	public MainShell getMainView() {
		return mainShell;
	}

	public MainShell getFrameCtrl() {
		return mainShell;
	}

	public MainShell getCurrentPanel() {
		return mainShell;
	}

	public SystemTrayMenu getTrayMenu() {
		return trayMenu;
	}

	public MessageCtrl getMessageCtrl() {
		return messageCtrl;
	}

	public VisitorCtrl getVisitorCtrl() {
		return visitorCtrl;
	}

	public VisitorInfoCtrl getVisitorInfoCtrl() {
		return visitorInfoCtrl;
	}

	public ShortcutCtrl getShortcutCtrl() {
		// null until the main window exists.
		return mainShell == null ? null : mainShell.getShortcut().getShortcutCtrl();
	}

	public MicroDialogCtrl getMicroDialogCtrl() {
		return microDialogCtrl;
	}

	public OnlineCsInviteCtrl getOnlineCsInviteCtrl() {
		return onlineCsInviteCtrl;
	}

	public SetupCtrl getSetupCtrl() {
		return setupCtrl;
	}

	public CardCtrl getCardCtrl() {
		return cardCtrl;
	}

	public HistoryCtrl getHistoryCtrl() {
		return historyCtrl;
	}

	public LeaveWordCtrl getLeaveWordCtrl() {
		return leaveWordCtrl;
	}

	/** 同事对话记录窗口；csId 为 null 时查全部同事 */
	public void openColleagueRecord(Integer csId) {
		new ColleagueRecordDialog(mainShell, csId).open();
	}

	/** 对话记录的“更多”：打开与该同事的记录窗口 */
	public void showMoreRecords(Integer csId) {
		openColleagueRecord(csId);
	}

	/** 我的访客开始对话：把主窗口带到前面 */
	public void showVisitor(Long recId) {
		// Acts only when the window exists, is not disposed and is hidden.
		if (mainShell != null && !mainShell.isDisposed() && !mainShell.isVisible()) {
			mainShell.setShellVisible(true);
		}
	}

	/** 新对话的访客：还没有打开的访客或同事时显示其对话（列表选中对话区显示的访客） */
	public void setActiveRecId(long recId) {
		TdVisitorInfoForm form = DialogListCtrl.getInstance().getVisitorForm(recId);
		// Selects the visitor only when the recId is known to the dialog list and no visitor or
		// colleague is currently open.
		if (form != null && messageCtrl.getCurrentVisitor() == null && messageCtrl.getCurrentColleague() == null) {
			visitorCtrl.selectVisitor(form.getVisitorId(), recId);
		}
	}

	/** 意见反馈页面 */
	public void openFeedback(Shell shell) {
		SWTUtil.programLaunchByIE(Httptools.getString("feedback"));
	}

	/** 同事闪屏：主窗口来回抖动几下（最大化时不抖，移动会让它不再最大化） */
	public void flashWindow() {
		Display.getDefault().asyncExec(new Runnable() {
			public void run() {
				if (mainShell == null || mainShell.isDisposed()) return;
				mainShell.setShellVisible(true);
				mainShell.forceActive();
				// A maximized window is not shaken, because moving it would end the maximized
				// state.
				if (mainShell.getMaximized()) return;
				final Point at = mainShell.getLocation();
				// Schedules nine moves at 0, 50, ... 400 ms. Even steps shift +8 px and odd steps
				// −8 px from the saved position, not cumulatively, and step 8 uses 0, which
				// returns the window to where it started.
				for (int i = 0; i <= 8; i++) {
					final int dx = i == 8 ? 0 : (i % 2 == 0 ? 8 : -8);
					Display.getDefault().timerExec(i * 50, new Runnable() {
						public void run() {
							if (!mainShell.isDisposed()) mainShell.setLocation(at.x + dx, at.y);
						}
					});
				}
			}
		});
	}

	/** 服务器要错误日志（8/104）：上传日志文件 */
	public void sendErrorLog(MessageBean bean) {
		String content = "";
		File log = new File(FileUtil.getFilePath() + "log/error.log");
		try {
			// A missing file or a read error sends empty content; the file is decoded as UTF-8.
			if (log.exists()) content = new String(Files.readAllBytes(log.toPath()), "UTF-8");
		} catch (IOException e) {
			PrintInfoUtil.print(e);
		}
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("content", content);
		request("cs_errorlog", params, new KsCommCommand() {
			public void execute(Object result) {
				// Only failures are logged; success does nothing.
				if (result instanceof Throwable) PrintInfoUtil.print("上传错误日志失败", (Throwable) result);
			}
		});
	}

	/** 检查新版本：比较核心服务的版本号与本机的 */
	public void checkNewVersion(Shell shell) {
		// Prompts go to the given shell, or to the main window when it is null.
		final Shell owner = shell != null ? shell : mainShell;
		request("cs_version", new HashMap<String, Object>(), new KsCommCommandImpl(owner) {
			@Override
			public void onSuccess(Object result) {
				OnlineCsVersionForm form = (OnlineCsVersionForm) result;
				// Reports a new version only when the server's version compares greater than
				// VERSION; a null form or version reports up to date.
				if (form != null && form.getVersion() != null && compareVersion(form.getVersion(), VERSION) > 0) {
					KSPromptDialog.openSuccess(owner, "有新版本 " + form.getVersion() + "，下载地址：" + form.getUrl());
				} else {
					KSPromptDialog.openSuccess(owner, "已是最新版本（" + VERSION + "）");
				}
			}
		});
	}

	/** 按点分的数字比较两个版本号 */
	static int compareVersion(String a, String b) {
		String[] x = a.split("\\."), y = b.split("\\.");
		for (int i = 0; i < Math.max(x.length, y.length); i++) {
			int p = i < x.length ? Integer.parseInt(x[i].trim()) : 0;
			int q = i < y.length ? Integer.parseInt(y[i].trim()) : 0;
			if (p != q) return p < q ? -1 : 1;
		}
		return 0;
	}

	/**
	 * 提交 IP 所在地纠错，成功后关闭纠错窗口。
	 */
	public void updateIpForm(final Shell shell, GmCsErrorIpSourceForm ipForm) {
		// BeanMap turns the form's bean properties into the request parameters.
		request("gm_errorip_add", new BeanMap(ipForm), new KsCommCommandImpl(shell) {
			@Override
			public void onSuccess(Object result) {
				// Closes the correction window only if it is still open.
				if (!shell.isDisposed()) shell.close();
			}
		});
	}

	/**
	 * 在后台线程向核心服务器发请求，回调收到应答的 bean，或出错时的异常。
	 */
	public static void request(final String action, final Map<?, ?> params, final KsCommCommand command) {
		// Starts one thread per request, named after the action. command.execute runs on that
		// worker thread, not on the UI thread.
		new Thread(new Runnable() {
			public void run() {
				command.execute(requestResult(action, params));
			}
		}, action).start();
	}

	/**
	 * 在当前线程向核心服务器发请求：应答的 bean（code 8），否则 ServerException 或出错时的异常。
	 */
	public static Object requestResult(String action, Map<?, ?> params) {
		try {
			KsMessage msg = (KsMessage) Httptools.requestCore(action, params);
			// Never throws: it returns the bean on code 8, otherwise a ServerException carrying
			// the code, or the caught exception. Callers tell these apart with instanceof, as
			// sendErrorLog does with Throwable.
			return msg.getCode() == 8 ? msg.getBean() : new ServerException(msg.getCode());
		} catch (Exception e) {
			return e;
		}
	}
}
