/*
 * A serializable type with no fields; an instance carries no data beyond its class.
 */
package cn.jalsavel.web.form.onlinecs;

import java.io.Serializable;

/**
 * 访客信息变更。
 */
public class TdVisitorInfoForChangeForm implements Serializable {

	private static final long serialVersionUID = 1L;

	public TdVisitorInfoForChangeForm() {
	}
}
