package cn.jalsavel.frame.listener;

import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Control;

/**
 * 鼠标单击监听器：鼠标在控件内抬起时调用 mouseClick。
 * Works also when only MouseUp reaches it (KsTableColumn wraps it in a TypedListener for
 * SWT.MouseUp alone), so a click does not depend on a seen MouseDown.
 */
public abstract class MouseClickListener extends MouseAdapter {

	@Override
	public void mouseUp(MouseEvent e) {
		// 抬起点在控件之外（按下后拖出）不算单击
		if (e.widget instanceof Control) {
			Point size = ((Control) e.widget).getSize();
			if (e.x < 0 || e.y < 0 || e.x >= size.x || e.y >= size.y) {
				return;
			}
		}
		mouseClick(e);
	}

	/**
	 * 单击回调
	 */
	public void mouseClick(MouseEvent e) {
	}
}
