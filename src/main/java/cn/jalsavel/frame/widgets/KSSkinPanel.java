/*
 * Base for skinned input panels. A custom Layout sizes and places the single control returned by
 * getInner inside the outer plus inner margins, and a paint listener draws the skin through
 * drawSkin, which subclasses may override. The margins are read on each layout and paint, so the
 * margin setters relayout at once. Subclasses set skinKey; while it is null nothing is painted and
 * the image height is not applied.
 */
package cn.jalsavel.frame.widgets;

import cn.jalsavel.frame.ResourceInterface;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Layout;

/**
 * 带皮肤边框的面板（KSCombo、KSText 的共同部分）：画皮肤图片，里面放一个控件。
 * 边距用 Rectangle 表示：x 左、y 上、width 右、height 下。外边距是皮肤两端不拉伸的部分，
 * 内边距是皮肤与里面控件之间的空白。
 */
public abstract class KSSkinPanel extends Composite implements ResourceInterface {

	protected Rectangle innerMargin = new Rectangle(0, 0, 0, 0);
	protected Rectangle outerMargin = new Rectangle(0, 0, 0, 0);
	protected String skinKey;

	protected KSSkinPanel(Composite parent, int style) {
		super(parent, style);
		setLayout(new Layout() {
			@Override
			protected Point computeSize(Composite composite, int wHint, int hHint, boolean flushCache) {
				// The margins on each side are summed. Example: outer left and right of 4 with
				// inner left and right of 2 gives dw = 12.
				int dw = outerMargin.x + outerMargin.width + innerMargin.x + innerMargin.width;
				int dh = outerMargin.y + outerMargin.height + innerMargin.y + innerMargin.height;
				Control inner = getInner();
				Point size = inner == null ? new Point(0, 0)
						: inner.computeSize(wHint == SWT.DEFAULT ? SWT.DEFAULT : Math.max(0, wHint - dw), SWT.DEFAULT, flushCache);
				size.x += dw;
				size.y += dh;
				if (skinKey != null) {
					// The panel is at least as tall as the skin image, so the skin is never drawn
					// squeezed below its natural height.
					size.y = Math.max(size.y, swtResources.getImage(skinKey).getBounds().height);
				}
				// Explicit hints replace the computed width and height outright.
				if (wHint != SWT.DEFAULT) size.x = wHint;
				if (hHint != SWT.DEFAULT) size.y = hHint;
				return size;
			}

			@Override
			protected void layout(Composite composite, boolean flushCache) {
				Control inner = getInner();
				if (inner == null) return;
				Rectangle area = getClientArea();
				int left = outerMargin.x + innerMargin.x;
				int right = outerMargin.width + innerMargin.width;
				int top = outerMargin.y + innerMargin.y;
				int bottom = outerMargin.height + innerMargin.height;
				// The inner control's preferred height is clipped to the room left between the top
				// and bottom margins.
				int height = inner.computeSize(SWT.DEFAULT, SWT.DEFAULT, flushCache).y;
				int room = Math.max(0, area.height - top - bottom);
				// Example: client height 30 with top 3 and bottom 3 leaves room 24. An inner
				// height of 18 gives an offset of (24 - 18) / 2 = 3, so the control sits at y 6.
				height = Math.min(height, room);
				// 单行的控件在可用高度内垂直居中
				inner.setBounds(area.x + left, area.y + top + (room - height) / 2,
						Math.max(0, area.width - left - right), height);
			}
		});
		addPaintListener(new PaintListener() {
			@Override
			public void paintControl(PaintEvent e) {
				// Nothing is painted until a subclass sets skinKey.
				if (skinKey == null) return;
				drawSkin(e.gc, swtResources.getImage(skinKey), getClientArea());
			}
		});
	}

	/** 里面的控件，还没创建时为 null */
	protected abstract Control getInner();

	public void setInnerMargin(Rectangle innerMargin) {
		this.innerMargin = innerMargin;
		// Passing true flushes cached sizes so the new margins take effect.
		layout(true);
	}

	public void setOuterMargin(Rectangle outerMargin) {
		this.outerMargin = outerMargin;
		layout(true);
	}

	/**
	 * 画整个皮肤：两端按外边距保持原宽，中间拉伸。
	 */
	protected void drawSkin(GC gc, Image image, Rectangle area) {
		drawSlices(gc, image, area, outerMargin.x, outerMargin.width);
	}

	/**
	 * 把图片横向分三段画满 area：左 leftWidth、右 rightWidth 保持原宽，中间拉伸；纵向拉伸。
	 */
	static void drawSlices(GC gc, Image image, Rectangle area, int leftWidth, int rightWidth) {
		Rectangle ib = image.getBounds();
		// The end widths are clamped to the image so the slices never overlap. Example: an image
		// 30 wide with ends of 10 and 10 leaves a 10-pixel middle, which a 100-wide area stretches
		// to 80.
		int left = Math.min(leftWidth, ib.width);
		int right = Math.min(rightWidth, ib.width - left);
		int middle = ib.width - left - right;
		if (left > 0) {
			gc.drawImage(image, 0, 0, left, ib.height, area.x, area.y, left, area.height);
		}
		int destMiddle = area.width - left - right;
		// The middle is skipped when the area is no wider than the two ends together; the ends
		// then overlap or meet at their natural widths.
		if (middle > 0 && destMiddle > 0) {
			gc.drawImage(image, left, 0, middle, ib.height, area.x + left, area.y, destMiddle, area.height);
		}
		if (right > 0) {
			gc.drawImage(image, ib.width - right, 0, right, ib.height, area.x + area.width - right, area.y, right, area.height);
		}
	}
}
