/*
 * A serializable bean of paging and filter inputs: a page number, a page size, a cusId and a
 * queryName text to match.
 */
package cn.jalsavel.web.form.query;

import java.io.Serializable;

/**
 * 微信最近联系人查询条件。
 */
public class WxLastLinkQueryForm implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * No defaults are set, so curPage and pageSize are null until assigned. Whether pages count
	 * from 0 or 1 is not fixed here.
	 */
	private Integer curPage;
	private Integer pageSize;
	private Integer cusId;
	private String queryName;

	public WxLastLinkQueryForm() {
	}

	public Integer getCurPage() {
		return curPage;
	}

	public void setCurPage(Integer curPage) {
		this.curPage = curPage;
	}

	public Integer getPageSize() {
		return pageSize;
	}

	public void setPageSize(Integer pageSize) {
		this.pageSize = pageSize;
	}

	public Integer getCusId() {
		return cusId;
	}

	public void setCusId(Integer cusId) {
		this.cusId = cusId;
	}

	public String getQueryName() {
		return queryName;
	}

	public void setQueryName(String queryName) {
		this.queryName = queryName;
	}
}
