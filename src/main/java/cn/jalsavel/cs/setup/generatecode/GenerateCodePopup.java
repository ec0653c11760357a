/*
 * Base class for dialogs opened from a code window. LeaveWordDialog's crateLeave hook is routed to
 * the subclass's createContentsCode, which normally builds the position bar first with
 * createTitlePanel. setCurPosition writes into that bar, so createTitlePanel must have run before
 * it. The language combo exists only if showLanguage was still true when the bar was built.
 * getCurCodeShell and getCurCtrl reach the code window and the controller through MainCtrl.
 */
package cn.jalsavel.cs.setup.generatecode;

import cn.jalsavel.cs.controller.setup.GenerateCodeCtrl;
import cn.jalsavel.cs.maintool.leaveword.LeaveWordDialog;
import cn.jalsavel.cs.util.KSUtil;
import cn.jalsavel.main.MainCtrl;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

/**
 * 生成代码的设置窗口（从代码窗口 GenerateCodeShell 打开）：顶部是位置栏（代码名称 &gt; 设置项），
 * 下面由子类在 createContentsCode 中创建；确定调用 saveData()。
 */
public abstract class GenerateCodePopup extends LeaveWordDialog {

	/** 位置栏是否带语言选择（子类在 setSize 中关掉） */
	protected boolean showLanguage = true;

	/** 代码的语言版本（showLanguage 时才有） */
	protected Combo languageCombo;

	private Label positionLabel;

	public GenerateCodePopup(Shell parentShell) {
		super(parentShell);
	}

	@Override
	public void crateLeave(Composite parent) {
		// This is the only content hook; subclasses supply the body.
		createContentsCode(parent);
	}

	/** 创建窗口主体，通常先调 createTitlePanel */
	public abstract void createContentsCode(Composite parent);

	/** 位置栏 */
	public void createTitlePanel(Composite parent) {
		Composite panel = new Composite(parent, SWT.NONE);
		panel.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		GridLayout layout = new GridLayout(2, false);
		layout.marginLeft = 10;
		panel.setLayout(layout);
		// positionLabel is assigned only here, so setCurPosition needs this method to have run
		// first.
		positionLabel = projectGuiUtil.createLabel(panel, SWT.NONE, "");
		positionLabel.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		// showLanguage is read only while the bar is built; changing it later has no effect on an
		// existing bar.
		if (showLanguage) {
			languageCombo = frameUtil.createLanguageCombo(panel, null);
		}
	}

	/** 位置栏显示各级名称，如 {代码名称, 手机留言} 显示为 "代码名称 > 手机留言" */
	public void setCurPosition(String[] names) {
		StringBuilder sb = new StringBuilder();
		for (String name : names) {
			// The separator goes only between names: {A, B, C} gives "A > B > C", and an empty
			// array gives an empty label.
			sb.append(sb.length() > 0 ? " > " : "").append(KSUtil.getString(name));
		}
		positionLabel.setText(sb.toString());
		// Re-lays out the bar so the label width fits the new text.
		positionLabel.getParent().layout();
	}

	public Shell getShellKs() {
		return getShell();
	}

	/** 打开本窗口的代码窗口 */
	public GenerateCodeShell getCurCodeShell() {
		return getCurCtrl().getCodeShell();
	}

	public GenerateCodeCtrl getCurCtrl() {
		return MainCtrl.getInstance().getSetupCtrl().getGenerateCodeCtrl();
	}
}
