/*
 * A serializable bean for one line of a robot conversation: sender, time, content, and a flag
 * separating robot lines from human ones.
 */
package cn.jalsavel.web.form.onlinecs;

import java.io.Serializable;
import java.util.Date;

/**
 * 机器人对话记录。
 */
public class OcRobotRecordForm implements Serializable {

	private static final long serialVersionUID = 1L;

	private String sender;
	private Date addTime;
	private String content;
	/**
	 * A boxed Boolean whose getter is getIsRobot rather than an is-getter, because bean-style
	 * is-prefixed getters apply only to primitive boolean. A null value here is neither robot nor
	 * human.
	 */
	private Boolean isRobot;

	public OcRobotRecordForm() {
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

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public Boolean getIsRobot() {
		return isRobot;
	}

	public void setIsRobot(Boolean isRobot) {
		this.isRobot = isRobot;
	}
}
