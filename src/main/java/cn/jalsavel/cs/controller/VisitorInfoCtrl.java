/*
 * Edits a visitor's display name in a small dialog. The dialog fills its one text field from the
 * visitor form, rejects a blank name, and sends visitorId and the trimmed name to the core service
 * as oc_visitor_rename. Only when the server replies with success is the new name written back
 * into the same visitor form and the dialog closed.
 */
package cn.jalsavel.cs.controller;

import cn.jalsavel.cs.maintool.leaveword.LeaveWordDialog;
import cn.jalsavel.cs.util.KSUtil;
import cn.jalsavel.frame.contents.KsCommCommandImpl;
import cn.jalsavel.frame.validate.KSValidateDialog;
import cn.jalsavel.main.MainCtrl;
import cn.jalsavel.resource.Messages;
import cn.jalsavel.web.form.onlinecs.TdVisitorInfoForm;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * 访客信息：修改访客名称。
 */
public class VisitorInfoCtrl {

	/**
	 * 打开访客名称修改窗口；保存时提交到核心服务器，服务器再通知各客服（3/45）。
	 */
	public void openVisitorInfo(Shell shell, TdVisitorInfoForm visitor) {
		// A new dialog is created on each call, bound to the caller's visitor form.
		new VisitorNameDialog(shell, visitor).open();
	}

	private static class VisitorNameDialog extends LeaveWordDialog {

		private final TdVisitorInfoForm visitor;
		private Text nameText;

		VisitorNameDialog(Shell parentShell, TdVisitorInfoForm visitor) {
			super(parentShell);
			this.visitor = visitor;
		}

		@Override
		public void setSize(Shell shell) {
			// Sets only the title; the size is left to the base dialog.
			shell.setText(Messages.visitor_name_changetip);
		}

		@Override
		public void crateLeave(Composite parent) {
			parent.setLayout(frameUtil.createGridLayout(2));
			projectGuiUtil.createRightLabel(parent, Messages.visitor_name + "：");
			nameText = projectGuiUtil.createText(parent, SWT.BORDER);
			GridData data = new GridData(GridData.FILL_HORIZONTAL);
			data.widthHint = 200;
			nameText.setLayoutData(data);
			nameText.setText(KSUtil.getString(visitor.getVisitorName()));
		}

		@Override
		public void saveData() {
			final String name = nameText.getText().trim();
			// The name is trimmed first, so whitespace alone counts as empty. The error is shown
			// and nothing is sent.
			if (name.length() == 0) {
				KSValidateDialog.showError(getShell(), KSValidateDialog.getRequiredMessage(Messages.visitor_name));
				return;
			}
			Map<String, Object> params = new HashMap<String, Object>();
			params.put("visitorId", visitor.getVisitorId());
			params.put("visitorName", name);
			// The progress bar is turned on before the request.
			setProgressBarVisible(true);
			MainCtrl.request("oc_visitor_rename", params, new KsCommCommandImpl(this) {
				@Override
				public void onSuccess(Object result) {
					// The caller's form is changed only after the server accepts the name. On
					// failure the form keeps the old name and the dialog stays open.
					visitor.setVisitorName(name);
					close();
				}
			});
		}

		@Override
		public void addListener() {
		}
	}
}
