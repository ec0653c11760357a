/*
 * A pixel-based split panel. sizes holds one entry per non-sash child, and entries missing from
 * the array count as -1. The inner SashLayout creates or disposes Sash widgets so there is one
 * fewer than the children, and places children and sashes along the axis. Releasing a dragged sash
 * calls onSashMoved, which turns the drop position into a new size for one of the two neighbours
 * and lays out again.
 */
package cn.jalsavel.frame.widgets;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Layout;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Sash;

/**
 * 按像素分配大小的分隔面板：子控件沿一个方向排列（SWT.VERTICAL 上下排列，否则左右排列），
 * 相邻子控件之间有可拖动的分隔条。大小数组中的非负值是该子控件的像素大小，-1 表示平分剩余空间，
 * 所以面板改变大小时有固定大小的子控件保持不变。
 */
public class CSashForm extends Composite {

	/**
	 * Thickness of each sash, taken out of the space between neighbouring children.
	 */
	private static final int SASH_WIDTH = 3;

	private final boolean vertical;

	/**
	 * May be shorter than the number of children; sizeAt reads missing entries as -1.
	 */
	private int[] sizes = new int[0];

	/** 拖动分隔条时记下新大小的子控件, -1 表示分隔条前面的那个 */
	private int fixedIndex = -1;

	private final List<Sash> sashes = new ArrayList<Sash>();

	public CSashForm(Composite parent, int style) {
		// VERTICAL 与 V_SCROLL 同值, 不能交给 Composite
		super(parent, style & ~(SWT.VERTICAL | SWT.HORIZONTAL));
		vertical = (style & SWT.VERTICAL) != 0;
		setLayout(new SashLayout());
	}

	/**
	 * 拖动与该子控件相邻的分隔条时，由它记下新的像素大小。
	 */
	public void setFixedIndex(int fixedIndex) {
		this.fixedIndex = fixedIndex;
	}

	/**
	 * 设置首次布局时使用的大小（不立即布局）。
	 */
	public void setInitialSizes(int[] sizes) {
		// Cloned so later changes to the caller's array have no effect.
		this.sizes = sizes.clone();
	}

	/**
	 * 设置各子控件的大小并重新布局。
	 */
	public void setSizes(int[] sizes) {
		this.sizes = sizes.clone();
		layout(true);
	}

	@Override
	public void setBackground(Color color) {
		super.setBackground(color);
		// Sashes follow the panel background; sashes created later copy it in layout.
		for (Sash sash : sashes) {
			sash.setBackground(color);
		}
	}

	/** 除分隔条以外的子控件 */
	private List<Control> getControls() {
		List<Control> list = new ArrayList<Control>();
		for (Control control : getChildren()) {
			// Sashes are children of this panel too and must not be sized as content.
			if (!(control instanceof Sash)) list.add(control);
		}
		return list;
	}

	private int sizeAt(int index) {
		return index < sizes.length ? sizes[index] : -1;
	}

	/** 拖动第 index 个分隔条后记下新大小 */
	private void onSashMoved(int index, Event event) {
		List<Control> controls = getControls();
		// The sash needs a child on both sides.
		if (index + 1 >= controls.size()) return;
		Rectangle before = controls.get(index).getBounds();
		Rectangle after = controls.get(index + 1).getBounds();
		int start = vertical ? before.y : before.x;
		int end = vertical ? after.y + after.height : after.x + after.width;
		int pos = vertical ? event.y : event.x;
		// Example: neighbours at x 0 width 200 and x 203 width 297 give start 0 and end 500; a
		// drop at 250 gives first 250 and second 247.
		pos = Math.max(start, Math.min(pos, end - SASH_WIDTH));
		int first = pos - start;
		int second = end - pos - SASH_WIDTH;

		// Grows the array to one entry per child, padding new entries with -1, before an index is
		// written.
		if (sizes.length < controls.size()) {
			int[] newSizes = new int[controls.size()];
			for (int i = 0; i < newSizes.length; i++) newSizes[i] = sizeAt(i);
			sizes = newSizes;
		}
		// Only one neighbour gets a new fixed size; the other keeps its entry, so a -1 neighbour
		// absorbs the change.
		if (fixedIndex == index + 1) {
			sizes[index + 1] = second;
		} else {
			sizes[index] = first;
		}
		layout(true);
	}

