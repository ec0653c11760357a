/*
 * A serializable bean for one message between two staff members. It links sender and receiver ids
 * with the sender's name, the message text and the send time.
 */
package cn.jalsavel.web.form.onlinecs;

import java.io.Serializable;
import java.sql.Timestamp;

/**
 * 同事对话记录（本地表 DIALOGRECORD_COLLEAGUE）。
 */
public class OcColleagueDialogRecordForm implements Serializable {

	private static final long serialVersionUID = 1L;

	private Integer id;
	private Integer senderId;
	private Integer receiverId;
	private String senderName;
	private String recContent;
	/**
	 * This field uses java.sql.Timestamp rather than java.util.Date, so it keeps nanosecond
	 * precision and maps directly to a JDBC timestamp column.
	 */
	private Timestamp sendTime;

	public OcColleagueDialogRecordForm() {
	}

	public Integer getId() {
		return id;
	}

	public void setId(Integer id) {
		this.id = id;
	}

	public Integer getSenderId() {
		return senderId;
	}

	public void setSenderId(Integer senderId) {
		this.senderId = senderId;
	}

	public Integer getReceiverId() {
		return receiverId;
	}

	public void setReceiverId(Integer receiverId) {
		this.receiverId = receiverId;
	}

	public String getSenderName() {
		return senderName;
	}

	public void setSenderName(String senderName) {
		this.senderName = senderName;
	}

	public String getRecContent() {
		return recContent;
	}

	public void setRecContent(String recContent) {
		this.recContent = recContent;
	}

	public Timestamp getSendTime() {
		return sendTime;
	}

	public void setSendTime(Timestamp sendTime) {
		this.sendTime = sendTime;
	}
}
