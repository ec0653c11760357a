/*
 * Serializable bean that pairs a code name with a nested mobile configuration, which stays null
 * until set.
 */
package cn.jalsavel.web.form.generatecode2;

import java.io.Serializable;

/**
 * 生成代码基本配置。
 */
public class Gc2BasicCfgForm implements Serializable {

	private static final long serialVersionUID = 1L;

	private String codeName;
	/**
	 * A reference to the nested bean, so changes to that object show through this one.
	 */
	private Gc2MobileCfgForm mobileCfg;

	public Gc2BasicCfgForm() {
	}

	public String getCodeName() {
		return codeName;
	}

	public void setCodeName(String codeName) {
		this.codeName = codeName;
	}

	public Gc2MobileCfgForm getMobileCfg() {
		return mobileCfg;
	}

	public void setMobileCfg(Gc2MobileCfgForm mobileCfg) {
		this.mobileCfg = mobileCfg;
	}
}
