/*
 * A serializable bean carrying a version string and a URL as plain text; no version parsing or
 * comparison happens here.
 */
package cn.jalsavel.web.form.onlinecs;

import java.io.Serializable;

/**
 * 客户端版本信息：最新版本号和下载地址。
 */
public class OnlineCsVersionForm implements Serializable {

	private static final long serialVersionUID = 1L;

	private String version;
	private String url;

	public OnlineCsVersionForm() {
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}
}
