/*
 * Auto-reply tab: a title box and add, modify and delete buttons above a table of the cached
 * status responses. Add and modify check the title with doValidate, then pass the trimmed title to
 * SetupCtrl with this list as the callback target. Modify and delete need a selected row.
 * refreshData, which initData just calls, refills the table from the local memory cache. Selecting
 * a row copies its title into the box for editing.
 */
package cn.jalsavel.cs.setup.hiccup;

import cn.jalsavel.cs.controller.LocalSourceCtrl;
import cn.jalsavel.cs.controller.setup.SetupCtrl;
import cn.jalsavel.cs.setup.SetData;
import cn.jalsavel.cs.ui.PublicShell;
import cn.jalsavel.cs.util.KSUtil;
import cn.jalsavel.frame.validate.KSValidateDialog;
import cn.jalsavel.main.MainCtrl;
import cn.jalsavel.web.form.individual.PcStatusResponseForm;

import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;

/**
 * 设置窗口的自动回复页：状态自动回复（托盘“自动回复”子菜单里的各项）的添加、修改和删除。
 * 选中一项时其内容进入输入框，改后按“修改”保存。
 */
public class StatusResponseList extends PublicShell implements SetData {

	/**
	 * Serves as the input for add and modify and also shows the selected row's title.
	 */
	private Text titleText;

	private Table responseTable;

	public StatusResponseList(Composite parent) {
		super(parent);
		initData();
	}

	@Override
	public void createContent(Composite parent) {
		Composite panel = new Composite(parent, SWT.NONE);
		panel.setLayoutData(new GridData(GridData.FILL_BOTH));
		// Four columns: the text box, then the three buttons; the table below spans all four.
		panel.setLayout(new GridLayout(4, false));

		titleText = projectGuiUtil.createText(panel, SWT.BORDER);
		titleText.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		projectGuiUtil.createButton(panel, SWT.PUSH, "添加", new Listener() {
			public void handleEvent(Event event) {
				String message = doValidate();
				if (message != null) {
					KSValidateDialog.showMessage(getShell(), message);
				} else {
					// The title is trimmed before it is sent; doValidate has already rejected
					// blank input, e.g. "  " gets the required message.
					getCtrl().addStatusResponse(titleText.getText().trim(), StatusResponseList.this);
				}
			}
		});
		projectGuiUtil.createButton(panel, SWT.PUSH, "修改", new Listener() {
			public void handleEvent(Event event) {
				PcStatusResponseForm form = getSelected();
				// The selection is checked before the content, so with no row selected the
				// validation message is never shown.
				String message = form == null ? "请先选择一条自动回复" : doValidate();
				if (message != null) {
					KSValidateDialog.showMessage(getShell(), message);
				} else {
					// Updates by the selected row's reply id with the new title; the row's own
					// form is not changed here.
					getCtrl().updateStatusResponse(form.getReplyId(), titleText.getText().trim(), StatusResponseList.this);
				}
			}
		});
		projectGuiUtil.createButton(panel, SWT.PUSH, "删除", new Listener() {
			public void handleEvent(Event event) {
				PcStatusResponseForm form = getSelected();
				if (form == null) {
					KSValidateDialog.showMessage(getShell(), "请先选择一条自动回复");
				} else {
					getCtrl().deleteStatusResponse(form.getReplyId(), StatusResponseList.this);
				}
			}
		});

		responseTable = new Table(panel, SWT.BORDER | SWT.SINGLE | SWT.FULL_SELECTION);
		GridData data = new GridData(GridData.FILL_BOTH);
		data.horizontalSpan = 4;
		responseTable.setLayoutData(data);
		responseTable.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event event) {
				PcStatusResponseForm form = getSelected();
				// The box takes the selected row's title, or becomes empty when there is no
				// selection.
				titleText.setText(form == null ? "" : KSUtil.getString(form.getReplyTitle()));
			}
		});
	}

	@Override
	public void initData() {
		refreshData();
	}

	/** 显示缓存的自动回复，清空输入框 */
	@Override
	public void refreshData() {
		// Clearing the box stops a leftover title from being applied to a later selection.
		titleText.setText("");
		responseTable.removeAll();
		List<PcStatusResponseForm> responses = LocalSourceCtrl.getInstance().getLocalMemoryService().getStatusResponses();
		// A null cache means nothing is loaded, and the table stays empty.
		if (responses == null) return;
		for (PcStatusResponseForm form : responses) {
			TableItem item = new TableItem(responseTable, SWT.NONE);
			item.setText(KSUtil.getString(form.getReplyTitle()));
			// The row keeps its form as data, which getSelected reads back.
			item.setData(form);
		}
	}

	@Override
	public String doValidate() {
		// Whitespace-only titles count as empty.
		return titleText.getText().trim().length() == 0 ? KSValidateDialog.getRequiredMessage("自动回复") : null;
	}

	private PcStatusResponseForm getSelected() {
		// The table is single-selection, so only the first selected item can exist.
		return responseTable.getSelectionCount() == 0 ? null : (PcStatusResponseForm) responseTable.getSelection()[0].getData();
	}

	private SetupCtrl getCtrl() {
		return MainCtrl.getInstance().getSetupCtrl();
	}
}
