package cn.jalsavel.cs.controller;

import cn.jalsavel.comm.QueryResult;
import cn.jalsavel.cs.maintool.leaveword.LeaveWordDialog;
import cn.jalsavel.cs.util.HtmlUtil;
import cn.jalsavel.frame.contents.KsCommCommandImpl;
import cn.jalsavel.main.MainCtrl;
import cn.jalsavel.main.history.RealtionOrderHtmlTable;
import cn.jalsavel.resource.Messages;
import cn.jalsavel.web.form.onlinecs.OcLeavewordForm;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.nebula.widgets.cdatetime.CDateTime;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * 查找留言（托盘菜单）：按留言日期和关键词（姓名、电话、邮箱、主题、内容）分页查询访客留言。
 * 核心服务：oc_lw_query {startTime, endTime, keyword, curPage, pageSize} -> QueryResult&lt;OcLeavewordForm&gt;。
 */
public class LeaveWordCtrl {

	private FindLeaveWordDialog dialog;

	public LeaveWordCtrl() {
	}

	/** 打开查找留言窗口，已打开时提到前面 */
	public void openFindLeaveWord() {
		if (dialog != null && dialog.getShell() != null && !dialog.getShell().isDisposed()) {
			dialog.getShell().setActive();
			return;
		}
		dialog = new FindLeaveWordDialog(MainCtrl.getInstance().getMainShell());
		dialog.setBlockOnOpen(false);
		dialog.open();
	}

	/**
	 * 查找留言窗口：上方查询条件，中间本页的留言，下方翻页。确定按钮为“查找”。
	 */
	static class FindLeaveWordDialog extends LeaveWordDialog {

		private CDateTime startDate;
		private CDateTime endDate;
		private Text keywordText;
		private RealtionOrderHtmlTable panel;
		private Label pageLabel;
		private Button prevButton;
		private Button nextButton;
		private int curPage = 1;
		private int totalPage = 1;

		FindLeaveWordDialog(Shell parentShell) {
			super(parentShell);
			showCancel = false;
		}

		@Override
		public void setSize(Shell shell) {
			shell.setText(Messages.leaveword_find);
			shell.setSize(700, 560);
		}

		@Override
		public void crateLeave(Composite parent) {
			Composite top = new Composite(parent, SWT.NONE);
			top.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
			top.setLayout(new GridLayout(6, false));
			projectGuiUtil.createLabel(top, SWT.NONE, "开始日期：");
			startDate = projectGuiUtil.createData(top, null);
			projectGuiUtil.createLabel(top, SWT.NONE, "结束日期：");
			endDate = projectGuiUtil.createData(top, null);
			projectGuiUtil.createLabel(top, SWT.NONE, Messages.base_keywords + "：");
			keywordText = projectGuiUtil.createText(top, SWT.BORDER);
			keywordText.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

			panel = new RealtionOrderHtmlTable(parent);
			panel.setLayoutData(new GridData(GridData.FILL_BOTH));

			Composite bottom = new Composite(parent, SWT.NONE);
			bottom.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
			bottom.setLayout(new GridLayout(3, false));
			prevButton = projectGuiUtil.createButton(bottom, SWT.PUSH, Messages.base_previouspage, null);
			pageLabel = projectGuiUtil.createLabel(bottom, SWT.CENTER, "");
			pageLabel.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
			nextButton = projectGuiUtil.createButton(bottom, SWT.PUSH, Messages.base_nextpage, null);
			show(null);
		}

		@Override
		protected void setButtonText() {
			ok.setText(Messages.word_query);
		}

		@Override
		public void addListener() {
			prevButton.addListener(SWT.Selection, new Listener() {
				public void handleEvent(Event event) {
					query(curPage - 1);
				}
			});
			nextButton.addListener(SWT.Selection, new Listener() {
				public void handleEvent(Event event) {
					query(curPage + 1);
				}
			});
			initData();
		}

		/** 打开时查一次（日期为空即不限） */
		@Override
		public void initData() {
			query(1);
		}

		/** 查找：从第一页查 */
		@Override
		public void saveData() {
			query(1);
		}

		private void query(int page) {
			Map<String, Object> params = new HashMap<String, Object>();
			params.put("startTime", HistoryCtrl.dayStart(startDate.getSelection(), 0));
			params.put("endTime", HistoryCtrl.dayStart(endDate.getSelection(), 1));
			params.put("keyword", keywordText.getText().trim());
			params.put("curPage", page);
			params.put("pageSize", HistoryCtrl.PAGE_SIZE);
			KsCommCommandImpl command = new KsCommCommandImpl(this) {
				@Override
				@SuppressWarnings("unchecked")
				public void onSuccess(Object result) {
					if (panel.isDisposed()) return;
					QueryResult<OcLeavewordForm> qr = (QueryResult<OcLeavewordForm>) result;
					curPage = qr.getCurPage();
					totalPage = qr.getTotalPage();
					show(qr.getResultlist());
				}
			};
			command.setBusy(true);
			MainCtrl.request("oc_lw_query", params, command);
		}

		/** 显示本页留言和页码（null 或空为暂无记录） */
		private void show(List<OcLeavewordForm> list) {
			pageLabel.setText(curPage + "/" + totalPage);
			prevButton.setEnabled(curPage > 1);
			nextButton.setEnabled(curPage < totalPage);
			String html = list == null || list.isEmpty() ? HtmlUtil.getNoRecordHtml(Messages.micro_norecord)
					: HtmlUtil.parseLeaveWord2Html(list, panel);
			panel.getBrowser().setText(HistoryCtrl.historyPage(html));
		}
	}
}
