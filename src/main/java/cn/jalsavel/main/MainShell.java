/*
 * Builds the main window: a horizontal sash splits a left tab folder (visitor list and recent
 * WeChat contacts) from a center stack, and a three-column bar runs along the bottom. In the
 * center stack, the chat area pairs a message stack with the shortcut pane. Controllers reach the
 * child panels through the getters. They switch what is on top with showPanel and
 * showMessagePanel, which only change a StackLayout's topControl and re-layout. The nickname for
 * the title is read from local memory once, during construction.
 */
package cn.jalsavel.main;

import cn.jalsavel.cs.micro.KSMicroLastPanel;
import cn.jalsavel.cs.micro.KSMicroMessage;
import cn.jalsavel.frame.ResourceInterface;
import cn.jalsavel.frame.widgets.CSashForm;
import cn.jalsavel.frame.widgets.KSPromptDialog;
import cn.jalsavel.resource.FontResources;
import cn.jalsavel.resource.Messages;
import cn.jalsavel.web.form.individual.PcCustomerInfo;
import cn.jalsavel.cs.controller.LocalSourceCtrl;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.ShellAdapter;
import org.eclipse.swt.events.ShellEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;

/**
 * 主窗口：左边访客列表与微信最近联系人，中间对话区（访客或微信对话，右边快捷区），底部是我的状态。
 * 关闭窗口只是隐藏到托盘，从托盘退出。
 */
public class MainShell extends Shell implements ResourceInterface {

	/**
	 * Holds the chat area in a StackLayout; showPanel decides which child is on top.
	 */
	private final Composite center;
	private final StackLayout centerStack = new StackLayout();
	private final CSashForm chatArea;
	/**
	 * Parent of both conversation panels; messageStack puts one of them on top at a time.
	 */
	private final Composite messageArea;
	private final StackLayout messageStack = new StackLayout();
	private final KSDialogList dialogList;
	private final KSMicroLastPanel microLastPanel;
	private final KSMessage message;
	private final KSMicroMessage microMessage;
	private final KSShortcut shortcut;
	private final Label statusLabel;
	private final Label connectionLabel;

