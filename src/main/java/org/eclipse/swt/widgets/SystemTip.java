/*
 * A small on-top, focus-less, trimless shell that shows one label in the system info colours. With
 * autoHide on, each showing starts a timer that hides the shell again; setVisible both sets and
 * clears that timer.
 */
package org.eclipse.swt.widgets;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;

/**
 * 消息提示：置顶、不取焦点的小窗口，显示一段消息；自动隐藏时显示几秒后隐藏。
 * 放在 SWT 的包里，才能直接继承 Shell（Widget.checkSubclass 只接受 org.eclipse.swt 包中的子类）。
 */
public class SystemTip extends Shell {

	/** 自动隐藏前显示的毫秒数 */
	private static final int AUTO_HIDE_DELAY = 5000;

	Label label;

	private boolean autoHide;

	private final Runnable hideTask = new Runnable() {
		@Override
		public void run() {
			// The timer can fire after the shell is disposed, so it checks first.
			if (!isDisposed()) setVisible(false);
		}
	};

	public SystemTip(Shell parent, int style) {
		super(parent, style | SWT.ON_TOP | SWT.TOOL | SWT.NO_FOCUS | SWT.NO_TRIM);
		FillLayout layout = new FillLayout();
		layout.marginWidth = 4;
		layout.marginHeight = 2;
		setLayout(layout);
		setBackground(getDisplay().getSystemColor(SWT.COLOR_INFO_BACKGROUND));
		label = new Label(this, SWT.NONE);
		label.setBackground(getDisplay().getSystemColor(SWT.COLOR_INFO_BACKGROUND));
		label.setForeground(getDisplay().getSystemColor(SWT.COLOR_INFO_FOREGROUND));
	}

	public void setAutoHide(boolean autoHide) {
		this.autoHide = autoHide;
	}

	public void setMessage(String message) {
		label.setText(message);
		pack();
	}

	@Override
	public void setVisible(boolean visible) {
		// Cancels any pending hide first (timerExec with -1), so showing again restarts the full
		// delay and hiding leaves no stale timer: shown at 0 ms and again at 3000 ms, it hides at
		// 8000 ms.
		getDisplay().timerExec(-1, hideTask);
		super.setVisible(visible);
		if (visible && autoHide) {
			getDisplay().timerExec(AUTO_HIDE_DELAY, hideTask);
		}
	}
}
