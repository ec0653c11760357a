/*
 * Base for java.util.Timer tasks that work on one tree row. run() executes on the timer thread, so
 * it only checks the display and queues tick() to the UI thread with asyncExec. There the row's
 * disposal can be checked before each tick.
 */
package cn.jalsavel.main.dialoglist.timer;

import java.util.TimerTask;

import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.TreeItem;

/**
 * 列表一行上的定时任务：每次运行转到界面线程调用 tick()；界面或行已销毁时停止。
 */
abstract class TreeItemTask extends TimerTask {

	protected final TreeItem item;
	private final Display display;

	TreeItemTask(TreeItem item) {
		this.item = item;
		// The display is cached at construction, so run() can reach it from the timer thread
		// without touching the item.
		this.display = item.getDisplay();
	}

	@Override
	public void run() {
		if (display.isDisposed()) {
			cancel();
			return;
		}
		display.asyncExec(new Runnable() {
			public void run() {
				if (item.isDisposed()) {
					// The row was disposed while the runnable was queued; cancelling stops further
					// timer runs.
					cancel();
					return;
				}
				tick();
			}
		});
	}

	/** 在界面线程中、行未销毁时调用 */
	protected abstract void tick();
}
