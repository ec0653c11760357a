/*
 * A settings tab that lists the company's code configurations in a table and opens the selected
 * one in a code window. initData asks GenerateCodeCtrl to load the codes, passing this list, and
 * setCodes fills the table with them. Double-click and the open button both go through openCode,
 * which hands the selected row's form to the controller.
 */
package cn.jalsavel.cs.setup.generatecode;

import cn.jalsavel.cs.controller.setup.GenerateCodeCtrl;
import cn.jalsavel.cs.ui.PublicShell;
import cn.jalsavel.cs.util.KSUtil;
import cn.jalsavel.frame.validate.KSValidateDialog;
import cn.jalsavel.main.MainCtrl;
import cn.jalsavel.web.form.generatecode2.Gc2BasicCfgForm;

import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;

/**
 * 设置窗口的生成代码页：公司的代码列表，双击或“打开”打开代码窗口。
 */
public class GenerateCodeList extends PublicShell {

	private Table codeTable;

	public GenerateCodeList(Composite parent) {
		super(parent);
		initData();
	}

	@Override
	public void createContent(Composite parent) {
		Composite panel = new Composite(parent, SWT.NONE);
		panel.setLayoutData(new GridData(GridData.FILL_BOTH));
		panel.setLayout(new GridLayout(2, false));

		codeTable = new Table(panel, SWT.BORDER | SWT.SINGLE | SWT.FULL_SELECTION);
		codeTable.setLayoutData(new GridData(GridData.FILL_BOTH));
		// DefaultSelection fires on a double-click or Enter on a row.
		codeTable.addListener(SWT.DefaultSelection, new Listener() {
			public void handleEvent(Event event) {
				openCode();
			}
		});
		projectGuiUtil.createButton(panel, SWT.PUSH, "打开", new Listener() {
			public void handleEvent(Event event) {
				openCode();
			}
		}).setLayoutData(new GridData(SWT.FILL, SWT.TOP, false, false));
	}

	@Override
	public void initData() {
		getCtrl().loadCodes(this);
	}

	/** 显示载入的代码 */
	public void setCodes(List<Gc2BasicCfgForm> codes) {
		// Rows are replaced, not merged; codes must be non-null, and an empty list leaves the
		// table empty.
		codeTable.removeAll();
		for (Gc2BasicCfgForm form : codes) {
			TableItem item = new TableItem(codeTable, SWT.NONE);
			item.setText(KSUtil.getString(form.getCodeName()));
			// The row keeps its form as data, which openCode reads back.
			item.setData(form);
		}
	}

	private void openCode() {
		// The table is single-selection, so there is at most one row; with none, a message is
		// shown and nothing opens.
		if (codeTable.getSelectionCount() == 0) {
			KSValidateDialog.showMessage(getShell(), "请先选择一个代码");
			return;
		}
		getCtrl().openCodeShell(getShell(), (Gc2BasicCfgForm) codeTable.getSelection()[0].getData());
	}

	/**
	 * Looked up on each call rather than stored.
	 */
	private GenerateCodeCtrl getCtrl() {
		return MainCtrl.getInstance().getSetupCtrl().getGenerateCodeCtrl();
	}
}
