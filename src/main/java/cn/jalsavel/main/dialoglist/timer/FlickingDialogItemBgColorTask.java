/*
 * Built on TreeItemTask, so tick only runs on the UI thread while the row is still alive. The on
 * flag is the only state: it records whether the flash colour is applied now, so a stop knows
 * whether the background must be restored.
 */
package cn.jalsavel.main.dialoglist.timer;

import cn.jalsavel.frame.ResourceInterface;
import cn.jalsavel.resource.SWTResourceManager;

import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.widgets.TreeItem;

/**
 * 访客行的背景闪烁：每次运行在提醒色（设置 a_dsc_b）与默认背景之间切换；行上的 "flickeringcolor"
 * 标记被清掉（选中了该访客）或行已移除时停止，背景回到默认。
 */
public class FlickingDialogItemBgColorTask extends TreeItemTask implements ResourceInterface {

	private boolean on;

	public FlickingDialogItemBgColorTask(TreeItem item) {
		super(item);
	}

	@Override
	protected void tick() {
		if (item.getData("flickeringcolor") == null) {
			cancel();
			// The background is reset only while the flash colour is showing; in the off phase it
			// is already the default.
			if (on) {
				item.setBackground(null);
			}
			return;
		}
		on = !on;
		item.setBackground(on ? flashColor() : null);
	}

	private Color flashColor() {
		// The colour is read from configuration on every flash, so a changed setting takes effect
		// at the next tick without a new task.
		return swtResources.getColor(SWTResourceManager.value16ToRgb(myDao.getStringConfigValue("a_dsc_b")));
	}
}
