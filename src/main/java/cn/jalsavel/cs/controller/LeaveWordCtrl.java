/*
 * Runs the find-leave-word window: a query bar, an HTML panel listing one page of visitor
 * messages, and a page bar. Each query result is passed to show(), which refreshes the page bar
 * and renders the rows through the shared history page template. The window queries page 1 as soon
 * as its listeners are set up.
 */
package cn.jalsavel.cs.controller;

import cn.jalsavel.cs.util.HtmlUtil;
import cn.jalsavel.main.history.RealtionOrderHtmlTable;
import cn.jalsavel.resource.Messages;
import cn.jalsavel.web.form.onlinecs.OcLeavewordForm;

import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Shell;

/**
 * 查找留言（托盘菜单）：按留言日期和关键词（姓名、电话、邮箱、主题、内容）分页查询访客留言。
 * 核心服务：oc_lw_query {startTime, endTime, keyword, curPage, pageSize} -> QueryResult&lt;OcLeavewordForm&gt;。
 */
public class LeaveWordCtrl {

	/**
	 * Kept so that a later menu click raises this window instead of opening another.
	 */
	private FindLeaveWordDialog dialog;

	public LeaveWordCtrl() {
	}

	/** 打开查找留言窗口，已打开时提到前面 */
	public void openFindLeaveWord() {
		dialog = QueryDialog.openOrRaise(dialog, FindLeaveWordDialog::new);
	}

	/**
	 * 查找留言窗口：上方查询条件，中间本页的留言，下方翻页。确定按钮为“查找”。
	 */
	static class FindLeaveWordDialog extends QueryDialog<OcLeavewordForm> {

		private RealtionOrderHtmlTable panel;

		FindLeaveWordDialog(Shell parentShell) {
			super(parentShell);
		}

		@Override
		public void setSize(Shell shell) {
			shell.setText(Messages.leaveword_find);
			shell.setSize(700, 560);
		}

		@Override
		public void crateLeave(Composite parent) {
			createQueryBar(parent, true, Messages.base_keywords + "：");

			panel = new RealtionOrderHtmlTable(parent);
			panel.setLayoutData(new GridData(GridData.FILL_BOTH));

			Composite bottom = new Composite(parent, SWT.NONE);
			bottom.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
			bottom.setLayout(new GridLayout(3, false));
			createPageBar(bottom);
			// Draws the empty state before the first query answers; show accepts null for this.
			show(null);
		}

		@Override
		public void addListener() {
			initData();
		}

		/** 打开时查一次（日期为空即不限） */
		@Override
		public void initData() {
			query(1);
		}

		@Override
		protected void query(int page) {
			request("oc_lw_query", page, PAGE_SIZE);
		}

		/** 显示本页留言和页码（null 或空为暂无记录） */
		@Override
		protected void show(List<OcLeavewordForm> list) {
			showPageBar();
			// The panel is passed to the HTML builder together with the rows.
			String html = list == null || list.isEmpty() ? HtmlUtil.getNoRecordHtml(Messages.micro_norecord)
					: HtmlUtil.parseLeaveWord2Html(list, panel);
			panel.getBrowser().setText(HistoryCtrl.historyPage(html));
		}
	}
}
