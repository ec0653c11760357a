/*
 * List widget that draws its own rows. layoutItems stacks the rows in insertion order into content
 * coordinates starting at y 0 and sizes the vertical scroll bar. paint subtracts scrollOffset and
 * draws only the rows that overlap the client area. scrollOffset is the shared state linking the
 * scroll bar, the mouse wheel, hit testing and painting, and getItemAt adds it back to map control
 * coordinates onto rows. A mouse up counts as a click only on the row where the button went down;
 * it goes to the overridable onItemClick, and a left click on a selectable row also toggles
 * expansion.
 */
package cn.jalsavel.main.dialoglist.tree;

import cn.jalsavel.cs.util.PrintInfoUtil;
import cn.jalsavel.frame.ResourceInterface;
import cn.jalsavel.main.dialoglist.KTree.KItem;
import cn.jalsavel.resource.FontResources;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.ScrollBar;

/**
 * 自绘的行列表（KItem 一行一个，自上而下），带竖直滚动条。
 * 左键点击可选中的行调用 updateExpanded；每次在行上（或空白处）松开鼠标都调用 onItemClick。
 */
public class KSTree extends Composite implements ResourceInterface {

	/**
	 * Rows in draw order; addItem appends, so the order rows are added is the order they are
	 * displayed.
	 */
	private final List<KItem> items = new ArrayList<KItem>();
	/** 内容总高度 */
	private int contentHeight;
	/** 滚动条偏移 */
	private int scrollOffset;
	private KItem pressedItem;

