/*
 * Serializable bean of three Strings, one IP and two place names, with a getter and setter each
 * and no format checks.
 */
package cn.jalsavel.web.form.generalmanage;

import java.io.Serializable;

/**
 * IP 所在地纠错。
 */
public class GmCsErrorIpSourceForm implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Stored as given; nothing here parses or validates the address.
	 */
	private String ip;
	private String province;
	private String subProvince;

	public GmCsErrorIpSourceForm() {
	}

	public String getIp() {
		return ip;
	}

	public void setIp(String ip) {
		this.ip = ip;
	}

	public String getProvince() {
		return province;
	}

	public void setProvince(String province) {
		this.province = province;
	}

	public String getSubProvince() {
		return subProvince;
	}

	public void setSubProvince(String subProvince) {
		this.subProvince = subProvince;
	}
}
