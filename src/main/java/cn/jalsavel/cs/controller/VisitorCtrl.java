/*
 * Shows the conversation for whatever is selected in the visitor list. A visitor switches the main
 * shell to the split panel and the message panel, makes that visitor current in MessageCtrl and,
 * when shortcuts exist, shows the visitor card. A colleague does the same except for the card.
 */
package cn.jalsavel.cs.controller;

import cn.jalsavel.frame.widgets.CSashForm;
import cn.jalsavel.main.KSMessage;
import cn.jalsavel.main.MainCtrl;
import cn.jalsavel.main.MainShell;
import cn.jalsavel.main.dialoglist.DialogListCtrl;
import cn.jalsavel.main.shortcut.ShortcutCtrl;
import cn.jalsavel.web.form.individual.PcCustomerInfo;
import cn.jalsavel.web.form.onlinecs.TdVisitorInfoForm;

/**
 * 访客列表中选中的对象：访客或同事的对话显示在对话区。在界面线程调用。
 */
public class VisitorCtrl {

	public VisitorCtrl() {
	}

	/** 显示访客 recId 的对话和名片；分组行（没有这个访客）不处理 */
	public void selectVisitor(String visitorId, Long recId) {
		// Group rows have no visitor form, so the lookup returns null and nothing changes.
		TdVisitorInfoForm visitor = DialogListCtrl.getInstance().getVisitorForm(recId);
		MainShell shell = MainCtrl.getInstance().getMainShell();
		// A closed or missing main shell also ends the call, so nothing touches disposed widgets.
		if (visitor == null || shell == null || shell.isDisposed()) {
			return;
		}
		// The panels are shown before the current visitor is set, so the message panel exists when
		// it receives the visitor.
		shell.showPanel(CSashForm.class);
		shell.showMessagePanel(KSMessage.class);
		MainCtrl.getInstance().getMessageCtrl().setCurrentVisitor(visitor);
		ShortcutCtrl shortcutCtrl = MainCtrl.getInstance().getShortcutCtrl();
		// The card is shown only when a shortcut controller is present.
		if (shortcutCtrl != null) {
			shortcutCtrl.showVisitorCard(visitorId, recId);
		}
	}

	/** 显示与同事的对话 */
	public void selectColleague(PcCustomerInfo colleague) {
		MainShell shell = MainCtrl.getInstance().getMainShell();
		if (colleague == null || shell == null || shell.isDisposed()) {
			return;
		}
		shell.showPanel(CSashForm.class);
		shell.showMessagePanel(KSMessage.class);
		MainCtrl.getInstance().getMessageCtrl().setCurrentColleague(colleague);
	}
}
