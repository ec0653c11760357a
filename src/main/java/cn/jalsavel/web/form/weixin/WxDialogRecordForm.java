/*
 * A serializable message record with a Long id, an Integer type code, the sender, the send time
 * and the text content, each nullable and moved through plain accessors. The Date in sendTime is
 * stored and returned as the same object, so changing it later changes the form.
 */
package cn.jalsavel.web.form.weixin;

import java.io.Serializable;
import java.util.Date;

/**
 * 微信对话记录。
 */
public class WxDialogRecordForm implements Serializable {

	private static final long serialVersionUID = 1L;

	private Long recId;
	private Integer recType;
	private String sender;
	private Date sendTime;
	private String content;

	public WxDialogRecordForm() {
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

	public Date getSendTime() {
		return sendTime;
	}

	public void setSendTime(Date sendTime) {
		this.sendTime = sendTime;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}
}
