/*
 * An empty serializable bean that declares only a serial version and a no-argument constructor.
 */
package cn.jalsavel.web.form.onlinecs;

import java.io.Serializable;

/**
 * 客服的站点与区域。
 */
public class OcCustomerSiteAndAreaForm implements Serializable {

	private static final long serialVersionUID = 1L;

	public OcCustomerSiteAndAreaForm() {
	}
}
