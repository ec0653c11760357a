/*
 * A serializable bean for one message in an ongoing conversation. It has the same five fields as
 * OcHdDialogRecordForm plus localId and localStatus.
 */
package cn.jalsavel.web.form.onlinecs;

import java.io.Serializable;
import java.util.Date;

/**
 * 当前对话记录。localStatus 为 12 时表示发送失败，可重发。
 */
public class TdDialogRecordForm implements Serializable {

	private static final long serialVersionUID = 1L;

	private Long recId;
	private Integer recType;
	private String sender;
	private Date addTime;
	private String recContent;
	/**
	 * localId and recId are distinct fields, so a record can carry one while the other is still
	 * null.
	 */
	private Long localId;
	/**
	 * This is a boxed Integer, so null is a state distinct from every status code, including the
	 * failed-send value.
	 */
	private Integer localStatus;

	public TdDialogRecordForm() {
	}

	public Long getRecId() {
		return recId;
	}

	public void setRecId(Long recId) {
		this.recId = recId;
	}

	public Integer getRecType() {
		return recType;
	}

	public void setRecType(Integer recType) {
		this.recType = recType;
	}

	public String getSender() {
		return sender;
	}

	public void setSender(String sender) {
		this.sender = sender;
	}

	public Date getAddTime() {
		return addTime;
	}

	public void setAddTime(Date addTime) {
		this.addTime = addTime;
	}

	public String getRecContent() {
		return recContent;
	}

	public void setRecContent(String recContent) {
		this.recContent = recContent;
	}

	public Long getLocalId() {
		return localId;
	}

	public void setLocalId(Long localId) {
		this.localId = localId;
	}

	public Integer getLocalStatus() {
		return localStatus;
	}

	public void setLocalStatus(Integer localStatus) {
		this.localStatus = localStatus;
	}
}
