/*
 * Builds and pops up the visitor list's context menu. show first disposes any earlier popup, then
 * asks actionsFor which actions fit the visitor's status, the agent's privileges and whether this
 * agent serves the visitor. It creates one push item for each action. Each item's listener calls
 * Action.run with the visitor's record id, and run forwards that id to the matching SocketCtrl
 * singleton request. The menu field holds only the latest popup, so each call replaces the one
 * before.
 */
package cn.jalsavel.main.dialoglist;

import cn.jalsavel.cs.controller.SocketCtrl;
import cn.jalsavel.enums.Privileges;
import cn.jalsavel.web.form.onlinecs.TdVisitorInfoForm;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;

/**
 * 访客列表的右键菜单：只有列表本身对该状态的访客能做的操作。
 * 等待接入：接入；浏览中：邀请、直接对话（按权限）；转给我的：接受、放弃转接；我发出的邀请：取消邀请。
 * 分组行和没有操作的访客不弹菜单。
 */
public class KSVisitorMenu {

	/** 菜单上的操作 */
	enum Action {
		ACCEPT("接入对话"),
		INVITE("邀请对话"),
		DIRECT("直接对话"),
		PICKUP("接受转接"),
		GIVE_UP("放弃转接"),
		LEAVE_INVITE("取消邀请");

		final String text;

		private Action(String text) {
			this.text = text;
		}

		/**
		 * Each of the six constants maps to exactly one SocketCtrl request for the given record
		 * id, so selecting an item sends one request.
		 */
		void run(Long recId) {
			SocketCtrl socket = SocketCtrl.getInstance();
			switch (this) {
				case ACCEPT: socket.acceptVisitor(recId); break;
				case INVITE: socket.inviteVisitor(recId); break;
				case DIRECT: socket.dirDialog(recId); break;
				case PICKUP: socket.pickupVisitor(recId); break;
				case GIVE_UP: socket.giveUpTurn(recId); break;
				case LEAVE_INVITE: socket.leaveInvite(recId); break;
			}
		}
	}

	private final Control parent;
	private Menu menu;

	public KSVisitorMenu(Control parent) {
		this.parent = parent;
	}

	/**
	 * 弹出访客的菜单。
	 * @param form 访客，分组行为 null
	 * @param status 访客状态，分组行为 0
	 * @param myId 我的客服 id
	 * @param csId 接待该访客的客服 id
	 */
	public void show(final TdVisitorInfoForm form, Integer status, Integer myId, Integer csId) {
		// The previous popup is disposed before anything else, so repeated right-clicks do not
		// pile up menus. This also runs when the new visitor has no actions, so the old menu goes
		// away either way.
		if (menu != null && !menu.isDisposed()) {
			menu.dispose();
		}
		// Group rows (form null) get an empty list and so no menu. Because of this, the listeners
		// below can call form.getRecId() without a null check.
		List<Action> actions = form == null ? new ArrayList<Action>() : actionsFor(status, myId, csId);
		if (actions.isEmpty()) {
			return;
		}
		menu = new Menu(parent);
		for (final Action action : actions) {
			MenuItem item = new MenuItem(menu, SWT.PUSH);
			item.setText(action.text);
			item.addSelectionListener(new SelectionAdapter() {
				public void widgetSelected(SelectionEvent e) {
					action.run(form.getRecId());
				}
			});
		}
		menu.setVisible(true);
	}

	/** 该状态的访客可做的操作 */
	static List<Action> actionsFor(Integer status, Integer myId, Integer csId) {
		List<Action> actions = new ArrayList<Action>();
		// This is true only when myId is non-null and equals csId. For example, myId 7 with csId 7
		// gives true, and csId null gives false. This keeps pickup, give-up and cancel-invite off
		// visitors served by other agents.
		boolean mine = myId != null && myId.equals(csId);
		DialogListCtrl ctrl = DialogListCtrl.getInstance();
		// A null status counts as 0, which matches no branch and gives an empty list. Status 4
		// offers accept. Status 5 offers invite and direct dialog, each only with its privilege.
		// Statuses 2 and 3 also require mine.
		int s = status == null ? 0 : status.intValue();
		if (s == 4) {
			actions.add(Action.ACCEPT);
		} else if (s == 5) {
			if (ctrl.privileges.hasPrivilege(Privileges.RE_INVITEVISITOR.name())) actions.add(Action.INVITE);
			if (ctrl.privileges.hasPrivilege(Privileges.RE_DIRDIALOG.name())) actions.add(Action.DIRECT);
		} else if (s == 2 && mine) {
			actions.add(Action.PICKUP);
			actions.add(Action.GIVE_UP);
		} else if (s == 3 && mine) {
			actions.add(Action.LEAVE_INVITE);
		}
		return actions;
	}
}
