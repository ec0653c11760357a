/*
 * Serializable bean of eleven Integer weights in three prefix groups (zsVi, zsSrc, zsOp), with a
 * getter and setter each. LocalMemoryServiceImpl caches it from login form two and returns the
 * same object rather than a copy.
 */
package cn.jalsavel.web.form.commoncfg;

import java.io.Serializable;

/**
 * 营销指数各项权重。
 */
public class CcMarketingIndexForm implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Every weight is an Integer that stays null until set, so arithmetic code must check for null
	 * before unboxing.
	 */
	private Integer zsViTime25;
	private Integer zsViTime5;
	private Integer zsViNew;
	private Integer zsViCrm;
	/**
	 * The five zsSrc fields follow the same pattern as the zsVi group above.
	 */
	private Integer zsSrcSearch;
	private Integer zsSrcBlog;
	private Integer zsSrcBbs;
	private Integer zsSrcFriendly;
	private Integer zsSrcEmail;
	/**
	 * The zsOp group closes the set; adding a weight means adding a field with its getter and
	 * setter.
	 */
	private Integer zsOpChat;
	private Integer zsOpViewPage5;

	public CcMarketingIndexForm() {
	}

	public Integer getZsViTime25() {
		return zsViTime25;
	}

	public void setZsViTime25(Integer zsViTime25) {
		this.zsViTime25 = zsViTime25;
	}

	public Integer getZsViTime5() {
		return zsViTime5;
	}

	public void setZsViTime5(Integer zsViTime5) {
		this.zsViTime5 = zsViTime5;
	}

	public Integer getZsViNew() {
		return zsViNew;
	}

	public void setZsViNew(Integer zsViNew) {
		this.zsViNew = zsViNew;
	}

	public Integer getZsViCrm() {
		return zsViCrm;
	}

	public void setZsViCrm(Integer zsViCrm) {
		this.zsViCrm = zsViCrm;
	}

	public Integer getZsSrcSearch() {
		return zsSrcSearch;
	}

	public void setZsSrcSearch(Integer zsSrcSearch) {
		this.zsSrcSearch = zsSrcSearch;
	}

	public Integer getZsSrcBlog() {
		return zsSrcBlog;
	}

	public void setZsSrcBlog(Integer zsSrcBlog) {
		this.zsSrcBlog = zsSrcBlog;
	}

	public Integer getZsSrcBbs() {
		return zsSrcBbs;
	}

	public void setZsSrcBbs(Integer zsSrcBbs) {
		this.zsSrcBbs = zsSrcBbs;
	}

	public Integer getZsSrcFriendly() {
		return zsSrcFriendly;
	}

	public void setZsSrcFriendly(Integer zsSrcFriendly) {
		this.zsSrcFriendly = zsSrcFriendly;
	}

	public Integer getZsSrcEmail() {
		return zsSrcEmail;
	}

	public void setZsSrcEmail(Integer zsSrcEmail) {
		this.zsSrcEmail = zsSrcEmail;
	}

	public Integer getZsOpChat() {
		return zsOpChat;
	}

	public void setZsOpChat(Integer zsOpChat) {
		this.zsOpChat = zsOpChat;
	}

	public Integer getZsOpViewPage5() {
		return zsOpViewPage5;
	}

	public void setZsOpViewPage5(Integer zsOpViewPage5) {
		this.zsOpViewPage5 = zsOpViewPage5;
	}
}
