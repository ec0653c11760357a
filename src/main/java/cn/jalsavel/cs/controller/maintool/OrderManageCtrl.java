/*
 * Manages appointment records in the order window. It pages through them with conditions read live
 * from queryForm, which the advanced query window edits in place. It also opens edit dialogs on
 * copies and saves those through oc_appoint_add or oc_appoint_update. After a save, the list is
 * re-queried from page 1 for a new record or refreshed in place for an edit, with the saved id
 * marked for selection first.
 */
package cn.jalsavel.cs.controller.maintool;

import cn.jalsavel.cs.maintool.orderdalmedico.OrderEdite;
import cn.jalsavel.cs.maintool.orderdalmedico.OrderEditeDialog;
import cn.jalsavel.cs.maintool.orderdalmedico.OrderManageShell;
import cn.jalsavel.cs.maintool.orderdalmedico.OrderQuery;
import cn.jalsavel.frame.contents.KsCommCommand;
import cn.jalsavel.frame.contents.KsCommCommandImpl;
import cn.jalsavel.main.KSMessage;
import cn.jalsavel.main.MainCtrl;
import cn.jalsavel.web.form.onlinecs.OcAppointRecordForm;
import cn.jalsavel.web.form.onlinecs.TdVisitorInfoForm;
import cn.jalsavel.web.form.query.OcAppointRecordQueryForm;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.beanutils.BeanMap;
import org.apache.commons.beanutils.BeanUtils;

/**
 * 预约挂号单管理：按查询条件分页查询、添加、修改（核心服务 oc_appoint_*）。
 * 查询条件 queryForm 由高级查询窗口 OrderQuery 直接修改，然后调 doQuery()。
 */
public class OrderManageCtrl extends PagedQueryCtrl<OcAppointRecordForm> {

	private OrderManageShell shell;

	/** 当前的查询条件（高级查询窗口就地修改） */
	private OcAppointRecordQueryForm queryForm = new OcAppointRecordQueryForm();

	public OrderManageCtrl(OrderManageShell shell) {
		this.shell = shell;
	}

	/** 按当前条件从第一页查询 */
	public void doQuery() {
		queryPage(1);
	}

	/** 查询第 page 页：条件为 queryForm 的属性 */
	@Override
	public void queryPage(int page) {
		// The BeanMap wraps queryForm live, and request copies it into a new map, so the
		// conditions are taken as they are at this moment.
		request("oc_appoint_query", new BeanMap(queryForm), page, shell);
	}

	@Override
	protected void show(List<OcAppointRecordForm> list) {
		shell.showOrders(list, curPage, totalPage);
	}

	/**
	 * 打开添加（form 为 null）或修改窗口；修改的是 form 的副本，保存成功前表格里的数据不变。
	 */
	public OrderEditeDialog openEditor(OcAppointRecordForm form) {
		OcAppointRecordForm edited = new OcAppointRecordForm();
		if (form != null) {
			try {
				// Any property copy failure aborts opening with an unchecked exception. With a
				// null form, the new record starts empty.
				BeanUtils.copyProperties(edited, form);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}
		OrderEditeDialog dialog = new OrderEditeDialog(shell.getShell(), this, edited);
		dialog.setBlockOnOpen(false);
		dialog.open();
		return dialog;
	}

	/** 打开高级查询窗口，确定后按其条件查询 */
	public OrderQuery openQuery() {
		OrderQuery query = new OrderQuery(shell.getShell(), this, queryForm);
		query.setBlockOnOpen(false);
		query.open();
		return query;
	}

	/**
	 * 保存预约单（没有 id 为添加，否则修改），访客对话在最前面时带上正在接待的访客；成功后关闭编辑窗口、
	 * 刷新表格并选中这条记录，失败时提示错误，窗口保持打开。
	 */
	public void saveOrder(final OrderEdite dialog, final OcAppointRecordForm form) {
		// Every bean property of the form is sent, copied into a mutable map so visitorId can be
		// added.
		Map<Object, Object> params = new HashMap<Object, Object>(new BeanMap(form));
		TdVisitorInfoForm visitor = MainCtrl.getInstance().getMessageCtrl().getCurrentVisitor();
		// The visitor is attached only to new records, and only while a visitor is current and the
		// front panel's message class is KSMessage.
		if (form.getId() == null && visitor != null && KSMessage.class.equals(MainCtrl.getInstance().getCurrentPanel().getMessageClass())) params.put("visitorId", visitor.getVisitorId());
		KsCommCommandImpl command = new KsCommCommandImpl(dialog) {
			@Override
			public void onSuccess(Object result) {
				OcAppointRecordForm saved = (OcAppointRecordForm) result;
				// The edit dialog closes first; the order window may already be gone, hence the
				// disposed check.
				dialog.close();
				if (!shell.isDisposed()) {
					// The id is set before the query so that show can select the saved row when
					// the page arrives.
					shell.setSelectedId(saved.getId());
					// 新单排在最前面，回到第一页
					if (form.getId() == null) doQuery();
					else refresh();
				}
			}
		};
		command.setBusy(true);
		// The choice of action rests on the form's id, the same test that decides which refresh
		// runs.
		MainCtrl.request(form.getId() == null ? "oc_appoint_add" : "oc_appoint_update", params, command);
	}

	/**
	 * 查询某访客的预约单（添加时正在接待该访客的单子），回调收到 List&lt;OcAppointRecordForm&gt;，
	 * 供访客信息页用 HtmlUtil.parseOrder2Html 显示。
	 */
	public static void listVisitorOrders(String visitorId, KsCommCommand command) {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("visitorId", visitorId);
		MainCtrl.request("oc_appoint_visitor", params, command);
	}

}
