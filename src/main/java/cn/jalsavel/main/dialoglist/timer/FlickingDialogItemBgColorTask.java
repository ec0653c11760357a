package cn.jalsavel.main.dialoglist.timer;

import cn.jalsavel.frame.ResourceInterface;
import cn.jalsavel.resource.SWTResourceManager;

import java.util.TimerTask;

import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.TreeItem;

/**
 * 访客行的背景闪烁：每次运行在提醒色（设置 a_dsc_b）与默认背景之间切换；行上的 "flickeringcolor"
 * 标记被清掉（选中了该访客）或行已移除时停止，背景回到默认。
 */
public class FlickingDialogItemBgColorTask extends TimerTask implements ResourceInterface {

	private final TreeItem item;
	private final Display display;
	private boolean on;

	public FlickingDialogItemBgColorTask(TreeItem item) {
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
				if (item.getData("flickeringcolor") == null) {
					cancel();
					if (on) {
						item.setBackground(null);
					}
					return;
				}
				on = !on;
				item.setBackground(on ? flashColor() : null);
			}
		});
	}

	private Color flashColor() {
		return swtResources.getColor(SWTResourceManager.value16ToRgb(myDao.getStringConfigValue("a_dsc_b")));
	}
}
