/*
 * A serializable row of the WeChat contact list; the tests match rows by wxId and compare curCusId
 * after a transfer. lastRecId, curCusId and hasInHis are boxed, so an unset value reads as null,
 * not 0 or false.
 */
package cn.jalsavel.web.form.weixin;

import java.io.Serializable;

/**
 * 微信访客对话（最近联系人）。
 */
public class WxVisitorDialogForm implements Serializable {

	private static final long serialVersionUID = 1L;

	private String wxId;
	private Long lastRecId;
	private Integer curCusId;
	private Boolean hasInHis;

	public WxVisitorDialogForm() {
	}

	public String getWxId() {
		return wxId;
	}

	public void setWxId(String wxId) {
		this.wxId = wxId;
	}

	public Long getLastRecId() {
		return lastRecId;
	}

	public void setLastRecId(Long lastRecId) {
		this.lastRecId = lastRecId;
	}

	public Integer getCurCusId() {
		return curCusId;
	}

	public void setCurCusId(Integer curCusId) {
		this.curCusId = curCusId;
	}

	public Boolean getHasInHis() {
		return hasInHis;
	}

	public void setHasInHis(Boolean hasInHis) {
		this.hasInHis = hasInHis;
	}
}
