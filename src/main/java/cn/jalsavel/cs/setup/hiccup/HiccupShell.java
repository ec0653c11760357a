/*
 * A non-modal settings dialog with three tabs: auto reply, generate code and service management.
 * createCenter builds each tab's panel, then selects the tab index given to the constructor.
 * selectTab can switch tabs later.
 */
package cn.jalsavel.cs.setup.hiccup;

import cn.jalsavel.cs.setup.generatecode.GenerateCodeList;
import cn.jalsavel.cs.setup.servicemanage.ServiceList;
import cn.jalsavel.cs.ui.KSPublicDialog;
import cn.jalsavel.resource.Messages;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;

/**
 * 设置窗口：自动回复、生成代码、客服管理各为一页。不阻塞主窗口，由 SetupCtrl.openSetupShell(tab) 打开。
 */
public class HiccupShell extends KSPublicDialog {

	/** 自动回复页 */
	public static final int AUTO_ANSWER_TAB = 0;
	/** 生成代码页 */
	public static final int GENERATE_CODE_TAB = 1;
	/** 客服管理（部门）页 */
	public static final int SERVICE_MANAGE_TAB = 2;

	/**
	 * Index of the tab to show first, meant to be one of the three constants.
	 */
	private final int tab;

	private TabFolder tabFolder;

	public HiccupShell(Shell parentShell, int tab) {
		super(parentShell);
		this.tab = tab;
		// Clears the application-modal bit from the inherited style so the main window stays
		// usable.
		setShellStyle(getShellStyle() & ~SWT.APPLICATION_MODAL);
	}

	@Override
	public void setSize(Shell shell) {
		shell.setText("设置");
		shell.setSize(560, 420);
	}

	@Override
	public void createCenter(Composite parent) {
		tabFolder = new TabFolder(parent, SWT.TOP);
		tabFolder.setLayoutData(new GridData(GridData.FILL_BOTH));
		// The order tabs are added in fixes their indices, which must match AUTO_ANSWER_TAB,
		// GENERATE_CODE_TAB and SERVICE_MANAGE_TAB.
		addTab(Messages.statustype_autoanswer, new StatusResponseList(tabFolder));
		addTab("生成代码", new GenerateCodeList(tabFolder));
		addTab("客服管理", new ServiceList(tabFolder));
		selectTab(tab);
	}

	private void addTab(String text, Control control) {
		TabItem item = new TabItem(tabFolder, SWT.NONE);
		item.setText(text);
		item.setControl(control);
	}

	/** 切到一页（AUTO_ANSWER_TAB 等） */
	public void selectTab(int index) {
		// Requires createCenter to have run, since tabFolder is created there.
		tabFolder.setSelection(index);
	}

	@Override
	public void addListener() {
	}
}
