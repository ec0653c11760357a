/*
 * A serializable type with no fields; constructing it yields an instance that carries no data.
 */
package cn.jalsavel.web.form.individual;

import java.io.Serializable;

/**
 * 状态自动回复明细。
 */
public class PcStatusResponseDetailForm implements Serializable {

	private static final long serialVersionUID = 1L;

	public PcStatusResponseDetailForm() {
	}
}
