/*
 * Stacks two visitor list widgets in a StackLayout. Both receive the controller's visitor
 * collection at construction, and the controller gets this panel through setDialogList. Only the
 * top control is shown; showList switches it and calls layout, which StackLayout needs in order to
 * apply the change. A double click on a top-level colleague row in the old list opens a chat with
 * that colleague.
 */
package cn.jalsavel.main;

import cn.jalsavel.cs.controller.LocalSourceCtrl;
import cn.jalsavel.frame.ResourceInterface;
import cn.jalsavel.main.dialoglist.DialogListCtrl;
import cn.jalsavel.main.dialoglist.KSVisitorList;
import cn.jalsavel.main.dialoglist.KSVisitorListOld;
import cn.jalsavel.web.form.individual.PcCustomerInfo;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.TreeItem;

/**
 * 访客列表面板：叠放旧版列表（KSVisitorListOld，先显示）和自绘列表（KSVisitorList），
 * 两者显示同样的访客（都由 DialogListCtrl 更新），showList 把其中一个放到最前面。
 */
public class KSDialogList extends Composite implements ResourceInterface {

	private final StackLayout stack = new StackLayout();
	private final KSVisitorListOld visitorListOld;
	private final KSVisitorList visitorList;

	public KSDialogList(Composite parent) {
		super(parent, SWT.NONE);
		setLayout(stack);
		DialogListCtrl ctrl = DialogListCtrl.getInstance();
		visitorListOld = new KSVisitorListOld(this, SWT.SINGLE | SWT.V_SCROLL, this);
		visitorListOld.setDialogListCtrl(ctrl);
		visitorList = new KSVisitorList(this, SWT.NONE);
		// The old list starts on top until showList changes it.
		stack.topControl = visitorListOld;
		ctrl.setDialogList(this);
		visitorListOld.setVisitors(ctrl.getVisitors());
		visitorList.setVisitors(ctrl.getVisitors());
		// 旧版列表：双击同事行与他对话
		visitorListOld.addMouseListener(new MouseAdapter() {
			public void mouseDoubleClick(MouseEvent e) {
				TreeItem item = visitorListOld.getItem(new Point(e.x, e.y));
				// The double click is handled only for the left button, on a row under the
				// pointer, with an Integer colleagueId, at the top level; child rows are ignored.
				if (e.button != 1 || item == null || !(item.getData("colleagueId") instanceof Integer) || item.getParentItem() != null) {
					return;
				}
				// The colleague is looked up by id in local memory and handed to the visitor
				// controller.
				PcCustomerInfo colleague = LocalSourceCtrl.getInstance().getLocalMemoryService().getCustomerById((Integer) item.getData("colleagueId"));
				MainCtrl.getInstance().getVisitorCtrl().selectColleague(colleague);
			}
		});
	}

	/** 把这一类的列表（KSVisitorList.class 或 KSVisitorListOld.class）放到最前面 */
	public void showList(Class<?> listClass) {
		// Any class other than KSVisitorList, including null, selects the old list.
		Control top = KSVisitorList.class.equals(listClass) ? visitorList : visitorListOld;
		// The layout call is skipped when the requested list is already on top.
		if (stack.topControl != top) {
			stack.topControl = top;
			layout();
		}
	}

	public KSVisitorListOld getVisitorListOld() {
		return visitorListOld;
	}

	public KSVisitorList getVisitorList() {
		return visitorList;
	}
}
