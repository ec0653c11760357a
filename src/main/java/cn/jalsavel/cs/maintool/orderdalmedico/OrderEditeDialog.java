/*
 * Ties the inherited order form to an OrderManageCtrl. When the form submits, save2OrderTableData
 * passes both this dialog and the form to saveOrder, which lets the ctrl act on the dialog once
 * the reply arrives.
 */
package cn.jalsavel.cs.maintool.orderdalmedico;

import cn.jalsavel.cs.controller.maintool.OrderManageCtrl;
import cn.jalsavel.main.MainCtrl;
import cn.jalsavel.web.form.onlinecs.OcAppointRecordForm;

import org.eclipse.swt.widgets.Shell;

/**
 * 预约单管理里的添加、修改窗口：确定且必填项齐全后交给 OrderManageCtrl 保存，
 * 保存成功才关闭并刷新表格。
 */
public class OrderEditeDialog extends OrderEdite {

	private OrderManageCtrl orderManageCtrl;

	public OrderEditeDialog(Shell shell, OrderManageCtrl orderManageCtrl, OcAppointRecordForm appointForm) {
		super(shell, MainCtrl.getInstance().getShortcutCtrl(), appointForm);
		this.orderManageCtrl = orderManageCtrl;
	}

	@Override
	public void save2OrderTableData(OcAppointRecordForm appointForm) {
		orderManageCtrl.saveOrder(this, appointForm);
	}
}
