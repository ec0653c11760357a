/*
 * A serializable bean for one message left by a visitor: contact details, topic and content, when
 * it was left, and when and by whom it was handled.
 */
package cn.jalsavel.web.form.onlinecs;

import java.io.Serializable;
import java.util.Date;

/**
 * 留言。
 */
public class OcLeavewordForm implements Serializable {

	private static final long serialVersionUID = 1L;

	private Long leaveId;
	private Date leaveTime;
	private String username;
	/**
	 * Phone and email are plain strings with no format check, so any text, including an empty
	 * string, is kept as given.
	 */
	private String phone;
	private String email;
	private String leaveTopic;
	private String leaveContent;
	/**
	 * dealTime and cusName are independent fields; setting one does not set the other. Both start
	 * null, and no order is enforced between leaveTime and dealTime.
	 */
	private Date dealTime;
	private String cusName;

	public OcLeavewordForm() {
	}

	public Long getLeaveId() {
		return leaveId;
	}

	public void setLeaveId(Long leaveId) {
		this.leaveId = leaveId;
	}

	public Date getLeaveTime() {
		return leaveTime;
	}

	public void setLeaveTime(Date leaveTime) {
		this.leaveTime = leaveTime;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getPhone() {
		return phone;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getLeaveTopic() {
		return leaveTopic;
	}

	public void setLeaveTopic(String leaveTopic) {
		this.leaveTopic = leaveTopic;
	}

	public String getLeaveContent() {
		return leaveContent;
	}

	public void setLeaveContent(String leaveContent) {
		this.leaveContent = leaveContent;
	}

	public Date getDealTime() {
		return dealTime;
	}

	public void setDealTime(Date dealTime) {
		this.dealTime = dealTime;
	}

	public String getCusName() {
		return cusName;
	}

	public void setCusName(String cusName) {
		this.cusName = cusName;
	}
}
