/*
 * Adapts the raw callback for UI code. execute moves to the UI thread when needed, then sends a
 * Throwable to onFailure and any other result to onResult after clearing the busy state. owner
 * names the window whose shell shows the wait cursor and parents the error dialog. Overriding
 * onFailure replaces both the busy reset and the error prompt.
 */
package cn.jalsavel.frame.contents;

import cn.jalsavel.cs.maintool.leaveword.LeaveWordDialog;
import cn.jalsavel.frame.widgets.KSPromptDialog;

import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

/**
 * 回调的常用实现：在界面线程上先结束忙碌状态，再调 onResult（默认转 onSuccess）或 onFailure
 * （默认提示错误）。可在任何线程调用 execute。
 */
public abstract class KsCommCommandImpl implements KsCommCommand {

	/** 发起请求的窗口：Shell、JFace 窗口或控件 */
	private final Object owner;

	public KsCommCommandImpl(Object owner) {
		this.owner = owner;
	}

	@Override
	public void execute(final Object result) {
		// No Display on this thread means a worker thread, so the call is posted to the UI thread
		// and this invocation ends.
		if (Display.getCurrent() == null) {
			Display.getDefault().asyncExec(new Runnable() {
				public void run() {
					execute(result);
				}
			});
			return;
		}
		if (result instanceof Throwable) {
			onFailure((Throwable) result);
		} else {
			// Posted before onResult runs, so a setBusy(true) from a handler that starts another
			// request is queued after it and wins.
			setBusy(false);
			onResult(result);
		}
	}

	public void onResult(Object result) {
		onSuccess(result);
	}

	public void onSuccess(Object result) {
	}

	public void onFailure(Throwable e) {
		setBusy(false);
		KSPromptDialog.openError(ownerShell(), e);
	}

	/**
	 * 忙碌时窗口显示等待光标（对话框显示进度条），结束时恢复。可在任何线程调用。
	 */
	public void setBusy(final boolean busy) {
		final Shell shell = ownerShell();
		if (shell == null) return;
		// Always posted, even from the UI thread, so busy changes apply in call order after the
		// current event.
		shell.getDisplay().asyncExec(new Runnable() {
			public void run() {
				if (shell.isDisposed()) return;
				// A null cursor restores the shell's default cursor.
				shell.setCursor(busy ? shell.getDisplay().getSystemCursor(SWT.CURSOR_WAIT) : null);
				if (owner instanceof LeaveWordDialog) ((LeaveWordDialog) owner).setProgressBarVisible(busy);
			}
		});
	}

	/** 发起请求的窗口的 Shell；已关闭时为 null */
	private Shell ownerShell() {
		Shell shell = null;
		if (owner instanceof Shell) shell = (Shell) owner;
		else if (owner instanceof Window) shell = ((Window) owner).getShell();
		else if (owner instanceof Control && !((Control) owner).isDisposed()) shell = ((Control) owner).getShell();
		// Disposed or unrecognised owners give null, which makes setBusy do nothing.
		return shell == null || shell.isDisposed() ? null : shell;
	}
}
