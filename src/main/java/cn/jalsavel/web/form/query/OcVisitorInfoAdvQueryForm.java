/*
 * A serializable type with no fields; an instance carries no data beyond its class.
 */
package cn.jalsavel.web.form.query;

import java.io.Serializable;

/**
 * 历史访客高级查询条件。
 */
public class OcVisitorInfoAdvQueryForm implements Serializable {

	private static final long serialVersionUID = 1L;

	public OcVisitorInfoAdvQueryForm() {
	}
}
