/*
 * A serializable type with no fields; an instance carries no data at all.
 */
package cn.jalsavel.web.form.onlinecs;

import java.io.Serializable;

/**
 * 访客名片（本地保存）。
 */
public class OcVisitorCardSubForm implements Serializable {

	private static final long serialVersionUID = 1L;

	public OcVisitorCardSubForm() {
	}
}
