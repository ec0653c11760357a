/*
 * Static helpers that open prompt dialogs, all through show. show picks the display from the
 * parent shell, or the default display when the parent is null or disposed, then builds and opens
 * the dialog on that display's thread. The heading and message travel through the private
 * constructor, and the setTitle override copies them into the dialog's title and text controls.
 */
package cn.jalsavel.frame.widgets;

import cn.jalsavel.resource.Messages;

import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

/**
 * 提示对话框（成功、错误等）。静态方法可在任意线程调用：
 * 界面线程中直接打开（模态，等关闭后返回）；后台线程中 open* 转到界面线程异步打开，
 * openSync 同步打开并等待关闭。
 */
public class KSPromptDialog extends KSHintDialog {

	private final String heading;
	private final String message;

	private KSPromptDialog(Shell parentShell, int promptType, String heading, String message) {
		super(parentShell, promptType);
		this.heading = heading;
		this.message = message;
	}

	@Override
	public void setSize(Shell shell) {
		// This size hook only sets the shell caption; it sets no explicit size.
		shell.setText(Messages.base_ksprompt);
	}

	@Override
	public void setTitle() {
		// A null heading or message is shown as empty text.
		title.setText(heading == null ? "" : heading);
		styleText.setText(message == null ? "" : message);
	}

	public static void openError(Shell parent, String message) {
		openError(parent, message, false);
	}

	public static void openError(Shell parent, Throwable t) {
		// The throwable's message is used first, and its toString is the fallback. A null
		// throwable gives a null message, which setTitle shows as empty.
		String message = t == null ? null : t.getMessage();
		if (message == null && t != null) {
			message = t.toString();
		}
		openError(parent, message, false);
	}

	/**
	 * @param closeOwner 确定后同时关闭 parent
	 */
	public static void openError(Shell parent, String message, boolean closeOwner) {
		show(parent, PROMPT_ERROR, Messages.err_title, message, closeOwner, false);
	}

	public static void openSuccess(Shell parent, String message) {
		show(parent, PROMPTTYPE_SUCC, Messages.base_prompt, message, false, false);
	}

	/**
	 * 同步打开，关闭后才返回。
	 * @param type KSHintDialog.PROMPTTYPE_SUCC ... PROMPT_ERROR
	 */
	public static void openSync(Shell parent, String title, String message, int type, boolean closeOwner) {
		show(parent, type, title, message, closeOwner, true);
	}

	private static void show(final Shell parent, final int type, final String heading, final String message,
			final boolean closeOwner, boolean sync) {
		// The display is taken from the parent so the dialog opens on that shell's UI thread.
		Display display = parent != null && !parent.isDisposed() ? parent.getDisplay() : Display.getDefault();
		Runnable runnable = new Runnable() {
			public void run() {
				// The parent is checked again inside the runnable because an async run may happen
				// after the parent has been disposed; in that case the dialog opens without an
				// owner.
				Shell owner = parent != null && !parent.isDisposed() ? parent : null;
				KSPromptDialog dialog = new KSPromptDialog(owner, type, heading, message);
				// The closeOwner flag is handed to the dialog's close field before open.
				dialog.close = closeOwner;
				dialog.open();
			}
		};
		// On the UI thread the dialog opens directly whatever the sync flag says. Elsewhere,
		// syncExec blocks the caller until the dialog closes, and asyncExec returns at once.
		if (display.getThread() == Thread.currentThread()) {
			runnable.run();
		} else if (sync) {
			display.syncExec(runnable);
		} else {
			display.asyncExec(runnable);
		}
	}
}
