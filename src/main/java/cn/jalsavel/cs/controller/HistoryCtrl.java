/*
 * Runs the visitor reception-history window and shares page helpers with the card and leave-word
 * windows. A query fills a paged table of finished dialogs. The first row, or the row the user
 * selects, is shown at once as visitor details, while its dialog records are fetched from the core
 * service and drawn in a second tab. historyPage wraps any HTML fragment in the history page
 * template, and addColumns sets up the tables. The info browser's KS.VALUE holds the dialog being
 * shown and guards against late replies.
 */
package cn.jalsavel.cs.controller;

import cn.jalsavel.cs.util.HtmlUtil;
import cn.jalsavel.cs.util.KS;
import cn.jalsavel.cs.util.KSUtil;
import cn.jalsavel.frame.contents.KsCommCommandImpl;
import cn.jalsavel.main.MainCtrl;
import cn.jalsavel.main.history.CommonRecordPanel;
import cn.jalsavel.main.history.VisitorHistoryInfo;
import cn.jalsavel.resource.Messages;
import cn.jalsavel.web.form.onlinecs.OcHdDialogRecordForm;
import cn.jalsavel.web.form.onlinecs.OcHdVisitorInfoForm;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;

/**
 * 访客接待记录（托盘菜单）：按日期和访客名称/编号分页查询已结束的对话，
 * 显示选中对话的记录和访客信息。
 * 核心服务：oc_hd_query {startTime, endTime, keyword, curPage, pageSize} -> QueryResult&lt;OcHdVisitorInfoForm&gt;；
 * oc_hd_records {recId} -> List&lt;OcHdDialogRecordForm&gt;。
 */
public class HistoryCtrl {

	/**
	 * Kept so that a later menu click raises this window instead of opening another.
	 */
	private VisitorHistoryDialog dialog;

	public HistoryCtrl() {
	}

	/** 打开访客接待记录窗口，已打开时提到前面 */
	public void openVisitorHistory() {
		dialog = QueryDialog.openOrRaise(dialog, VisitorHistoryDialog::new);
	}

	/**
	 * 记录页面（HtmlUtil.loadHtmlForHistoryVisitorInfo，带记录页的样式和脚本），content 放在其记录区内。
	 */
	static String historyPage(String content) {
		// Splices content before the first </div> that follows the marker id='messageHistory', so
		// it lands inside that element: with a template holding <div id='messageHistory'></div>,
		// content X gives <div id='messageHistory'>X</div>. The template is loaded again on each
		// call.
		String page = HtmlUtil.loadHtmlForHistoryVisitorInfo(false);
		int i = page.indexOf("</div>", page.indexOf("id='messageHistory'"));
		return page.substring(0, i) + content + page.substring(i);
	}

	/** 表格列 */
	static void addColumns(Table table, String[] names, int[] widths) {
		table.setHeaderVisible(true);
		table.setLinesVisible(true);
		// The loop runs over names, so widths needs at least as many entries; any extra widths are
		// ignored.
		for (int i = 0; i < names.length; i++) {
			TableColumn column = new TableColumn(table, SWT.LEFT);
			column.setText(names[i]);
			column.setWidth(widths[i]);
		}
	}

	/**
	 * 访客接待记录窗口：上方查询条件，左边对话列表（分页），右边对话记录和访客信息。
	 * 确定按钮为“查找”。
	 */
	static class VisitorHistoryDialog extends QueryDialog<OcHdVisitorInfoForm> {

		private Table table;
		private TabFolder tabFolder;
		private CommonRecordPanel recordPanel;
		private VisitorHistoryInfo infoPanel;

		VisitorHistoryDialog(Shell parentShell) {
			super(parentShell);
		}

		@Override
		public void setSize(Shell shell) {
			shell.setText(Messages.dialog_history_visitor);
			shell.setSize(900, 600);
		}

		@Override
		public void crateLeave(Composite parent) {
			createQueryBar(parent, true, Messages.visitor_name + "/" + Messages.tdvi_visitor_id + "：");

			SashForm sash = new SashForm(parent, SWT.HORIZONTAL);
			sash.setLayoutData(new GridData(GridData.FILL_BOTH));
			Composite left = new Composite(sash, SWT.NONE);
			// The table spans all three columns of this grid, and the page bar is created below it
			// in the same grid.
			GridLayout layout = new GridLayout(3, false);
			layout.marginWidth = 0;
			left.setLayout(layout);
			table = new Table(left, SWT.BORDER | SWT.SINGLE | SWT.FULL_SELECTION);
			table.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 3, 1));
			addColumns(table, new String[]{Messages.visitor_name, Messages.tdvi_visitor_id, Messages.tdvi_source_site, Messages.tdvi_this_entertime},
					new int[]{90, 100, 70, 130});
			createPageBar(left);

