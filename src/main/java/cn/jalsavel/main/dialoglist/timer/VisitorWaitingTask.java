package cn.jalsavel.main.dialoglist.timer;

import cn.jalsavel.cs.util.KSUtil;
import cn.jalsavel.cs.util.SWTUtil;

import java.util.TimerTask;

import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.TreeItem;

/**
 * 访客行的等待/对话时间：每秒把行上的 "time"（秒）加一，"waittext" 显示为 分:秒；行移除后停止。
 * 列表把 "time" 置 0 即重新计时。
 */
public class VisitorWaitingTask extends TimerTask {

	private final TreeItem item;
	private final Display display;

	public VisitorWaitingTask(TreeItem item) {
		this.item = item;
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
					cancel();
					return;
				}
				int seconds = KSUtil.getInt(item.getData("time")) + 1;
				item.setData("time", seconds);
				item.setData("waittext", KSUtil.getStringZeroBefore(seconds / 60) + ":" + KSUtil.getStringZeroBefore(seconds % 60));
				SWTUtil.setItemText(item, 4);
			}
		});
	}
}
