/*
 * The counter lives in the row's "time" data and not in the task, so the owner of the row can read
 * it or reset it. Each tick only increments that value and reformats the text.
 */
package cn.jalsavel.main.dialoglist.timer;

import cn.jalsavel.cs.util.KSUtil;
import cn.jalsavel.cs.util.SWTUtil;

import org.eclipse.swt.widgets.TreeItem;

/**
 * 访客行的等待/对话时间：每秒把行上的 "time"（秒）加一，"waittext" 显示为 分:秒；行移除后停止。
 * 列表把 "time" 置 0 即重新计时。
 */
public class VisitorWaitingTask extends TreeItemTask {

	public VisitorWaitingTask(TreeItem item) {
		super(item);
	}

	@Override
	protected void tick() {
		int seconds = KSUtil.getInt(item.getData("time")) + 1;
		item.setData("time", seconds);
		// For example 125 seconds gives 125/60 = 2 minutes and 125%60 = 5 seconds. Minutes have no
		// upper limit, so an hour shows as 60 minutes.
		item.setData("waittext", KSUtil.getStringZeroBefore(seconds / 60) + ":" + KSUtil.getStringZeroBefore(seconds % 60));
		SWTUtil.setItemText(item, 4);
	}
}
