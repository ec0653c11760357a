/*
 * Places children into five regions read from BorderData. North children stack down from the top
 * and south children up from the bottom, both at full width. West and east children then fill the
 * remaining height inward from the left and right edges, and centre children fill what is left.
 * Every size comes from sizeOf, where hints replace the computed size, and computeSize adds up the
 * same stacks to report a preferred size.
 */
package cn.jalsavel.frame.layout;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Layout;

/**
 * 边界布局：北、南区域占满宽度，西、东区域占去剩余高度的两侧，中间区域填满其余部分。
 * 同一区域的多个控件按添加顺序依次排列（北、南上下相接，西、东左右相接）；没有 BorderData
 * 的控件放在中间。
 */
public class BorderLayout extends Layout {

	@Override
	protected Point computeSize(Composite composite, int wHint, int hHint, boolean flushCache) {
		int northH = 0, southH = 0, westW = 0, eastW = 0;
		int topW = 0, middleH = 0, centerW = 0;
		for (Control child : composite.getChildren()) {
			Point size = sizeOf(child, flushCache);
			switch (regionOf(child)) {
			case SWT.TOP:
				// Stacked regions add their heights; the widest of them is a lower bound for the
				// width.
				northH += size.y;
				topW = Math.max(topW, size.x);
				break;
			case SWT.BOTTOM:
				southH += size.y;
				topW = Math.max(topW, size.x);
				break;
			case SWT.LEFT:
				// Side regions add their widths; the tallest child of the middle band sets its
				// height.
				westW += size.x;
				middleH = Math.max(middleH, size.y);
				break;
			case SWT.RIGHT:
				eastW += size.x;
				middleH = Math.max(middleH, size.y);
				break;
			default:
				centerW = Math.max(centerW, size.x);
				middleH = Math.max(middleH, size.y);
				break;
			}
		}
		// Example: a north child 300 wide with west 80, centre 150 and east 60 gives max(300, 290)
		// = 300.
		int width = Math.max(topW, westW + centerW + eastW);
		int height = northH + middleH + southH;
		// Explicit hints replace the summed size entirely.
		if (wHint != SWT.DEFAULT) width = wHint;
		if (hHint != SWT.DEFAULT) height = hHint;
		return new Point(width, height);
	}

	@Override
	protected void layout(Composite composite, boolean flushCache) {
		Rectangle area = composite.getClientArea();
		int top = area.y, bottom = area.y + area.height;
		int left = area.x, right = area.x + area.width;
		Control[] children = composite.getChildren();

		// 北、南先占满宽度
		for (Control child : children) {
			int region = regionOf(child);
			if (region == SWT.TOP) {
				int h = sizeOf(child, flushCache).y;
				// Each north child gets its preferred height at the current top, so north children
				// stack top down in add order.
				child.setBounds(left, top, area.width, h);
				top += h;
			}
		}
		// Walking backwards puts the last south child at the very bottom, so south children also
		// read top to bottom in add order.
		for (int i = children.length - 1; i >= 0; i--) {
			Control child = children[i];
			if (regionOf(child) == SWT.BOTTOM) {
				int h = sizeOf(child, flushCache).y;
				bottom -= h;
				child.setBounds(left, bottom, area.width, h);
			}
		}
		// Clamped so that north and south stacks taller than the area give the middle band zero
		// height instead of a negative one.
		int middleH = Math.max(0, bottom - top);

		// 西、东占剩余高度的两侧
		for (Control child : children) {
			if (regionOf(child) == SWT.LEFT) {
				int w = sizeOf(child, flushCache).x;
				child.setBounds(left, top, w, middleH);
				left += w;
			}
		}
		// Reverse order keeps east children left to right in add order.
		for (int i = children.length - 1; i >= 0; i--) {
			Control child = children[i];
			if (regionOf(child) == SWT.RIGHT) {
				int w = sizeOf(child, flushCache).x;
				right -= w;
				child.setBounds(right, top, w, middleH);
			}
		}

		// 中间填满其余部分
		for (Control child : children) {
			int region = regionOf(child);
			// Every child without a side region, including unknown region values, gets the same
			// centre rectangle, so several centre children overlap.
			if (region != SWT.TOP && region != SWT.BOTTOM && region != SWT.LEFT && region != SWT.RIGHT) {
				child.setBounds(left, top, Math.max(0, right - left), middleH);
			}
		}
	}

	private int regionOf(Control child) {
		Object data = child.getLayoutData();
		// Controls without BorderData go to the centre.
		return data instanceof BorderData ? ((BorderData) data).region : SWT.CENTER;
	}

	/** 首选大小, 宽高提示优先 */
	private Point sizeOf(Control child, boolean flushCache) {
		Object data = child.getLayoutData();
		int wHint = SWT.DEFAULT, hHint = SWT.DEFAULT;
		if (data instanceof BorderData) {
			wHint = ((BorderData) data).widthHint;
			hHint = ((BorderData) data).heightHint;
		}
		Point size = child.computeSize(wHint, hHint, flushCache);
		// Hints win over whatever the control computes; for example, widthHint 120 always yields
		// width 120.
		if (wHint != SWT.DEFAULT) size.x = wHint;
		if (hHint != SWT.DEFAULT) size.y = hHint;
		return size;
	}
}
