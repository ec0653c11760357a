/*
 * Behaves exactly like KSCombo except for painting: drawSkin draws only the right outer-margin
 * slice of the skin at the right edge of the client area, leaving the rest unpainted.
 */
package cn.jalsavel.frame.widgets;

import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Composite;

/**
 * 无边框的皮肤下拉列表：只画皮肤右端的下拉箭头，其余露出父控件的背景。
 */
public class KSRawCombo extends KSCombo {

	public KSRawCombo(Composite parent, int style) {
		super(parent, style);
	}

	@Override
	protected void drawSkin(GC gc, Image image, Rectangle area) {
		int right = outerMargin.width;
		// With a left width of 0 and a destination as wide as right, drawSlices computes
		// destMiddle = right - 0 - right = 0. The stretched middle is therefore skipped, and only
		// the image's rightmost right pixels are drawn.
		drawSlices(gc, image, new Rectangle(area.x + area.width - right, area.y, right, area.height), 0, right);
	}
}
