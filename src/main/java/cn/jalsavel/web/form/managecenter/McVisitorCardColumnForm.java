/*
 * A serializable type with no fields; an instance carries no data beyond its class.
 */
package cn.jalsavel.web.form.managecenter;

import java.io.Serializable;

/**
 * 访客名片栏目。
 */
public class McVisitorCardColumnForm implements Serializable {

	private static final long serialVersionUID = 1L;

	public McVisitorCardColumnForm() {
	}
}
