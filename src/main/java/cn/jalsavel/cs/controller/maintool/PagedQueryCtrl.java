/*
 * Adds page handling to query controllers. Subclasses supply queryPage(page), usually by calling
 * request, and show. request adds curPage and pageSize to a copy of the conditions, sends them to
 * the core service, stores the returned page numbers, and calls show unless the owner widget is
 * disposed. refresh, previousPage and nextPage all go back through queryPage with the stored page
 * numbers.
 */
package cn.jalsavel.cs.controller.maintool;

import cn.jalsavel.comm.QueryResult;
import cn.jalsavel.frame.contents.KsCommCommandImpl;
import cn.jalsavel.main.MainCtrl;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.swt.widgets.Widget;

/**
 * 分页查询的控制：当前页、总页数和翻页。第 page 页的条件另带 curPage、pageSize 发给核心服务，
 * 回复 QueryResult，记下页码后交给 show。
 */
abstract class PagedQueryCtrl<T> {

	/** 每页条数 */
	public static final int PAGE_SIZE = 20;

	/** 当前页，从 1 起 */
	protected int curPage = 1;

	/**
	 * Total pages from the last reply; 1 until a reply arrives.
	 */
	protected int totalPage = 1;

	/** 查询第 page 页 */
	public abstract void queryPage(int page);

	/** 显示查到的一页（curPage、totalPage 已记下） */
	protected abstract void show(List<T> list);

	/** 按当前条件重新查询当前页 */
	public void refresh() {
		queryPage(curPage);
	}

	public void previousPage() {
		// Each step is a no-op at its end. For example, at 3/3 nextPage sends nothing.
		if (curPage > 1) queryPage(curPage - 1);
	}

	public void nextPage() {
		if (curPage < totalPage) queryPage(curPage + 1);
	}

	/** 查第 page 页：条件 conditions 另带 curPage、pageSize 发给 action；owner 已关闭时不显示 */
	protected void request(String action, Map<?, ?> conditions, int page, final Widget owner) {
		// The caller's conditions are copied, so the paging keys never leak into the caller's map.
		Map<Object, Object> params = new HashMap<Object, Object>(conditions);
		params.put("curPage", page);
		params.put("pageSize", PAGE_SIZE);
		KsCommCommandImpl command = new KsCommCommandImpl(owner) {
			@Override
			@SuppressWarnings("unchecked")
			public void onSuccess(Object result) {
				QueryResult<T> qr = (QueryResult<T>) result;
				// Page numbers are stored even if the owner has closed; only show is skipped.
				curPage = qr.getCurPage();
				totalPage = qr.getTotalPage();
				if (!owner.isDisposed()) show(qr.getResultlist());
			}
		};
		command.setBusy(true);
		MainCtrl.request(action, params, command);
	}
}
