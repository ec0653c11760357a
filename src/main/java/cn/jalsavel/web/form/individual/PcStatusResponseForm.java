/*
 * A serializable bean pairing a reply's numeric id with its title. Both fields start as null on a
 * new instance and change only through their setters.
 */
package cn.jalsavel.web.form.individual;

import java.io.Serializable;

/**
 * 状态自动回复。
 */
public class PcStatusResponseForm implements Serializable {

	private static final long serialVersionUID = 1L;

	private Integer replyId;
	private String replyTitle;

	public PcStatusResponseForm() {
	}

	public Integer getReplyId() {
		return replyId;
	}

	public void setReplyId(Integer replyId) {
		this.replyId = replyId;
	}

	public String getReplyTitle() {
		return replyTitle;
	}

	public void setReplyTitle(String replyTitle) {
		this.replyTitle = replyTitle;
	}
}
