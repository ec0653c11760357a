/*
 * Service management tab listing the company's departments from the local cache. Add opens
 * ServiceDeptEdit on a new empty form, and modify opens it on a copy of the selected one. The edit
 * dialog receives this list, so it can call addDept or updateDept. Both rewrite the cached
 * department list from the table rows. After any change the cache therefore mirrors the table's
 * order and row data.
 */
package cn.jalsavel.cs.setup.servicemanage;

import cn.jalsavel.cs.controller.LocalSourceCtrl;
import cn.jalsavel.cs.controller.setup.ServiceManageCtrl;
import cn.jalsavel.cs.ui.PublicShell;
import cn.jalsavel.cs.util.KSUtil;
import cn.jalsavel.frame.validate.KSValidateDialog;
import cn.jalsavel.resource.Messages;
import cn.jalsavel.web.form.managecenter.McDepartmentInfoForm;

import java.util.ArrayList;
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
 * 设置窗口的客服管理页：公司的部门列表，添加部门和修改部门名称（ServiceDeptEdit）。
 * 保存成功后列表和缓存的部门（LocalMemoryService.getDepartments）随之更新。
 */
public class ServiceList extends PublicShell {

	/**
	 * Created once per list and passed to every edit dialog opened from here.
	 */
	private ServiceManageCtrl manageCtrl;

	private Table deptTable;

	public ServiceList(Composite parent) {
		super(parent);
		// Created after super and before initData; initData itself only reads the cache.
		manageCtrl = new ServiceManageCtrl();
		initData();
	}

	@Override
	public void createContent(Composite parent) {
		Composite panel = new Composite(parent, SWT.NONE);
		panel.setLayoutData(new GridData(GridData.FILL_BOTH));
		panel.setLayout(new GridLayout(2, false));

		deptTable = new Table(panel, SWT.BORDER | SWT.SINGLE | SWT.FULL_SELECTION);
		GridData data = new GridData(GridData.FILL_BOTH);
		// Spans both button rows so the two buttons stack at its right.
		data.verticalSpan = 2;
		deptTable.setLayoutData(data);
		deptTable.addListener(SWT.DefaultSelection, new Listener() {
			public void handleEvent(Event event) {
				editDept();
			}
		});
		projectGuiUtil.createButton(panel, SWT.PUSH, Messages.service_addbranch, new Listener() {
			public void handleEvent(Event event) {
				openEdit(new McDepartmentInfoForm());
			}
		}).setLayoutData(new GridData(SWT.FILL, SWT.TOP, false, false));
		// This button grabs the spare vertical space, which keeps both buttons at the top beside
		// the table.
		projectGuiUtil.createButton(panel, SWT.PUSH, Messages.service_modifybranch, new Listener() {
			public void handleEvent(Event event) {
				editDept();
			}
		}).setLayoutData(new GridData(SWT.FILL, SWT.TOP, false, true));
	}

	/** 显示缓存的部门 */
	@Override
	public void initData() {
		// Clearing first means a second call doesn't duplicate rows.
		deptTable.removeAll();
		List<McDepartmentInfoForm> depts = LocalSourceCtrl.getInstance().getLocalMemoryService().getDepartments();
		if (depts == null) return;
		for (McDepartmentInfoForm form : depts) {
			newItem(form);
		}
	}

	/** 列表末尾加上新部门（已有 id） */
	public void addDept(McDepartmentInfoForm deptForm) {
		newItem(deptForm);
		// The cache is rebuilt from the table after the row is added.
		storeDepts();
	}

	/** 按 deptId 换成修改后的部门 */
	public void updateDept(McDepartmentInfoForm deptForm) {
		for (TableItem item : deptTable.getItems()) {
			// deptForm must have a non-null deptId. Every matching row is replaced; if none
			// matches, the table is unchanged but the cache is still rewritten.
			if (deptForm.getDeptId().equals(((McDepartmentInfoForm) item.getData()).getDeptId())) {
				item.setText(KSUtil.getString(deptForm.getDeptName()));
				item.setData(deptForm);
			}
		}
		storeDepts();
	}

	private void newItem(McDepartmentInfoForm form) {
		TableItem item = new TableItem(deptTable, SWT.NONE);
		item.setText(KSUtil.getString(form.getDeptName()));
		item.setData(form);
	}

	/** 列表里的部门存回缓存 */
	private void storeDepts() {
		List<McDepartmentInfoForm> depts = new ArrayList<McDepartmentInfoForm>();
		for (TableItem item : deptTable.getItems()) {
			// The cache follows table order, so a newly added department ends up last.
			depts.add((McDepartmentInfoForm) item.getData());
		}
		LocalSourceCtrl.getInstance().getLocalMemoryService().setDepartments(depts);
	}

	/** 修改选中的部门：编辑的是副本，保存成功才换进列表 */
	private void editDept() {
		if (deptTable.getSelectionCount() == 0) {
			KSValidateDialog.showMessage(getShell(), "请先选择一个部门");
			return;
		}
		McDepartmentInfoForm selected = (McDepartmentInfoForm) deptTable.getSelection()[0].getData();
		// Only the id and name are copied; any other fields of the selected form are not carried
		// into the edit.
		McDepartmentInfoForm copy = new McDepartmentInfoForm();
		copy.setDeptId(selected.getDeptId());
		copy.setDeptName(selected.getDeptName());
		openEdit(copy);
	}

	private void openEdit(McDepartmentInfoForm form) {
		ServiceDeptEdit edit = new ServiceDeptEdit(getShell(), this, manageCtrl, form);
		// Non-blocking: openEdit returns at once, and the dialog holds this list for later calls.
		edit.setBlockOnOpen(false);
		edit.open();
	}
}