			tabFolder = new TabFolder(sash, SWT.NONE);
			TabItem recordItem = new TabItem(tabFolder, SWT.NONE);
			recordItem.setText("对话记录");
			recordPanel = new CommonRecordPanel(tabFolder);
			recordItem.setControl(recordPanel);
			TabItem infoItem = new TabItem(tabFolder, SWT.NONE);
			infoItem.setText(Messages.message_info);
			infoPanel = new VisitorHistoryInfo(tabFolder);
			infoItem.setControl(infoPanel);
			HtmlUtil.addListeners(infoPanel);
			sash.setWeights(new int[]{45, 55});
			// Draws the empty state and the page bar before any data arrives.
			showPage(null);
		}

		@Override
		public void addListener() {
			table.addListener(SWT.Selection, new Listener() {
				public void handleEvent(Event event) {
					showDialog((OcHdVisitorInfoForm) event.item.getData());
				}
			});
			// The first query starts only after the selection listener is in place.
			initData();
		}

		/** 打开时查一次（日期为空即不限） */
		@Override
		public void initData() {
			query(1);
		}

		@Override
		protected void query(int page) {
			request("oc_hd_query", page, PAGE_SIZE);
		}

		@Override
		protected void show(List<OcHdVisitorInfoForm> list) {
			table.removeAll();
			for (OcHdVisitorInfoForm form : list) {
				TableItem item = new TableItem(table, SWT.NONE);
				// The site column is looked up in the local cache by siteId.
				item.setText(new String[]{KSUtil.getString(form.getVisitorName()), KSUtil.getString(form.getVisitorId()),
						KSUtil.getString(LocalSourceCtrl.getInstance().getLocalMemoryService().getSiteName(form.getSiteId())),
						KSUtil.dateToTimestampString(form.getCurEnterTime())});
				item.setData(form);
			}
			// The first dialog of the page is shown before row 0 is selected. Selecting a row from
			// code raises no Selection event in SWT, so showDialog is reached here directly.
			showPage(list.isEmpty() ? null : list.get(0));
			if (table.getItemCount() > 0) table.select(0);
		}

		/** 页码、翻页按钮，并显示 form 这次对话（null 时清空） */
		private void showPage(OcHdVisitorInfoForm form) {
			showPageBar();
			showDialog(form);
		}

		/** 显示一次对话的访客信息，并查询其对话记录 */
		private void showDialog(final OcHdVisitorInfoForm form) {
			// A null dialog clears both tabs and the marker, so any reply still in flight is
			// dropped.
			if (form == null) {
				recordPanel.getBrowser().setText(historyPage(HtmlUtil.getNoRecordHtml(Messages.micro_norecord)));
				infoPanel.getBrowser().setText(historyPage(""));
				infoPanel.getBrowser().setData(KS.VALUE, null);
				return;
			}
			infoPanel.getBrowser().setData(KS.VALUE, form);
			// Visitor details come from the form itself and appear at once; only the records need
			// a request.
			infoPanel.getBrowser().setText(historyPage(HtmlUtil.parseVisitorInfoToHtml(form)));
			Map<String, Object> params = new HashMap<String, Object>();
			params.put("recId", form.getRecId());
			KsCommCommandImpl command = new KsCommCommandImpl(this) {
				@Override
				@SuppressWarnings("unchecked")
				public void onSuccess(Object result) {
					// The reply is dropped if the window closed or another dialog was shown since;
					// the mark is compared by identity.
					if (recordPanel.isDisposed() || infoPanel.getBrowser().getData(KS.VALUE) != form) return;
					List<OcHdDialogRecordForm> records = (List<OcHdDialogRecordForm>) result;
					// An empty list shows the no-record text; otherwise the chat style, coloured
					// with the local chat font colour, comes before the records.
					String html = records.isEmpty() ? HtmlUtil.getNoRecordHtml(Messages.micro_norecord)
							: HtmlUtil.loadVisitorHistoryStyle(LocalSourceCtrl.getInstance().getLocalMemoryService().getChatFontColor())
									+ HtmlUtil.parseVisitorHistoryRecord2Html(records, null);
					recordPanel.getBrowser().setText(historyPage(html));
				}
			};
			command.setBusy(true);
			MainCtrl.request("oc_hd_records", params, command);
		}
	}
}
