/*
 * Each tick toggles the foreground of a group row. The colour captured in the constructor is
 * restored in every off phase and on stop, so the task must be created before anything else
 * recolours the row.
 */
package cn.jalsavel.main.dialoglist.timer;

import cn.jalsavel.frame.ResourceInterface;

import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.widgets.TreeItem;

/**
 * 分组行的文字闪烁（收起的分组里有新访客时）：每次运行在红色与原来的颜色之间切换；
 * 分组展开、"flickeringimg" 标记被清掉或行已移除时停止，文字回到原来的颜色。
 */
public class FlickingGroupItemTextColorTask extends TreeItemTask implements ResourceInterface {

	private final Color normal;
	private boolean on;

	public FlickingGroupItemTextColorTask(TreeItem item) {
		super(item);
		this.normal = item.getForeground();
	}

	@Override
	protected void tick() {
		if (item.getData("flickeringimg") == null || item.getExpanded()) {
			cancel();
			// The marker is cleared here as well, so a group that stopped because it was expanded
			// is not flashed by a later task unless the marker is set again.
			item.setData("flickeringimg", null);
			item.setForeground(normal);
			return;
		}
		on = !on;
		item.setForeground(on ? swtResources.getColor(R.color_red) : normal);
	}
}
