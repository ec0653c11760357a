/*
 * A serializable bean carrying a site's numeric id and display name. CsLoginNewForm1 holds a list
 * of these, and both fields stay null until set.
 */
package cn.jalsavel.web.form.managecenter;

import java.io.Serializable;

/**
 * 公司站点。
 */
public class McCompanySiteInfoForm implements Serializable {

	private static final long serialVersionUID = 1L;

	private Integer siteId;
	private String siteName;

	public McCompanySiteInfoForm() {
	}

	public Integer getSiteId() {
		return siteId;
	}

	public void setSiteId(Integer siteId) {
		this.siteId = siteId;
	}

	public String getSiteName() {
		return siteName;
	}

	public void setSiteName(String siteName) {
		this.siteName = siteName;
	}
}