	private class SashLayout extends Layout {

		@Override
		protected Point computeSize(Composite composite, int wHint, int hHint, boolean flushCache) {
			int along = 0, across = 0;
			List<Control> controls = getControls();
			for (int i = 0; i < controls.size(); i++) {
				Point size = controls.get(i).computeSize(SWT.DEFAULT, SWT.DEFAULT, flushCache);
				int fixed = sizeAt(i);
				// A fixed size counts as its length along the axis; flexible children use their
				// preferred size.
				along += fixed >= 0 ? fixed : (vertical ? size.y : size.x);
				across = Math.max(across, vertical ? size.x : size.y);
			}
			// Adds one sash between each pair of children.
			if (controls.size() > 1) along += SASH_WIDTH * (controls.size() - 1);
			Point result = vertical ? new Point(across, along) : new Point(along, across);
			if (wHint != SWT.DEFAULT) result.x = wHint;
			if (hHint != SWT.DEFAULT) result.y = hHint;
			return result;
		}

		@Override
		protected void layout(Composite composite, boolean flushCache) {
			List<Control> controls = getControls();
			int count = controls.size();
			// 分隔条数量跟随子控件数量
			while (sashes.size() < Math.max(0, count - 1)) {
				// The index is captured per sash so its listener knows which pair it separates.
				final int index = sashes.size();
				Sash sash = new Sash(CSashForm.this, vertical ? SWT.HORIZONTAL : SWT.VERTICAL);
				sash.setBackground(getBackground());
				sash.addListener(SWT.Selection, new Listener() {
					@Override
					public void handleEvent(Event event) {
						// Intermediate drag events are ignored; only the final selection resizes
						// the neighbours.
						if (event.detail != SWT.DRAG) onSashMoved(index, event);
					}
				});
				sashes.add(sash);
			}
			while (sashes.size() > Math.max(0, count - 1)) {
				// Sashes left over after children were removed are disposed from the end.
				sashes.remove(sashes.size() - 1).dispose();
			}
			if (count == 0) return;

			Rectangle area = getClientArea();
			// Example: width 501 with three children leaves 495 after two sashes; sizes {100, -1,
			// -1} give rest 395, split as 197 and 198.
			int total = (vertical ? area.height : area.width) - SASH_WIDTH * (count - 1);
			int fixedSum = 0, flexible = 0;
			for (int i = 0; i < count; i++) {
				if (sizeAt(i) >= 0) fixedSum += sizeAt(i);
				else flexible++;
			}
			// Fixed sizes that exceed the space leave the flexible children at zero.
			int rest = Math.max(0, total - fixedSum);
			int pos = vertical ? area.y : area.x;
			for (int i = 0; i < count; i++) {
				int size;
				if (sizeAt(i) >= 0) {
					size = sizeAt(i);
				} else {
					// 剩余空间平分, 余数给最后一个
					size = rest / flexible;
					// The last flexible child takes whatever remains, so integer rounding loses no
					// pixels.
					if (--flexible == 0) size = rest;
					rest -= size;
				}
				// 最后一个子控件不越出面板
				if (i == count - 1) size = Math.max(0, Math.min(size, (vertical ? area.y + area.height : area.x + area.width) - pos));
				if (vertical) {
					controls.get(i).setBounds(area.x, pos, area.width, size);
				} else {
					controls.get(i).setBounds(pos, area.y, size, area.height);
				}
				pos += size;
				if (i < count - 1) {
					if (vertical) {
						sashes.get(i).setBounds(area.x, pos, area.width, SASH_WIDTH);
					} else {
						sashes.get(i).setBounds(pos, area.y, SASH_WIDTH, area.height);
					}
					pos += SASH_WIDTH;
				}
			}
		}
	}
}
