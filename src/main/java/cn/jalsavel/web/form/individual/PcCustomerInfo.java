/*
 * A plain serializable bean describing one customer-service staff member. Each field is read and
 * written only through its own getter and setter, with no checks or derived values.
 */
package cn.jalsavel.web.form.individual;

import java.io.Serializable;

/**
 * 客服人员。PCCustomerStatus：1 在线，2 忙碌，3 离开，4 离线。
 */
public class PcCustomerInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	private Integer customerId;
	private Integer compId;
	private String nickName;
	private String userName;
	/**
	 * This is a boxed Integer, so null means no status was set. Nothing in this class limits it to
	 * the four documented codes.
	 */
	private Integer PCCustomerStatus;

	public PcCustomerInfo() {
	}

	public Integer getCustomerId() {
		return customerId;
	}

	public void setCustomerId(Integer customerId) {
		this.customerId = customerId;
	}

	public Integer getCompId() {
		return compId;
	}

	public void setCompId(Integer compId) {
		this.compId = compId;
	}

	public String getNickName() {
		return nickName;
	}

	public void setNickName(String nickName) {
		this.nickName = nickName;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	/**
	 * The getter keeps the field's two leading capitals, so bean-style property mapping exposes
	 * the property under the PCCustomerStatus spelling rather than a decapitalised one.
	 */
	public Integer getPCCustomerStatus() {
		return PCCustomerStatus;
	}

	public void setPCCustomerStatus(Integer PCCustomerStatus) {
		this.PCCustomerStatus = PCCustomerStatus;
	}
}
