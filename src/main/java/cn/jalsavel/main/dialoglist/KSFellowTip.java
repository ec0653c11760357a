/*
 * Borderless, always-on-top tooltip shell for a colleague row. The caller calls initFellowTip once
 * to create the label and sets the colleague; showAt then fills in the text and shows the shell.
 * The dialog count is the number of status-1 visitors whose current agent id equals the
 * colleague's id.
 */
package cn.jalsavel.main.dialoglist;

import cn.jalsavel.cs.util.KSUtil;
import cn.jalsavel.frame.SystemFrame;
import cn.jalsavel.resource.Messages;
import cn.jalsavel.web.form.individual.PcCustomerInfo;
import cn.jalsavel.web.form.onlinecs.TdVisitorInfoForm;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

/**
 * 自绘访客列表的同事提示：昵称、登录名、状态和他正在对话的访客数。
 */
public class KSFellowTip extends Shell {

	private Label label;
	private PcCustomerInfo customerInfo;

	public KSFellowTip(Shell parent, int style) {
		// ON_TOP and NO_TRIM are always added to the caller's style.
		super(parent, style | SWT.ON_TOP | SWT.NO_TRIM);
	}

	/**
	 * Turns off SWT's check that forbids subclassing Shell.
	 */
	@Override
	protected void checkSubclass() {
	}

	/** 建好提示的内容区 */
	public void initFellowTip() {
		label = KSVistorTip.createTipLabel(this, 6, 4, SWT.NONE);
	}

	public void setCustomerInfo(PcCustomerInfo customerInfo) {
		this.customerInfo = customerInfo;
	}

	/**
	 * 在 at（屏幕坐标）显示当前同事的提示。
	 * @param itemRect 同事行的区域（列表坐标）
	 */
	public void showAt(Point at, Rectangle itemRect) {
		if (customerInfo == null) {
			// Without a colleague, the tip stays as it is.
			return;
		}
		DialogListCtrl ctrl = DialogListCtrl.getInstance();
		Integer csId = customerInfo.getCustomerId();
		int dialogs = 0;
		for (TdVisitorInfoForm visitor : ctrl.getVisitorsByStatus(1)) {
			if (csId != null && csId.equals(visitor.getCurCsId())) dialogs++;
		}
		StringBuilder sb = new StringBuilder();
		sb.append(KSUtil.getString(customerInfo.getNickName()));
		sb.append(" (").append(KSUtil.getString(customerInfo.getUserName())).append(")");
		sb.append("\n").append(SystemFrame.getInstance().getStatusTypeText(ctrl.getColleagueStatus(csId)));
		sb.append("\n").append(Messages.dl_visitor_dialoging).append("：").append(dialogs).append(Messages.base_pieces);
		label.setText(sb.toString());
		// Resizes to the new text before moving, so the shell fits its contents.
		pack();
		setLocation(at);
		setVisible(true);
	}
}
