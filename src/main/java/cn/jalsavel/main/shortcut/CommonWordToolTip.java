/*
 * One borderless, always-on-top shell is reused for every hovered row. showFor sets the row's full
 * text and sizes the tip to fit, wrapping at MAX_WIDTH. It places the tip just below the row, or
 * above it when the screen is too short, and clamps it to the monitor's client area.
 */
package cn.jalsavel.main.shortcut;

import cn.jalsavel.cs.util.KS;
import cn.jalsavel.cs.util.KSUtil;
import cn.jalsavel.main.dialoglist.KSVistorTip;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TreeItem;

/**
 * 常用语树的悬浮提示：鼠标停在常用语上时，在该行下方（屏幕下方放不下时在上方）显示其全文（树项的 KS.TEXT 数据），不超出屏幕的可用区域。
 */
public class CommonWordToolTip {

	/**
	 * Widest tip in pixels; longer text wraps onto more lines.
	 */
	private static final int MAX_WIDTH = 300;

	private final Shell tip;
	private final Label label;

	public CommonWordToolTip(Shell parent) {
		// NO_FOCUS keeps keyboard focus in the tree while the tip is shown.
		tip = new Shell(parent, SWT.ON_TOP | SWT.TOOL | SWT.NO_FOCUS);
		label = KSVistorTip.createTipLabel(tip, 5, 3, SWT.WRAP);
	}

	/**
	 * 显示该项的提示，或（item 为 null 或 show 为假时）隐藏。
	 */
	public void showFor(TreeItem item, boolean show) {
		if (tip.isDisposed()) return;
		// A missing or empty text hides the tip rather than showing an empty box.
		String text = item == null ? "" : KSUtil.getString(item.getData(KS.TEXT));
		if (!show || item == null || item.isDisposed() || text.length() == 0) {
			tip.setVisible(false);
			return;
		}
		label.setText(text);
		// First the single-line size. It is replaced below only when that is wider than MAX_WIDTH.
		Point size = tip.computeSize(SWT.DEFAULT, SWT.DEFAULT);
		// 换行后的高按 Label 实得的宽（减去左右各 5 的边距，再加上下各 3）算：FillLayout 给 Label 的宽不减边距，算出的行数会少
		if (size.x > MAX_WIDTH) size = tip.computeSize(MAX_WIDTH, label.computeSize(MAX_WIDTH - 10, SWT.DEFAULT).y + 6);
		Rectangle bounds = item.getBounds();
		// Anchored 10 px right of the row's left edge and 2 px below its bottom, in display
		// coordinates.
		Point at = item.getParent().toDisplay(bounds.x + 10, bounds.y + bounds.height + 2);
		Rectangle area = item.getParent().getMonitor().getClientArea();
		// Moving up by the row height plus tip height plus 4 puts the tip's bottom 2 px above the
		// row's top.
		if (at.y + size.y > area.y + area.height) at.y -= bounds.height + size.y + 4;
		// Clamping keeps the tip on screen. With area x 0, width 1920, a 300 px tip and at.x 1800,
		// x becomes min(1800, 1620) = 1620.
		tip.setBounds(Math.max(area.x, Math.min(at.x, area.x + area.width - size.x)), Math.max(area.y, at.y), size.x, size.y);
		tip.setVisible(true);
	}
}
