/*
 * A serializable bean with a single text field, recordTrack, which is null until its setter is
 * called; no parsing happens here.
 */
package cn.jalsavel.web.form.onlinecs;

import java.io.Serializable;

/**
 * 免费电话记录。
 */
public class OcFreePhoneRecordForm implements Serializable {

	private static final long serialVersionUID = 1L;

	private String recordTrack;

	public OcFreePhoneRecordForm() {
	}

	public String getRecordTrack() {
		return recordTrack;
	}

	public void setRecordTrack(String recordTrack) {
		this.recordTrack = recordTrack;
	}
}
