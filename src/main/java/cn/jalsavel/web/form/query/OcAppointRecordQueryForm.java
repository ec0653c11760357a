/*
 * A serializable bean of appointment search criteria. It mirrors OcAppointRecordForm but omits its
 * id, connectWay, customerId, addtime and updateCsId fields.
 */
package cn.jalsavel.web.form.query;

import java.io.Serializable;

/**
 * 预约挂号单查询条件；ifSee 为 null 表示不限。
 */
public class OcAppointRecordQueryForm implements Serializable {

	private static final long serialVersionUID = 1L;

	private String appId;
	/**
	 * Each time is a single string, not a from/to pair, so a range search cannot be expressed with
	 * this form alone.
	 */
	private String apptime;
	private String patient;
	private String sex;
	private String age;
	private String office;
	private String doctor;
	/**
	 * To ask for unseen records, use Boolean.FALSE rather than null, because null is the
	 * unrestricted case. Unboxing a null value here would throw.
	 */
	private Boolean ifSee;
	private String seetime;
	private String remark;

	public OcAppointRecordQueryForm() {
	}

	public String getAppId() {
		return appId;
	}

	public void setAppId(String appId) {
		this.appId = appId;
	}

	public String getApptime() {
		return apptime;
	}

	public void setApptime(String apptime) {
		this.apptime = apptime;
	}

	public String getPatient() {
		return patient;
	}

	public void setPatient(String patient) {
		this.patient = patient;
	}

	public String getSex() {
		return sex;
	}

	public void setSex(String sex) {
		this.sex = sex;
	}

	public String getAge() {
		return age;
	}

	public void setAge(String age) {
		this.age = age;
	}

	public String getOffice() {
		return office;
	}

	public void setOffice(String office) {
		this.office = office;
	}

	public String getDoctor() {
		return doctor;
	}

	public void setDoctor(String doctor) {
		this.doctor = doctor;
	}

	public Boolean getIfSee() {
		return ifSee;
	}

	public void setIfSee(Boolean ifSee) {
		this.ifSee = ifSee;
	}

	public String getSeetime() {
		return seetime;
	}

	public void setSeetime(String seetime) {
		this.seetime = seetime;
	}

	public String getRemark() {
		return remark;
	}

	public void setRemark(String remark) {
		this.remark = remark;
	}
}
