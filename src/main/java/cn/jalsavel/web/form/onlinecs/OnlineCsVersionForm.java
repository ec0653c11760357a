package cn.jalsavel.web.form.onlinecs;

import java.io.Serializable;

/**
 * 客户端版本信息。
 */
public class OnlineCsVersionForm implements Serializable {

	private static final long serialVersionUID = 1L;

	public OnlineCsVersionForm() {
	}
}
