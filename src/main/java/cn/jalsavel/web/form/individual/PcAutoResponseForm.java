/*
 * An empty serializable type with no fields; only its no-argument constructor builds it.
 */
package cn.jalsavel.web.form.individual;

import java.io.Serializable;

/**
 * 自动应答。
 */
public class PcAutoResponseForm implements Serializable {

	private static final long serialVersionUID = 1L;

	public PcAutoResponseForm() {
	}
}
