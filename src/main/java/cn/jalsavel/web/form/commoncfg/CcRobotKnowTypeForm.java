/*
 * Serializable id and name pair for robot knowledge categories, which LocalMemoryServiceImpl
 * caches and returns as shallow copies.
 */
package cn.jalsavel.web.form.commoncfg;

import java.io.Serializable;

/**
 * 机器人知识分类。
 */
public class CcRobotKnowTypeForm implements Serializable {

	private static final long serialVersionUID = 1L;

	private Integer categoryId;
	private String categoryName;

	public CcRobotKnowTypeForm() {
	}

	public Integer getCategoryId() {
		return categoryId;
	}

	public void setCategoryId(Integer categoryId) {
		this.categoryId = categoryId;
	}

	public String getCategoryName() {
		return categoryName;
	}

	public void setCategoryName(String categoryName) {
		this.categoryName = categoryName;
	}
}
