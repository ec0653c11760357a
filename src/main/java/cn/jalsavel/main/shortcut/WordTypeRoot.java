/*
 * Dialog asking whether a new top-level phrase category belongs to the company or to the current
 * user, using two radio buttons with company preselected. It overrides the base dialog's sizing,
 * content and save hooks; saveData stores the choice and closes the dialog.
 */
package cn.jalsavel.main.shortcut;

import cn.jalsavel.cs.maintool.leaveword.LeaveWordDialog;
import cn.jalsavel.resource.Messages;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Shell;

/**
 * 新建一级常用语分类时问所属：公司的还是个人的。open() 等到关闭；
 * 确定后 getOptionStatus() 为真，getType() 为 1（公司）或 0（个人）。
 */
public class WordTypeRoot extends LeaveWordDialog {

	private Button companyButton;
	private boolean optionStatus;
	/**
	 * Defaults to company, so getType returns 1 even when saveData never ran; check
	 * getOptionStatus first.
	 */
	private int type = 1;

	public WordTypeRoot(Shell shell) {
		super(shell);
		showProgress = false;
	}

	@Override
	public void setSize(Shell shell) {
		shell.setSize(300, 180);
		shell.setText(Messages.word_newtype);
	}

	@Override
	public void crateLeave(Composite parent) {
		Composite content = new Composite(parent, SWT.NONE);
		content.setLayoutData(new GridData(GridData.FILL_BOTH));
		GridLayout layout = new GridLayout(1, false);
		layout.marginWidth = 20;
		layout.marginHeight = 12;
		content.setLayout(layout);
		projectGuiUtil.createLabel(content, SWT.NONE, Messages.word_belongtype + "：");
		companyButton = projectGuiUtil.createButton(content, SWT.RADIO);
		companyButton.setText("公司的分类");
		// SWT groups radio buttons that share a parent, so preselecting company leaves exactly one
		// of the two selected.
		companyButton.setSelection(true);
		Button personButton = projectGuiUtil.createButton(content, SWT.RADIO);
		personButton.setText("我个人的分类");
	}

	@Override
	public void addListener() {
	}

	@Override
	public void saveData() {
		// Only the company button is kept as a field; when it is not selected, the personal button
		// is.
		type = companyButton.getSelection() ? 1 : 0;
		optionStatus = true;
		close();
	}

	/** 是否按了确定 */
	public boolean getOptionStatus() {
		return optionStatus;
	}

	/** 所属：1 公司，0 个人 */
	public int getType() {
		return type;
	}
}
