/*
 * Passes the selected WeChat dialog to the shortcut area. It acts only when the main window exists
 * and its message area shows KSMicroMessage; a selection shows that user's card, and a null wxId
 * clears the profile panel.
 */
package cn.jalsavel.cs.controller;

import cn.jalsavel.cs.micro.KSMicroDatum;
import cn.jalsavel.cs.micro.KSMicroMessage;
import cn.jalsavel.main.MainCtrl;
import cn.jalsavel.main.MainShell;

/**
 * 当前的微信对话（最近联系人里选中的）：微信对话在对话区最前面时，快捷区跟着显示这个微信用户的资料。
 */
public class MicroDialogCtrl {

	public MicroDialogCtrl() {
	}

	/** 选中一个微信对话；wxId 为 null 表示没有选中的（资料面板清空） */
	public void setCurrentDialog(String wxId, Long lastRecId) {
		MainShell shell = MainCtrl.getInstance().getMainShell();
		if (shell == null || !KSMicroMessage.class.equals(shell.getMessageClass())) return;
		if (wxId != null) {
			MainCtrl.getInstance().getShortcutCtrl().showVisitorCard(wxId, lastRecId);
		} else {
			// The profile panel may not exist yet, and then there is nothing to clear.
			KSMicroDatum datum = shell.getShortcut().getMicroDatum();
			if (datum != null) datum.showVisitor(null, null);
		}
	}
}
