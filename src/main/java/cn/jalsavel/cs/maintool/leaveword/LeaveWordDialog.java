/*
 * Base class for edit dialogs built on KSPublicDialog. The subclass supplies the body through
 * crateLeave and the OK action through saveData. This class adds a zero-margin body panel and a
 * bottom bar holding an optional progress bar, optional restore-defaults and cancel buttons, and
 * the inherited ok button. showCancel and showDefaults must be set before the bar is built,
 * because createButtons reads them only then. setProgressBarVisible lets request callbacks toggle
 * the bar from any thread.
 */
package cn.jalsavel.cs.maintool.leaveword;

import cn.jalsavel.cs.ui.KSPublicDialog;
import cn.jalsavel.frame.widgets.NorthPanel;
import cn.jalsavel.resource.Messages;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.ProgressBar;
import org.eclipse.swt.widgets.Shell;

/**
 * 编辑类对话框：主体由 crateLeave 创建，底部为进度条和 [恢复默认] 确定 [取消] 按钮。
 * 确定调用 saveData()，取消调用 close()，恢复默认调用 restoreDefault()。
 * 按钮创建后调用 setButtonText()，子类在其中修改按钮文字。
 */
public abstract class LeaveWordDialog extends KSPublicDialog {

	/** 是否显示取消按钮 */
	protected boolean showCancel = true;
	/** 是否显示恢复默认按钮 */
	protected boolean showDefaults = false;
	/** 恢复默认按钮（showDefaults 时才有） */
	protected Button restoreDefaults;

	/**
	 * This is null when the bar was built without a progress bar, and setProgressBarVisible then
	 * does nothing.
	 */
	private ProgressBar progressBar;

	public LeaveWordDialog(Shell parentShell) {
		super(parentShell);
	}

	/** 主体放在单独的面板里，子类可随意设置它的布局 */
	@Override
	public void createCenter(Composite parent) {
		Composite leave = new Composite(parent, SWT.NONE);
		leave.setLayoutData(new GridData(GridData.FILL_BOTH));
		GridLayout layout = new GridLayout();
		layout.marginHeight = 0;
		layout.marginWidth = 0;
		layout.verticalSpacing = 0;
		leave.setLayout(layout);
		crateLeave(leave);
	}

	/** 创建对话框主体 */
	public abstract void crateLeave(Composite parent);

	/** 确定 */
	public abstract void saveData();

	/** 恢复默认，默认不做什么 */
	public void restoreDefault() {
	}

	/** 按钮创建后调用，子类在此修改按钮文字或焦点 */
	protected void setButtonText() {
	}

	/** showButtons 时由基类调用；showProgress 决定是否带进度条 */
	@Override
	public void addButtons(Composite parent) {
		createButtons(parent, showProgress);
	}

	/** 添加进度条和按钮（子类关闭 showButtons 后自己调用时，总带进度条） */
	public void addProgressBarAndButton(Composite parent) {
		createButtons(parent, true);
	}

	private void createButtons(Composite parent, boolean withProgress) {
		// One column is for the filler label and one for OK, plus one for each optional part; for
		// example, progress and cancel without defaults gives 4.
		int columns = 2 + (withProgress ? 1 : 0) + (showDefaults ? 1 : 0) + (showCancel ? 1 : 0);
		Composite bar = createButtonBar(parent, columns);
		if (withProgress) {
			progressBar = new ProgressBar(bar, SWT.INDETERMINATE);
			GridData data = new GridData(SWT.LEFT, SWT.CENTER, false, false);
			data.widthHint = 120;
			data.heightHint = 14;
			progressBar.setLayoutData(data);
			progressBar.setVisible(false);
		}
		// The filler label takes the spare width and pushes the buttons to the right end of the
		// bar.
		projectGuiUtil.createLabel(bar).setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		if (showDefaults) {
			restoreDefaults = projectGuiUtil.createButton(bar, SWT.PUSH, "恢复默认", new Listener() {
				public void handleEvent(Event event) {
					restoreDefault();
				}
			});
		}
		ok = projectGuiUtil.createFocusButton(bar, Messages.base_ok, new Listener() {
			public void handleEvent(Event event) {
				saveData();
			}
		});
		if (showCancel) {
			projectGuiUtil.createButton(bar, SWT.PUSH, "取消", new Listener() {
				public void handleEvent(Event event) {
					close();
				}
			});
		}
		// Called last, so subclasses see every button, ok included, already created.
		setButtonText();
	}

	/**
	 * 显示或隐藏进度条。可在后台线程调用，界面操作转到界面线程执行。
	 */
	public void setProgressBarVisible(final boolean visible) {
		// The field is copied to a final local so the queued runnable works on the same bar it
		// checked here.
		final ProgressBar bar = progressBar;
		if (bar == null || bar.isDisposed()) {
			return;
		}
		Display display = bar.getDisplay();
		Runnable runnable = new Runnable() {
			public void run() {
				// The bar is checked again because the dialog can close between queueing and
				// running.
				if (!bar.isDisposed()) {
					bar.setVisible(visible);
				}
			}
		};
		// On the UI thread the change is applied at once. Elsewhere it is queued with asyncExec,
		// and the caller does not wait.
		if (display.getThread() == Thread.currentThread()) {
			runnable.run();
		} else {
			display.asyncExec(runnable);
		}
	}

	/** 修改窗口标题（标题栏和 Shell 文字） */
	public void setTopTitle(String title) {
		Shell shell = getShell();
		if (shell == null || shell.isDisposed()) {
			return;
		}
		shell.setText(title);
		// Only the shell's direct children are searched for a NorthPanel.
		for (Control child : shell.getChildren()) {
			if (child instanceof NorthPanel) {
				((NorthPanel) child).setTitle(title);
			}
		}
	}
}
