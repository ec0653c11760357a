/*
 * Handles acknowledgements of my sent messages in invitation dialogs. It finds the visitor for the
 * dialog's recId in the dialog list and restarts the invite timeout when that visitor has status 3
 * and is served by me.
 */
package cn.jalsavel.cs.controller;

import cn.jalsavel.cs.util.KSUtil;
import cn.jalsavel.main.dialoglist.DialogListCtrl;
import cn.jalsavel.socket.common.MessageBean;
import cn.jalsavel.web.form.onlinecs.TdVisitorInfoForm;

/**
 * 邀请访客对话：我邀请中的访客收到我的消息（4/10 应答）时，邀请还在进行，重新计邀请超时。
 */
public class OnlineCsInviteCtrl {

	public OnlineCsInviteCtrl() {
	}

	/** 我给访客的消息已发出（receiverIds 为 String[]{recId}） */
	public void onMessageSent(MessageBean bean) {
		Object ids = bean.getReceiverIds();
		// Only the first element of a String[] is used; an empty array, or null receiverIds, ends
		// the method below. Any other value is passed to getLong as it is.
		if (ids instanceof String[]) {
			ids = ((String[]) ids).length > 0 ? ((String[]) ids)[0] : null;
		}
		if (ids == null) {
			return;
		}
		Long recId = KSUtil.getLong(ids);
		DialogListCtrl ctrl = DialogListCtrl.getInstance();
		TdVisitorInfoForm visitor = ctrl.getVisitorForm(recId);
		if (visitor != null && KSUtil.getInt(visitor.getCurStatus()) == 3 && ctrl.isMe(visitor.getCurCsId())) {
			ctrl.resetInviteTime(recId);
		}
	}
}
