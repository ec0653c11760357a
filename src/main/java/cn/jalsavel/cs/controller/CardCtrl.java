/*
 * Runs the quick visitor-card window. A search over reception records fills a table with one row
 * per visitor. Selecting a row, or the first row after each search, asks the core service for that
 * visitor's card, which is drawn with the visitor's details in an embedded browser. The browser's
 * KS.VALUE data holds the visitor whose card was last requested, and the reply callback compares
 * against it, so only the latest selection is drawn. Only one window exists at a time, kept in the
 * dialog field.
 */
package cn.jalsavel.cs.controller;

import cn.jalsavel.cs.util.HtmlUtil;
import cn.jalsavel.cs.util.KS;
import cn.jalsavel.cs.util.KSUtil;
import cn.jalsavel.frame.contents.KsCommCommandImpl;
import cn.jalsavel.main.MainCtrl;
import cn.jalsavel.main.history.VisitorHistoryInfo;
import cn.jalsavel.resource.Messages;
import cn.jalsavel.web.form.onlinecs.OcHdVisitorInfoForm;
import cn.jalsavel.web.form.onlinecs.OcVisitorCardForm;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringEscapeUtils;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;

/**
 * 快捷访客名片（托盘菜单）：按访客编号或名称在接待记录里找访客（oc_hd_query），
 * 显示所选访客的名片（oc_viscard_detail {visitorId}，没有名片时为 null）和最近一次访问的访客信息。
 */
public class CardCtrl {

	/**
	 * The open window, or the one opened before; it is handed back to openOrRaise so that a second
	 * menu click reuses it.
	 */
	private QuickCardDialog dialog;

	public CardCtrl() {
	}

	/** 打开快捷访客名片窗口，已打开时提到前面 */
	public void openQuickCard() {
		dialog = QueryDialog.openOrRaise(dialog, QuickCardDialog::new);
	}

	/** 名片和访客信息的页面内容 */
	static String cardHtml(OcHdVisitorInfoForm visitor, OcVisitorCardForm card) {
		// The card block is built first and the visitor-details HTML is appended after it. Name
		// and id are HTML-escaped so that markup in them shows as text. A null card, or a card
		// without a visitorId, reads as not yet created.
		StringBuilder sb = new StringBuilder();
		sb.append("\t  <div style=\"padding-left:6px;\">");
		HtmlUtil.getDivTitleStart(sb, Messages.main_card, 1);
		HtmlUtil.getTrContent(sb, Messages.visitor_name + "：", StringEscapeUtils.escapeHtml(KSUtil.getString(visitor.getVisitorName())));
		HtmlUtil.getTrContent(sb, Messages.tdvi_visitor_id + "：", StringEscapeUtils.escapeHtml(visitor.getVisitorId()));
		HtmlUtil.getTrContent(sb, "名片：", card == null || card.getVisitorId() == null ? "未建名片" : "已建名片");
		HtmlUtil.getDivTitleEnd(sb);
		sb.append("\t  </div>");
		return sb.toString() + HtmlUtil.parseVisitorInfoToHtml(visitor);
	}

	/**
	 * 快捷访客名片窗口：上方输入访客编号或名称，左边找到的访客（每人一行，最近访问的在前），右边名片。
	 * 确定按钮为“查找”。
	 */
	static class QuickCardDialog extends QueryDialog<OcHdVisitorInfoForm> {

		private Table table;
		private VisitorHistoryInfo panel;

		QuickCardDialog(Shell parentShell) {
			super(parentShell);
		}

		@Override
		public void setSize(Shell shell) {
			shell.setText(Messages.main_card);
			shell.setSize(760, 500);
		}

		@Override
		public void crateLeave(Composite parent) {
			createQueryBar(parent, false, Messages.tdvi_visitor_id + "/" + Messages.visitor_name + "：");

			SashForm sash = new SashForm(parent, SWT.HORIZONTAL);
			sash.setLayoutData(new GridData(GridData.FILL_BOTH));
			table = new Table(sash, SWT.BORDER | SWT.SINGLE | SWT.FULL_SELECTION);
			// Column widths pair with the names by index.
			HistoryCtrl.addColumns(table, new String[]{Messages.visitor_name, Messages.tdvi_visitor_id, Messages.tdvi_this_entertime},
					new int[]{90, 110, 130});
			panel = new VisitorHistoryInfo(sash);
			HtmlUtil.addListeners(panel);
			sash.setWeights(new int[]{45, 55});
			// The browser starts on the empty record page, so it is not blank before the first
			// search.
			panel.getBrowser().setText(HistoryCtrl.historyPage(""));
		}

		@Override
		public void addListener() {
			table.addListener(SWT.Selection, new Listener() {
				public void handleEvent(Event event) {
					showCard((OcHdVisitorInfoForm) event.item.getData());
				}
			});
		}

		/** 查找（只查一页，每人一行） */
		@Override
		protected void query(int page) {
			// A fixed page size of 50 is used instead of PAGE_SIZE; since only page 1 is asked
			// for, show() sees at most 50 records before merging them per visitor.
			request("oc_hd_query", page, 50);
		}

		@Override
		protected void show(List<OcHdVisitorInfoForm> list) {
			// Keeps the first record for each visitorId in the returned order, and LinkedHashMap
			// preserves that order: records A, B, A give rows A then B, with A's first record.
			Map<String, OcHdVisitorInfoForm> visitors = new LinkedHashMap<String, OcHdVisitorInfoForm>();
			for (OcHdVisitorInfoForm form : list) {
				if (!visitors.containsKey(form.getVisitorId())) visitors.put(form.getVisitorId(), form);
			}
			table.removeAll();
			for (OcHdVisitorInfoForm form : visitors.values()) {
				TableItem item = new TableItem(table, SWT.NONE);
				item.setText(new String[]{KSUtil.getString(form.getVisitorName()), KSUtil.getString(form.getVisitorId()),
						KSUtil.dateToTimestampString(form.getCurEnterTime())});
				item.setData(form);
			}
			// After a search the first visitor is selected and its card is loaded at once. With no
			// rows the marker is cleared, so a late reply for an earlier visitor is dropped, and
			// the no-record page is shown.
			if (table.getItemCount() > 0) {
				table.select(0);
				showCard((OcHdVisitorInfoForm) table.getItem(0).getData());
			} else {
				panel.getBrowser().setData(KS.VALUE, null);
				panel.getBrowser().setText(HistoryCtrl.historyPage(HtmlUtil.getNoRecordHtml(Messages.micro_norecord)));
			}
		}

		/** 取该访客的名片并显示 */
		private void showCard(final OcHdVisitorInfoForm visitor) {
			// This visitor is marked as the one being shown before the request goes out; the reply
			// is drawn only if the mark is still this same object.
			panel.getBrowser().setData(KS.VALUE, visitor);
			Map<String, Object> params = new HashMap<String, Object>();
			params.put("visitorId", visitor.getVisitorId());
			KsCommCommandImpl command = new KsCommCommandImpl(this) {
				@Override
				public void onSuccess(Object result) {
					// A reply that arrives after the window closed, or after another visitor was
					// selected, is ignored. The comparison is by identity, so a different form for
					// the same visitor id also counts as another selection.
					if (panel.isDisposed() || panel.getBrowser().getData(KS.VALUE) != visitor) return;
					panel.getBrowser().setText(HistoryCtrl.historyPage(cardHtml(visitor, (OcVisitorCardForm) result)));
				}
			};
			command.setBusy(true);
			MainCtrl.request("oc_viscard_detail", params, command);
		}
	}
}
