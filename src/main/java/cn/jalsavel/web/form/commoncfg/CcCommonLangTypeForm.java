/*
 * Serializable category bean read by LocalMemoryServiceImpl.findCommonLangTypes. That method
 * matches pid, belongType and compCsId against its non-null arguments, the last one as text.
 */
package cn.jalsavel.web.form.commoncfg;

import java.io.Serializable;

/**
 * 常用语分类。levelNo 1 为顶层，pid 为上级分类 id。
 */
public class CcCommonLangTypeForm implements Serializable {

	private static final long serialVersionUID = 1L;

	private Integer typeId;
	/**
	 * Compared with equals, so a null pid never matches a non-null parentId filter.
	 */
	private Integer pid;
	private Integer levelNo;
	private Integer indexNo;
	private Integer belongType;
	/**
	 * Converted with String.valueOf before matching the company filter.
	 */
	private Integer compCsId;
	private String content;

	public CcCommonLangTypeForm() {
	}

	public Integer getTypeId() {
		return typeId;
	}

	public void setTypeId(Integer typeId) {
		this.typeId = typeId;
	}

	public Integer getPid() {
		return pid;
	}

	public void setPid(Integer pid) {
		this.pid = pid;
	}

	public Integer getLevelNo() {
		return levelNo;
	}

	public void setLevelNo(Integer levelNo) {
		this.levelNo = levelNo;
	}

	public Integer getIndexNo() {
		return indexNo;
	}

	public void setIndexNo(Integer indexNo) {
		this.indexNo = indexNo;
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

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}
}
