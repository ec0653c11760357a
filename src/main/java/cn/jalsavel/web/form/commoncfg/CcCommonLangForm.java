/*
 * Serializable bean for one common phrase, with a getter and setter per property and no
 * validation. Every property is a wrapper or a String, so anything not set reads as null rather
 * than 0.
 */
package cn.jalsavel.web.form.commoncfg;

import java.io.Serializable;

/**
 * 常用语。belongType：0 个人，1 公司。
 */
public class CcCommonLangForm implements Serializable {

	private static final long serialVersionUID = 1L;

	private Long id;
	/**
	 * Same name and type as the key of CcCommonLangTypeForm, the category bean that the cache
	 * filters.
	 */
	private Integer typeId;
	private Integer belongType;
	/**
	 * Stored as an Integer here, while the cache's category filter compares the matching category
	 * field as text.
	 */
	private Integer compCsId;
	private String languageType;
	private Long preId;
	private String title;
	private String content;
	/**
	 * The key fields are plain Strings; no format is checked here.
	 */
	private String hotkey;
	private String assistHotKey;
	/**
	 * A Long, so null means no count was loaded, which is different from zero.
	 */
	private Long clickNum;

	public CcCommonLangForm() {
	}

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public Integer getTypeId() {
		return typeId;
	}

	public void setTypeId(Integer typeId) {
		this.typeId = typeId;
	}

	public Integer getBelongType() {
		return belongType;
	}

	public void setBelongType(Integer belongType) {
		this.belongType = belongType;
	}

	public Integer getCompCsId() {
		return compCsId;
	}

	public void setCompCsId(Integer compCsId) {
		this.compCsId = compCsId;
	}

	public String getLanguageType() {
		return languageType;
	}

	public void setLanguageType(String languageType) {
		this.languageType = languageType;
	}

	public Long getPreId() {
		return preId;
	}

	public void setPreId(Long preId) {
		this.preId = preId;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getHotkey() {
		return hotkey;
	}

	public void setHotkey(String hotkey) {
		this.hotkey = hotkey;
	}

	public String getAssistHotKey() {
		return assistHotKey;
	}

	public void setAssistHotKey(String assistHotKey) {
		this.assistHotKey = assistHotKey;
	}

	public Long getClickNum() {
		return clickNum;
	}

	public void setClickNum(Long clickNum) {
		this.clickNum = clickNum;
	}
}
