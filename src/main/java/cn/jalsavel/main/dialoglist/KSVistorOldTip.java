/*
 * Shows a hover tip beside a row of an SWT Tree. show looks the visitor up by record id through
 * DialogListCtrl and, if needed, creates a borderless tool shell whose label is styled by
 * KSVistorTip.createTipLabel. It fills the label with KSVistorTip.describe and places the shell
 * with KSVistorTip.fitOnScreen. hide only makes the shell invisible, so the next show reuses the
 * same shell and label.
 */
package cn.jalsavel.main.dialoglist;

import cn.jalsavel.web.form.onlinecs.TdVisitorInfoForm;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TreeItem;

/**
 * 旧版访客列表（KSVisitorListOld）的访客提示：鼠标停在访客行上时在行的右边显示访客的信息。
 */
public class KSVistorOldTip {

	private final Shell parent;
	private Shell tip;
	private Label label;

	public KSVistorOldTip(Shell parent) {
		this.parent = parent;
	}

	/** 提示窗口（关掉后再建） */
	private void create() {
		tip = new Shell(parent, SWT.TOOL | SWT.NO_FOCUS | SWT.ON_TOP | SWT.NO_TRIM);
		label = KSVistorTip.createTipLabel(tip, 6, 4, SWT.NONE);
	}

	/**
	 * 在访客行 item 的右边显示访客 recId 的提示；访客已不在或行已移除时不显示。
	 */
	public void show(TreeItem item, Long recId) {
		TdVisitorInfoForm visitor = DialogListCtrl.getInstance().getVisitorForm(recId);
		// These checks run after the lookup but before any widget work. A removed row or an
		// unknown visitor therefore shows nothing, and a tip that is already visible stays as it
		// was.
		if (parent.isDisposed() || item == null || item.isDisposed() || visitor == null) {
			return;
		}
		if (tip == null || tip.isDisposed()) {
			create();
		}
		label.setText(KSVistorTip.describe(visitor));
		tip.pack();
		Rectangle bounds = item.getBounds();
		Point itemLeftTop = item.getParent().toDisplay(bounds.x, bounds.y);
		// The tip aims 10 pixels past the row's right edge. The row's screen left-top point is
		// passed as well, so fitOnScreen can move the tip to the left of the row when the right
		// side has no room.
		Point at = item.getParent().toDisplay(bounds.x + bounds.width + 10, bounds.y);
		tip.setLocation(KSVistorTip.fitOnScreen(at, tip.getSize(), itemLeftTop));
		tip.setVisible(true);
	}

	public void hide() {
		if (tip != null && !tip.isDisposed()) {
			tip.setVisible(false);
		}
	}
}