	public MainShell(Display display) {
		super(display, SWT.SHELL_TRIM);
		PcCustomerInfo me = LocalSourceCtrl.getInstance().getLocalMemoryService().getCustomerInfo();
		// With no customer info or no nickname the title is empty rather than the text "null".
		setText(me == null || me.getNickName() == null ? "" : me.getNickName());
		setSize(1100, 720);
		GridLayout layout = new GridLayout(1, false);
		// Zero margins let the sash and the bottom bar reach the edges of the shell.
		layout.marginWidth = layout.marginHeight = 0;
		setLayout(layout);

		SashForm sash = new SashForm(this, SWT.HORIZONTAL);
		sash.setLayoutData(new GridData(GridData.FILL_BOTH));

		TabFolder left = new TabFolder(sash, SWT.TOP);
		TabItem visitorTab = new TabItem(left, SWT.NONE);
		visitorTab.setText("访客");
		dialogList = new KSDialogList(left);
		visitorTab.setControl(dialogList);
		TabItem microTab = new TabItem(left, SWT.NONE);
		microTab.setText(Messages.visitor_sourcetype_weixin);
		microLastPanel = new KSMicroLastPanel(left, SWT.NONE);
		// The panel builds its widgets first and only then loads its data into them.
		microLastPanel.createControls();
		microLastPanel.initData();
		microTab.setControl(microLastPanel);

		center = new Composite(sash, SWT.NONE);
		center.setLayout(centerStack);
		chatArea = new CSashForm(center, SWT.HORIZONTAL);
		messageArea = new Composite(chatArea, SWT.NONE);
		messageArea.setLayout(messageStack);
		message = new KSMessage(messageArea);
		microMessage = new KSMicroMessage(messageArea);
		shortcut = new KSShortcut(chatArea);
		chatArea.setSizes(new int[] {-1, 300});
		// The visitor conversation starts on top, so getActiveMessageClass returns KSMessage.class
		// until showMessagePanel switches it.
		messageStack.topControl = message;
		centerStack.topControl = chatArea;
		// The left tabs get 25 parts of the sash width and the center gets 75.
		sash.setWeights(new int[] {25, 75});

		Composite bottom = new Composite(this, SWT.NONE);
		bottom.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		// Three columns: status label, connection label (which takes the spare width), then the
		// settings button.
		bottom.setLayout(new GridLayout(3, false));
		statusLabel = new Label(bottom, SWT.NONE);
		statusLabel.setFont(swtResources.getFont(FontResources.f9, SWT.NONE));
		connectionLabel = new Label(bottom, SWT.NONE);
		connectionLabel.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		connectionLabel.setForeground(swtResources.getColor(R.color_red));
		Button setup = new Button(bottom, SWT.PUSH);
		setup.setText("设置");
		setup.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				MainCtrl.getInstance().getSetupCtrl().openSetupShell(0);
			}
		});

		addShellListener(new ShellAdapter() {
			public void shellClosed(ShellEvent e) {
				// Cancelling the close keeps the shell and its panels undisposed, so the getters
				// and a later setShellVisible(true) still work.
				e.doit = false;
				setVisible(false);
			}
		});
		frameUtil.centerShell(this);
	}

	/**
	 * SWT rejects Shell subclasses by default; the empty override turns that check off.
	 */
	@Override
	protected void checkSubclass() {
	}

	/** 我的状态 */
	public void showStatus(int status) {
		statusLabel.setText(frameUtil.getStatusTypeText(status));
		statusLabel.setForeground(swtResources.getColor(frameUtil.getStatusColorKey(status)));
		// Status 4 is offline in the codes DialogListCtrl uses, so a connection message stays only
		// while offline and any other status clears it.
		if (status != 4) connectionLabel.setText("");
		// Re-layout because the new texts can change the label widths.
		statusLabel.getParent().layout();
	}

	/** 连接状态的提示 */
	public void showConnectionState(String text) {
		connectionLabel.setText(text);
		connectionLabel.getParent().layout();
	}

	/** 把某类面板放到最前面；CSashForm.class 为对话区 */
	public void showPanel(Class<?> panelClass) {
		// Only the chat area is handled; any other class leaves the center as it is.
		if (CSashForm.class.equals(panelClass)) {
			centerStack.topControl = chatArea;
			center.layout();
		}
	}

	/** 对话区显示访客对话（KSMessage.class）或微信对话（KSMicroMessage.class） */
	public void showMessagePanel(Class<?> messageClass) {
		// Any class other than KSMicroMessage.class, null included, selects the visitor
		// conversation.
		Control top = KSMicroMessage.class.equals(messageClass) ? microMessage : message;
		// Skips the layout when the requested panel is already on top.
		if (messageStack.topControl != top) {
			messageStack.topControl = top;
			messageArea.layout();
		}
	}

	public Class<?> getActiveMessageClass() {
		// Gives the exact runtime class of the visible panel, which callers compare with
		// KSMessage.class or KSMicroMessage.class.
		return messageStack.topControl == null ? null : messageStack.topControl.getClass();
	}

	public Class<?> getMessageClass() {
		// Same result as getActiveMessageClass.
		return getActiveMessageClass();
	}

	public KSMicroMessage getMicroMessage() {
		return microMessage;
	}

	public KSMessage getMessage() {
		return message;
	}

	public KSDialogList getDialogList() {
		return dialogList;
	}

	public KSMicroLastPanel getMicroLastPanel() {
		return microLastPanel;
	}

	public KSShortcut getShortcut() {
		return shortcut;
	}

	public void setShellVisible(boolean visible) {
		setVisible(visible);
		if (visible) {
			// Un-minimize and force activation so a shell that was hidden to the tray or minimized
			// comes back to the front.
			setMinimized(false);
			forceActive();
		}
	}

	/** 服务器发来的提示（4/5） */
	public void showMessage(String text) {
		// Opens the success-style prompt over this shell.
		KSPromptDialog.openSuccess(this, text);
	}

	public void openNewbieGuide() {
		NewbieGuide.open(this);
	}
}
