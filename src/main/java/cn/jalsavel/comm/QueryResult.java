/*
 * Holds one page of a paged query: the page number, the page count and the rows of that page.
 * Every field starts null and is filled only through the setters.
 */
package cn.jalsavel.comm;

import java.util.List;

/**
 * 分页查询结果
 */
public class QueryResult<T> {

	/** 当前页，从 1 起 */
	private Integer curPage;

	/**
	 * Number of pages in the whole result; it is boxed, so it stays null until set.
	 */
	private Integer totalPage;

	/** 当前页的数据 */
	private List<T> resultlist;

	public Integer getCurPage() {
		return curPage;
	}

	public void setCurPage(Integer curPage) {
		this.curPage = curPage;
	}

	public Integer getTotalPage() {
		return totalPage;
	}

	public void setTotalPage(Integer totalPage) {
		this.totalPage = totalPage;
	}

	public List<T> getResultlist() {
		return resultlist;
	}

	public void setResultlist(List<T> resultlist) {
		this.resultlist = resultlist;
	}
}
