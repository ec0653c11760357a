/*
 * Context menu for WeChat contacts. One Menu is created for the owner and reused. showMenu can
 * dispose the old items, then works out the effective status. It adds either an accept item, or
 * the transfer submenus plus an end item, and each item calls into the KSMicroCtrl singleton.
 * Passing a null form disposes the menu, and the instance is no longer usable after that.
 */
package cn.jalsavel.main.dialoglist.Micro;

import cn.jalsavel.cs.controller.KSMicroCtrl;
import cn.jalsavel.cs.controller.SocketCtrl;
import cn.jalsavel.cs.util.KSUtil;
import cn.jalsavel.web.form.individual.PcCustomerInfo;
import cn.jalsavel.web.form.weixin.WxVisitorDialogForm;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;

/**
 * 微信联系人的右键菜单：等待接待的可“接入”；我接待中的可“转接给”“强制转接给”在线的同事或“结束对话”。
 */
public class KSMicroMenu {

	private final Menu menu;
	private final KSMicroCtrl ctrl = KSMicroCtrl.getInstance();

	public KSMicroMenu(Control owner) {
		menu = new Menu(owner);
	}

	/**
	 * 按联系人的状态重建菜单并在鼠标处弹出；form 为 null 时关闭并释放菜单（调用方随后不再用它）。
	 * @param status 访客状态（1 对话中、4 等待接待、6 已离开）；最近联系人列表给 6，这时看 form 的状态
	 * @param rebuild 为 true 时先去掉旧菜单项
	 */
	public void showMenu(final WxVisitorDialogForm form, int status, boolean rebuild) {
		if (form == null) {
			if (!menu.isDisposed()) menu.dispose();
			return;
		}
		if (rebuild) {
			// Without rebuild, the new items are appended to whatever the menu already holds.
			for (MenuItem item : menu.getItems()) item.dispose();
		}
		if (status == 6) {
			// This maps the status for the recent-contacts list. A contact still in history stays
			// at 6, which gets no actions. A contact with no current agent becomes 4, which can be
			// accepted. Any other contact becomes 1, in dialog.
			status = KSUtil.isTrue(form.getHasInHis()) ? 6 : form.getCurCusId() == null ? 4 : 1;
		}
		if (status == 4) {
			item(menu, "接入", new Listener() {
				public void handleEvent(Event e) {
					ctrl.take(form);
				}
			});
		} else if (status == 1 && SocketCtrl.getInstance().isMe(form.getCurCusId())) {
			colleagues(form, "转接给", false);
			colleagues(form, "强制转接给", true);
			item(menu, "结束对话", new Listener() {
				public void handleEvent(Event e) {
					ctrl.end(form);
				}
			});
		}
		// An empty menu is never shown, for example for a contact in dialog with another agent.
		if (menu.getItemCount() > 0) menu.setVisible(true);
	}

	/** 在线同事的子菜单 */
	private void colleagues(final WxVisitorDialogForm form, String text, final boolean forced) {
		MenuItem cascade = new MenuItem(menu, SWT.CASCADE);
		cascade.setText(text);
		Menu sub = new Menu(cascade);
		cascade.setMenu(sub);
		for (final PcCustomerInfo c : ctrl.localMemoryService.getOnlineCustomers()) {
			// The current agent is skipped, so no one can transfer a contact to themselves.
			if (SocketCtrl.getInstance().isMe(c.getCustomerId())) continue;
			item(sub, KSUtil.getString(c.getNickName()), new Listener() {
				public void handleEvent(Event e) {
					ctrl.transfer(form, c.getCustomerId(), forced);
				}
			});
		}
		// The submenu is disabled when no other colleague is online. The forced submenu is also
		// disabled while ctrl.isForcedTransfer() is true.
		cascade.setEnabled(sub.getItemCount() > 0 && !(forced && ctrl.isForcedTransfer()));
	}

	private static void item(Menu parent, String text, Listener listener) {
		MenuItem item = new MenuItem(parent, SWT.PUSH);
		item.setText(text);
		item.addListener(SWT.Selection, listener);
	}
}
