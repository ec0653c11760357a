/*
 * Serializable bean for one robot knowledge entry, with plain getters and setters and no checks
 * between fields.
 */
package cn.jalsavel.web.form.commoncfg;

import java.io.Serializable;

/**
 * 机器人知识。belong：0 公司，1 站点（compSiteId）。
 */
public class CcRobotKnowForm implements Serializable {

	private static final long serialVersionUID = 1L;

	private Integer id;
	private Integer belong;
	/**
	 * Nothing here ties this value to belong; a caller setting belong must set it consistently
	 * itself.
	 */
	private Integer compSiteId;
	/**
	 * Same name and type as the key of CcRobotKnowTypeForm.
	 */
	private Integer categoryId;
	private String title;
	/**
	 * Kept as one String; no splitting or validation happens in this bean.
	 */
	private String keywords;
	private String answerContent;

	public CcRobotKnowForm() {
	}

	public Integer getId() {
		return id;
	}

	public void setId(Integer id) {
		this.id = id;
	}

	public Integer getBelong() {
		return belong;
	}

	public void setBelong(Integer belong) {
		this.belong = belong;
	}

	public Integer getCompSiteId() {
		return compSiteId;
	}

	public void setCompSiteId(Integer compSiteId) {
		this.compSiteId = compSiteId;
	}

	public Integer getCategoryId() {
		return categoryId;
	}

	public void setCategoryId(Integer categoryId) {
		this.categoryId = categoryId;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getKeywords() {
		return keywords;
	}

	public void setKeywords(String keywords) {
		this.keywords = keywords;
	}

	public String getAnswerContent() {
		return answerContent;
	}

	public void setAnswerContent(String answerContent) {
		this.answerContent = answerContent;
	}
}
