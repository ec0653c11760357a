/*
 * A serializable holder for one nullable Long, preRecid, moved through a single getter and setter.
 */
package cn.jalsavel.web.form.weixin;

import java.io.Serializable;

/**
 * 微信历史对话信息。
 */
public class WxDialogInfoHisForm implements Serializable {

	private static final long serialVersionUID = 1L;

	private Long preRecid;

	public WxDialogInfoHisForm() {
	}

	public Long getPreRecid() {
		return preRecid;
	}

	public void setPreRecid(Long preRecid) {
		this.preRecid = preRecid;
	}
}
