/*
 * Plain serializable message carrier with a getter and setter per field and no logic. actionType
 * and msgType are primitive ints, so an unset value reads 0, which is not among the listed action
 * codes. The Object-typed sender, receiver and content fields hold values of differing types, so
 * readers must check the type before casting.
 */
package cn.jalsavel.socket.common;

import java.io.Serializable;
import java.util.Date;

/**
 * socket 消息，以 XStream XML（根元素 messageBean）收发。
 * actionType：1 同事，2 访客，3 系统，4 本人请求的应答，5 提醒，7 微信，8 控制。
 */
public class MessageBean implements Serializable {

	private static final long serialVersionUID = 1L;

	private int actionType;
	private int msgType;
	// Integer（同事）、访客 id 等
	private Object senderId;
	private String senderName;
	// Integer、String[]、Long 等
	private Object receiverIds;
	// String、String[]、Object[]、Boolean、Long 或表单
	private Object msgContent;
	/**
	 * An Integer, so null means the message names no site.
	 */
	private Integer siteId;
	/**
	 * The getter returns the stored Date object itself.
	 */
	private Date sendTime;
	private String csType;
	// 本地消息 id（重发时用）
	private String languageType;

	/**
	 * Leaves every reference field null and both int codes at 0.
	 */
	public MessageBean() {
	}

	public int getActionType() {
		return actionType;
	}

	public void setActionType(int actionType) {
		this.actionType = actionType;
	}

	public int getMsgType() {
		return msgType;
	}

	public void setMsgType(int msgType) {
		this.msgType = msgType;
	}

	public Object getSenderId() {
		return senderId;
	}

	public void setSenderId(Object senderId) {
		this.senderId = senderId;
	}

	public String getSenderName() {
		return senderName;
	}

	public void setSenderName(String senderName) {
		this.senderName = senderName;
	}

	public Object getReceiverIds() {
		return receiverIds;
	}

	public void setReceiverIds(Object receiverIds) {
		this.receiverIds = receiverIds;
	}

	public Object getMsgContent() {
		return msgContent;
	}

	public void setMsgContent(Object msgContent) {
		this.msgContent = msgContent;
	}

	public Integer getSiteId() {
		return siteId;
	}

	public void setSiteId(Integer siteId) {
		this.siteId = siteId;
	}

	public Date getSendTime() {
		return sendTime;
	}

	public void setSendTime(Date sendTime) {
		this.sendTime = sendTime;
	}

	public String getCsType() {
		return csType;
	}

	public void setCsType(String csType) {
		this.csType = csType;
	}

	public String getLanguageType() {
		return languageType;
	}

	public void setLanguageType(String languageType) {
		this.languageType = languageType;
	}
}
