/*
 * A serializable type with no fields; an instance carries no data beyond its class.
 */
package cn.jalsavel.web.form.onlinecs;

import java.io.Serializable;

/**
 * 当前访客（简要）。
 */
public class TdVisitorInfoSubForm implements Serializable {

	private static final long serialVersionUID = 1L;

	public TdVisitorInfoSubForm() {
	}
}
