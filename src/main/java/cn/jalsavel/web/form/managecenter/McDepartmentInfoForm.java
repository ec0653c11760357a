/*
 * A serializable bean carrying a department id and name, each null until its setter is called. No
 * other logic or validation lives here.
 */
package cn.jalsavel.web.form.managecenter;

import java.io.Serializable;

/**
 * 部门。
 */
public class McDepartmentInfoForm implements Serializable {

	private static final long serialVersionUID = 1L;

	private Integer deptId;
	private String deptName;

	public McDepartmentInfoForm() {
	}

	public Integer getDeptId() {
		return deptId;
	}

	public void setDeptId(Integer deptId) {
		this.deptId = deptId;
	}

	public String getDeptName() {
		return deptName;
	}

	public void setDeptName(String deptName) {
		this.deptName = deptName;
	}
}