	public KSTree(Composite parent, int style) {
		// V_SCROLL provides the bar used below. DOUBLE_BUFFERED is added because every scroll step
		// redraws the whole control.
		super(parent, style | SWT.V_SCROLL | SWT.DOUBLE_BUFFERED);
		setBackground(swtResources.getColor(R.color_white));
		addListener(SWT.Paint, new Listener() {
			public void handleEvent(Event e) {
				// A failing row ends this paint pass with the exception logged, not thrown out of
				// the event loop. Rows after it stay unpainted until the next paint.
				try {
					paint(e.gc);
				} catch (Exception ex) {
					PrintInfoUtil.print(ex);
				}
			}
		});
		addListener(SWT.Resize, new Listener() {
			public void handleEvent(Event e) {
				// A resize changes both the row width and the visible height, so bounds and the
				// scroll range are recomputed.
				layoutItems();
			}
		});
		getVerticalBar().addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event e) {
				scrollOffset = getVerticalBar().getSelection();
				redraw();
			}
		});
		addListener(SWT.MouseVerticalWheel, new Listener() {
			public void handleEvent(Event e) {
				ScrollBar bar = getVerticalBar();
				// Each wheel notch moves 10 pixels, so count 3 scrolls up 30. setSelection clamps
				// the value to the bar's range, so the offset is read back from the bar and not
				// computed.
				bar.setSelection(bar.getSelection() - e.count * 10);
				scrollOffset = bar.getSelection();
				redraw();
			}
		});
		addMouseListener(new MouseAdapter() {
			@Override
			public void mouseDown(MouseEvent e) {
				pressedItem = getItemAt(e.x, e.y);
				setFocus();
			}

			@Override
			public void mouseUp(MouseEvent e) {
				KItem item = getItemAt(e.x, e.y);
				// 按下与松开不在同一行时不算点击
				if (item != pressedItem) item = null;
				pressedItem = null;
				try {
					onItemClick(e, item);
					// onItemClick runs first, even with a null row, so subclasses see the click
					// before the expansion changes.
					if (e.button == 1 && item != null && item.isSelectable()) {
						updateExpanded(item, !item.isExpanded());
					}
				} catch (Exception ex) {
					PrintInfoUtil.print(ex);
				}
			}
		});
	}

	/** KItem 的构造调用：加到末尾 */
	public void addItem(KItem item) {
		items.add(item);
	}

	public List<KItem> getItems() {
		// Returns a copy, so changing the returned list does not add or remove rows.
		return new ArrayList<KItem>(items);
	}

	/** 去掉所有行（不重画，调用方随后 layoutItems/redraw） */
	public void clearItems() {
		items.clear();
		pressedItem = null;
	}

	/** 按顺序排定各行的位置，更新滚动条 */
	public void layoutItems() {
		int width = getClientArea().width;
		int y = 0;
		for (KItem item : items) {
			// Bounds are in content coordinates and do not depend on scrolling. Each row's height
			// is read twice, so it must not change during layout.
			item.setBounds(new Rectangle(0, y, width, item.getHeight()));
			y += item.getHeight();
		}
		contentHeight = y;
		ScrollBar bar = getVerticalBar();
		int view = getClientArea().height;
		if (contentHeight > view && view > 0) {
			// The offset is clamped when the content shrinks. For example, with content 500, view
			// 200 and an old offset of 400, the offset becomes 300, so the last row stays at the
			// bottom.
			if (scrollOffset > contentHeight - view) scrollOffset = contentHeight - view;
			// The arguments are selection, minimum, maximum, thumb, increment and page increment.
			// A thumb equal to the view limits the selection to contentHeight minus the view.
			bar.setValues(scrollOffset, 0, contentHeight, view, 10, view);
			bar.setVisible(true);
		} else {
			// When everything fits, or the view has no height yet, the offset goes back to 0 so
			// the rows draw from the top.
			scrollOffset = 0;
			bar.setVisible(false);
		}
	}

	/** 控件坐标处的行，没有为 null */
	public KItem getItemAt(int x, int y) {
		for (KItem item : items) {
			Rectangle b = item.getBounds();
			// Only y is compared, because every row spans the full width. Rows without bounds,
			// before the first layout, are never hit. Example: with offset 100, a press at y 20
			// hits the row covering content y 120.
			if (b != null && y + scrollOffset >= b.y && y + scrollOffset < b.y + b.height) return item;
		}
		return null;
	}

	/** RGB 值的颜色（由资源管理缓存，不要释放） */
	public Color toColor(RGB rgb) {
		return swtResources.getColor(rgb);
	}

	/** 鼠标在行上（item 为 null 时在空白处）松开；子类覆盖 */
	public void onItemClick(MouseEvent e, KItem item) {
	}

	/** 可选中的行被左键点击：改变其展开状态并重画；子类在此显示所选的行 */
	public void updateExpanded(KItem item, boolean expanded) {
		if (item == null) return;
		item.setExpanded(expanded);
		redraw();
	}

	private void paint(GC gc) {
		Rectangle area = getClientArea();
		for (KItem item : items) {
			Rectangle b = item.getBounds();
			if (b == null) continue;
			// The width comes from the current client area, not from the stored bounds.
			Rectangle at = new Rectangle(b.x, b.y - scrollOffset, area.width, b.height);
			// Skips rows that lie entirely above or below the view. A row at content y 0 with
			// height 30 and offset 40 ends at -10, so it is skipped.
			if (at.y + at.height <= 0 || at.y >= area.height) continue;
			paintItem(gc, item, at);
		}
	}

	/** 在 at（控件坐标）处画一行：背景、图标和文字；子类可覆盖 */
	protected void paintItem(GC gc, KItem item, Rectangle at) {
		if (item.getBackground() != null) {
			gc.setBackground(item.getBackground());
			gc.fillRectangle(at);
		}
		int x = at.x + 5;
		if (item.getImage() != null) {
			Rectangle ib = item.getImage().getBounds();
			// The image is centred vertically, and the text starts 5 pixels after it.
			gc.drawImage(item.getImage(), x, at.y + (at.height - ib.height) / 2);
			x += ib.width + 5;
		}
		gc.setFont(swtResources.getFont(FontResources.f10, SWT.NORMAL));
		gc.setForeground(item.getForeground() != null ? item.getForeground() : getForeground());
		// The available width leaves a 5-pixel margin on the right after the image and padding.
		String text = frameUtil.truncateText(gc, item.getText(), at.width - x - 5);
		// The true argument draws the text transparently, so the row background shows through.
		gc.drawString(text, x, at.y + (at.height - gc.getFontMetrics().getHeight()) / 2, true);
	}
}
