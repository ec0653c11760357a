/*
 * Lists the languages offered for content such as common phrases; each constant pairs a locale
 * code like zh_TW with the name shown to users.
 */
package cn.jalsavel.comm;

/**
 * 常用语等内容的语种；繁体中文和英文是要购买的增值服务
 */
public enum LanguageType {

	ZH_CN("zh_CN", "简体中文"),
	ZH_TW("zh_TW", "繁體中文"),
	EN("en", "English");

	private final String value;

	private final String name;

	LanguageType(String value, String name) {
		this.value = value;
		this.name = name;
	}

	/** 语言地区代码 */
	public String getValue() {
		return value;
	}

	/** 显示名称 */
	public String getName() {
		return name;
	}
}
