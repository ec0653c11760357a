package cn.jalsavel.main.dialoglist.timer;

import cn.jalsavel.frame.ResourceInterface;

import java.util.TimerTask;

import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.TreeItem;

/**
 * 分组行的文字闪烁（收起的分组里有新访客时）：每次运行在红色与原来的颜色之间切换；
 * 分组展开、"flickeringimg" 标记被清掉或行已移除时停止，文字回到原来的颜色。
 */
public class FlickingGroupItemTextColorTask extends TimerTask implements ResourceInterface {

	private final TreeItem item;
	private final Display display;
	private final Color normal;
	private boolean on;

	public FlickingGroupItemTextColorTask(TreeItem item) {
		this.item = item;
		this.display = item.getDisplay();
		this.normal = item.getForeground();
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
				if (item.getData("flickeringimg") == null || item.getExpanded()) {
					cancel();
					item.setData("flickeringimg", null);
					item.setForeground(normal);
					return;
				}
				on = !on;
				item.setForeground(on ? swtResources.getColor(R.color_red) : normal);
			}
		});
	}
}
