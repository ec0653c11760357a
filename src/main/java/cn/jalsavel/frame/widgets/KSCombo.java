package cn.jalsavel.frame.widgets;

import cn.jalsavel.frame.ResourceInterface;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Layout;
import org.eclipse.swt.widgets.Listener;

/**
 * 带皮肤边框的下拉列表：外层面板画皮肤图片，里面放一个 Combo（由 initSkin 创建）。
 * 边距用 Rectangle 表示：x 左、y 上、width 右、height 下。外边距是皮肤两端不拉伸的部分
 * （右端是下拉箭头，点击打开列表），内边距是皮肤与列表之间的空白。
 * 值的约定与 SystemFrame 相同：第 i 项的值存放在 Combo 的 data "i" 上。
 */
public class KSCombo extends Composite implements ResourceInterface {

	protected Combo combo;
	protected Rectangle innerMargin = new Rectangle(0, 0, 0, 0);
	protected Rectangle outerMargin = new Rectangle(0, 0, 0, 0);
	protected String skinKey;

	public KSCombo(Composite parent, int style) {
		super(parent, (style & SWT.BORDER) | SWT.DOUBLE_BUFFERED);
		setLayout(new Layout() {
			@Override
			protected Point computeSize(Composite composite, int wHint, int hHint, boolean flushCache) {
				Point size = combo == null ? new Point(0, 0) : combo.computeSize(SWT.DEFAULT, SWT.DEFAULT, flushCache);
				size.x += outerMargin.x + outerMargin.width + innerMargin.x + innerMargin.width;
				size.y += outerMargin.y + outerMargin.height + innerMargin.y + innerMargin.height;
				if (skinKey != null) {
					size.y = Math.max(size.y, swtResources.getImage(skinKey).getBounds().height);
				}
				if (wHint != SWT.DEFAULT) size.x = wHint;
				if (hHint != SWT.DEFAULT) size.y = hHint;
				return size;
			}

			@Override
			protected void layout(Composite composite, boolean flushCache) {
				if (combo == null) return;
				Rectangle area = getClientArea();
				int left = outerMargin.x + innerMargin.x;
				int right = outerMargin.width + innerMargin.width;
				int top = outerMargin.y + innerMargin.y;
				int bottom = outerMargin.height + innerMargin.height;
				int height = combo.computeSize(SWT.DEFAULT, SWT.DEFAULT, flushCache).y;
				int room = Math.max(0, area.height - top - bottom);
				height = Math.min(height, room);
				combo.setBounds(area.x + left, area.y + top + (room - height) / 2,
						Math.max(0, area.width - left - right), height);
			}
		});
		addPaintListener(new PaintListener() {
			@Override
			public void paintControl(PaintEvent e) {
				if (skinKey == null) return;
				drawSkin(e.gc, swtResources.getImage(skinKey), getClientArea());
			}
		});
		// 点击皮肤右端的箭头打开列表
		addListener(SWT.MouseDown, new Listener() {
			@Override
			public void handleEvent(Event event) {
				Rectangle area = getClientArea();
				if (combo != null && event.button == 1 && event.x >= area.x + area.width - outerMargin.width) {
					combo.setFocus();
					combo.setListVisible(true);
				}
			}
		});
	}

	public void setInnerMargin(Rectangle innerMargin) {
		this.innerMargin = innerMargin;
		layout(true);
	}

	public void setOuterMargin(Rectangle outerMargin) {
		this.outerMargin = outerMargin;
		layout(true);
	}

	/**
	 * 创建里面的下拉列表并设置皮肤，使用前调用一次。
	 * @param style 下拉列表的样式（如 SWT.READ_ONLY）
	 * @param skinKey 皮肤图片资源名
	 * @param listener 选中项改变时的监听器，可为 null
	 */
	public void initSkin(int style, String skinKey, Listener listener) {
		this.skinKey = skinKey;
		combo = new Combo(this, style & ~SWT.BORDER);
		combo.setFont(getFont());
		if (listener != null) {
			combo.addListener(SWT.Selection, listener);
		}
		layout(true);
		redraw();
	}

	@Override
	public void setFont(Font font) {
		super.setFont(font);
		if (combo != null) combo.setFont(font);
	}

	/**
	 * 选中值为 value 的项；null 或 "" 选中值为空的项。可编辑的列表找不到时显示 value 的文本。
	 */
	public void setValue(Object value) {
		boolean empty = value == null || "".equals(value);
		for (int i = 0; i < combo.getItemCount(); i++) {
			Object dm = combo.getData(i + "");
			if (empty ? (dm == null || "".equals(dm)) : value.equals(dm)) {
				combo.select(i);
				return;
			}
		}
		if ((combo.getStyle() & SWT.READ_ONLY) != 0) {
			combo.deselectAll();
		} else {
			combo.setText(empty ? "" : value.toString());
		}
	}

	/**
	 * 只读时取选中项的值，可编辑时取输入的文本。
	 */
	public Object getValue() {
		if ((combo.getStyle() & SWT.READ_ONLY) != 0) {
			return combo.getData(combo.getSelectionIndex() + "");
		}
		return combo.getText().trim();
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
		int left = Math.min(leftWidth, ib.width);
		int right = Math.min(rightWidth, ib.width - left);
		int middle = ib.width - left - right;
		if (left > 0) {
			gc.drawImage(image, 0, 0, left, ib.height, area.x, area.y, left, area.height);
		}
		int destMiddle = area.width - left - right;
		if (middle > 0 && destMiddle > 0) {
			gc.drawImage(image, left, 0, middle, ib.height, area.x + left, area.y, destMiddle, area.height);
		}
		if (right > 0) {
			gc.drawImage(image, ib.width - right, 0, right, ib.height, area.x + area.width - right, area.y, right, area.height);
		}
	}
}
