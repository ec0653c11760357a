/*
 * Dialog for adding a department or renaming an existing one, chosen by whether the shared form
 * already has an id. crateLeave builds a labelled name field and then fills it through initData.
 * saveData validates the name, writes it into the form and passes the form to the controller. When
 * the controller reports a result, the dialog adds or updates the department in the service list
 * and closes.
 */
package cn.jalsavel.cs.setup.servicemanage;

import cn.jalsavel.cs.controller.setup.ServiceManageCtrl;
import cn.jalsavel.cs.maintool.leaveword.LeaveWordDialog;
import cn.jalsavel.cs.util.KSUtil;
import cn.jalsavel.frame.contents.KsCommCommandImpl;
import cn.jalsavel.frame.validate.KSValidateDialog;
import cn.jalsavel.resource.Messages;
import cn.jalsavel.web.form.managecenter.McDepartmentInfoForm;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * <p>Title:部门编辑</p>
 */
public class ServiceDeptEdit extends LeaveWordDialog {

	private ServiceList serviceList;
	/**
	 * Form shared with the caller and changed in place: the name is set on save and, for a new
	 * department, the id from the result.
	 */
	private McDepartmentInfoForm deptForm;
	private ServiceManageCtrl manageCtrl;

	public ServiceDeptEdit(Shell parentShell,ServiceList serviceList,ServiceManageCtrl manageCtrl,McDepartmentInfoForm deptForm) {
		super(parentShell);
		this.serviceList = serviceList;
		this.deptForm = deptForm;
		this.manageCtrl = manageCtrl;
	}

	@Override
	public void setSize(Shell shell) {
		showProgress = false;
		showButtons = false;
		shell.setText(Messages.service_addbranch);
		shell.setSize(380, 130);
	}
	
	private Text branchNameText;
	
	@Override
	public void crateLeave(Composite parent) {
		Composite composite = new Composite(parent, SWT.NONE);
		GridLayout gridLayout = new GridLayout(2, false);
		gridLayout.marginTop = 10;
		gridLayout.marginLeft = 15;
		gridLayout.horizontalSpacing = 10;
		gridLayout.marginRight = 10;
		composite.setLayout(gridLayout);
		GridData gridData = new GridData(GridData.FILL_BOTH);
		composite.setLayoutData(gridData);

		projectGuiUtil.createRightLabel(composite, Messages.service_branchname + ":");
		branchNameText = projectGuiUtil.createText(composite, SWT.BORDER);
		// Typing stops at 20 characters, so longer names never reach the form.
		branchNameText.setTextLimit(20);
		branchNameText.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		
		addProgressBarAndButton(parent);
		addControlKeyListener(composite);
		// Must run after branchNameText exists, because initData writes the current name into it.
		initData();
	}
	
	@Override
	public void initData() {
		// A null id marks a new department, so the add title is shown; otherwise the modify title.
		if (deptForm.getDeptId()==null) setTopTitle(Messages.service_addbranch);
		else setTopTitle(Messages.service_modifybranch);
		branchNameText.setText(KSUtil.getString(deptForm.getDeptName()));
	}

	@Override
	public void addListener() {
	}

	@Override
	public void saveData() {
		// Trimming makes a whitespace-only name such as "   " empty, so it fails the required
		// check and nothing is saved.
		String deptName = KSUtil.getString(branchNameText.getText().trim());
		if (KSUtil.isEmpty(deptName)) KSValidateDialog.showMessage(getShell(), 
				KSValidateDialog.getRequiredMessage(Messages.service_branchname));
		else {
			deptForm.setDeptName(deptName);
			setProgressBarVisible(true);
			manageCtrl.saveDept(new KsCommCommandImpl(this) {
				@Override
				public void onResult(Object obj) {
					// a new department gets its id from the result
					if (deptForm.getDeptId() == null) {
						// The id is set before addDept, so the list receives the form with its new
						// id.
						deptForm.setDeptId((Integer)obj);
						serviceList.addDept(deptForm);
					} else {
						serviceList.updateDept(deptForm);
					}
					// Qualified with ServiceDeptEdit.this so the dialog, not the anonymous
					// command, is closed.
					ServiceDeptEdit.this.close();
				}
			}, deptForm);
		}
	}

}
