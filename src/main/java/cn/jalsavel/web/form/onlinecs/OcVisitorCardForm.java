/*
 * A serializable bean linking a Long record id to a text visitor id. Both start null and are set
 * independently through their setters.
 */
package cn.jalsavel.web.form.onlinecs;

import java.io.Serializable;

/**
 * 访客名片。
 */
public class OcVisitorCardForm implements Serializable {

	private static final long serialVersionUID = 1L;

	private Long recId;
	private String visitorId;

	public OcVisitorCardForm() {
	}

	public Long getRecId() {
		return recId;
	}

	public void setRecId(Long recId) {
		this.recId = recId;
	}

	public String getVisitorId() {
		return visitorId;
	}

	public void setVisitorId(String visitorId) {
		this.visitorId = visitorId;
	}
}
