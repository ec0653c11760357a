/*
 * Serializable bean for the mobile message settings of one generated code, with a getter and
 * setter per field and no logic. The two comma-separated fields are stored as raw Strings;
 * splitting and checking them is left to callers.
 */
package cn.jalsavel.web.form.generatecode2;

import java.io.Serializable;

/**
 * 手机留言配置。leaveField、leaveRequired 为逗号分隔的字段名。
 */
public class Gc2MobileCfgForm implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Integer key of the code these settings belong to; null until set.
	 */
	private Integer codeId;
	private String leaveTitle;
	private String leavePhone;
	private String leaveEmail;
	/**
	 * The title, phone, email and SMS settings are all free Strings; no format is enforced here.
	 */
	private String leaveSMS;
	/**
	 * Kept raw; for example, "name,phone" stays one String until a caller splits it at the comma.
	 */
	private String leaveField;
	private String leaveRequired;
	/**
	 * The only numeric setting besides codeId; null until set.
	 */
	private Integer leavePhoneType;

	public Gc2MobileCfgForm() {
	}

	public Integer getCodeId() {
		return codeId;
	}

	public void setCodeId(Integer codeId) {
		this.codeId = codeId;
	}

	public String getLeaveTitle() {
		return leaveTitle;
	}

	public void setLeaveTitle(String leaveTitle) {
		this.leaveTitle = leaveTitle;
	}

	public String getLeavePhone() {
		return leavePhone;
	}

	public void setLeavePhone(String leavePhone) {
		this.leavePhone = leavePhone;
	}

	public String getLeaveEmail() {
		return leaveEmail;
	}

	public void setLeaveEmail(String leaveEmail) {
		this.leaveEmail = leaveEmail;
	}

	public String getLeaveSMS() {
		return leaveSMS;
	}

	public void setLeaveSMS(String leaveSMS) {
		this.leaveSMS = leaveSMS;
	}

	public String getLeaveField() {
		return leaveField;
	}

	public void setLeaveField(String leaveField) {
		this.leaveField = leaveField;
	}

	public String getLeaveRequired() {
		return leaveRequired;
	}

	public void setLeaveRequired(String leaveRequired) {
		this.leaveRequired = leaveRequired;
	}

	public Integer getLeavePhoneType() {
		return leavePhoneType;
	}

	public void setLeavePhoneType(Integer leavePhoneType) {
		this.leavePhoneType = leavePhoneType;
	}
}
