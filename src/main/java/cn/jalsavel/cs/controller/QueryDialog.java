/*
 * Shows a modeless tray-menu query window with a condition bar (optional start and end dates plus
 * a keyword) and an optional page bar. Subclasses build the bars with createQueryBar and
 * createPageBar, implement query(page) by calling request, and render rows in show. request sends
 * queryParams to the core service and, on reply, stores curPage and totalPage from the QueryResult
 * before handing the rows to show. The page buttons and the Find button call query back, so every
 * page change goes through the same request path. showPageBar enables the buttons from the stored
 * page numbers.
 */
package cn.jalsavel.cs.controller;

import cn.jalsavel.comm.QueryResult;
import cn.jalsavel.cs.maintool.leaveword.LeaveWordDialog;
import cn.jalsavel.frame.contents.KsCommCommandImpl;
import cn.jalsavel.main.MainCtrl;
import cn.jalsavel.resource.Messages;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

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
 * 托盘菜单的查询窗口：上方查询条件（可带开始/结束日期）和关键词，可带翻页栏（上一页 页码 下一页）。
 * 确定按钮为“查找”（从第一页查），没有取消按钮。
 */
abstract class QueryDialog<T> extends LeaveWordDialog {

	/** 窗口已打开时提到前面，否则在主窗口上新开一个（不阻塞）；返回打开着的窗口 */
	static <D extends QueryDialog<?>> D openOrRaise(D current, Function<Shell, D> create) {
		// A shell that is still undisposed means the window is already open, so it is brought
		// forward and no second copy is made.
		if (current != null && current.getShell() != null && !current.getShell().isDisposed()) {
			current.getShell().setActive();
			return current;
		}
		// New windows are always parented on the main shell, whatever shell the caller has, and
		// open without blocking so the caller continues at once.
		D dialog = create.apply(MainCtrl.getInstance().getMainShell());
		dialog.setBlockOnOpen(false);
		dialog.open();
		return dialog;
	}

	/**
	 * Rows per page, passed as pageSize by subclasses calling request.
	 */
	static final int PAGE_SIZE = 20;

	protected CDateTime startDate;
	protected CDateTime endDate;
	protected Text keywordText;
	protected Label pageLabel;
	protected Button prevButton;
	protected Button nextButton;
	/**
	 * Both start at 1 and are replaced by the server's values on each reply, not by the page that
	 * was asked for.
	 */
	protected int curPage = 1;
	protected int totalPage = 1;

	QueryDialog(Shell parentShell) {
		super(parentShell);
		showCancel = false;
	}

	/** 查第 page 页 */
	protected abstract void query(int page);

	/** 显示查到的一页（curPage、totalPage 已记下） */
	protected abstract void show(List<T> list);

	/** 查第 page 页（每页 pageSize 条）：核心服务 action 回复 QueryResult，记下页码后交给 show，窗口已关时不交 */
	protected void request(String action, int page, int pageSize) {
		KsCommCommandImpl command = new KsCommCommandImpl(this) {
			@Override
			@SuppressWarnings("unchecked")
			public void onSuccess(Object result) {
				// A null shell is taken to mean the window closed while the request was in flight,
				// so the reply is dropped and the fields are left alone.
				if (QueryDialog.this.getShell() == null) return;
				QueryResult<T> qr = (QueryResult<T>) result;
				// The page numbers are stored before show runs, so show and showPageBar see the
				// page the server actually returned.
				curPage = qr.getCurPage();
				totalPage = qr.getTotalPage();
				show(qr.getResultlist());
			}
		};
		command.setBusy(true);
		MainCtrl.request(action, queryParams(page, pageSize), command);
	}

	/** 查询条件栏：withDates 时带开始、结束日期；keywordLabel 为关键词框前的文字 */
	protected void createQueryBar(Composite parent, boolean withDates, String keywordLabel) {
		Composite top = new Composite(parent, SWT.NONE);
		top.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		// Six columns hold two label/date pairs and the keyword pair; without dates only the
		// keyword label and field need two columns.
		top.setLayout(new GridLayout(withDates ? 6 : 2, false));
		if (withDates) {
			projectGuiUtil.createLabel(top, SWT.NONE, "开始日期：");
			startDate = projectGuiUtil.createData(top, null);
			projectGuiUtil.createLabel(top, SWT.NONE, "结束日期：");
			endDate = projectGuiUtil.createData(top, null);
		}
		projectGuiUtil.createLabel(top, SWT.NONE, keywordLabel);
		keywordText = projectGuiUtil.createText(top, SWT.BORDER);
		keywordText.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
	}

	/** 翻页栏，放进三列的 parent */
	protected void createPageBar(Composite parent) {
		prevButton = projectGuiUtil.createButton(parent, SWT.PUSH, Messages.base_previouspage, new Listener() {
			public void handleEvent(Event event) {
				// On page 1 this would ask for page 0, so showPageBar keeps this button disabled
				// there.
				query(curPage - 1);
			}
		});
		pageLabel = projectGuiUtil.createLabel(parent, SWT.CENTER, "");
		pageLabel.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		nextButton = projectGuiUtil.createButton(parent, SWT.PUSH, Messages.base_nextpage, new Listener() {
			public void handleEvent(Event event) {
				query(curPage + 1);
			}
		});
	}

	/** 页码和翻页按钮 */
	protected void showPageBar() {
		pageLabel.setText(curPage + "/" + totalPage);
		// Each button is enabled only when its neighbouring page exists. For example, at 1/1 both
		// are off, and at 2/3 both are on.
		prevButton.setEnabled(curPage > 1);
		nextButton.setEnabled(curPage < totalPage);
	}

	/** 查询参数：日期（有日期栏时，为空即不限）、keyword、curPage、pageSize */
	protected Map<String, Object> queryParams(int page, int pageSize) {
		Map<String, Object> params = new HashMap<String, Object>();
		// startDate being set is the sign that the date bar was built, and endDate is created with
		// it. createQueryBar must run before the first query, because keywordText is read
		// unconditionally.
		if (startDate != null) {
			params.put("startTime", dayStart(startDate.getSelection(), 0));
			// The end date is pushed to the start of the following day, so a selected end day is
			// included in full. For example, day D becomes midnight at the start of day D+1.
			params.put("endTime", dayStart(endDate.getSelection(), 1));
		}
		params.put("keyword", keywordText.getText().trim());
		params.put("curPage", page);
		params.put("pageSize", pageSize);
		return params;
	}

	/** 一天的开始（date 为 null 时为 null） */
	static Date dayStart(Date date, int addDays) {
		// An empty date picker gives null, which is sent as is to mean no limit on that side.
		if (date == null) return null;
		Calendar c = Calendar.getInstance();
		c.setTime(date);
		c.set(Calendar.HOUR_OF_DAY, 0);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		// The day is added after the time is cleared, so the result is always a midnight.
		c.add(Calendar.DAY_OF_MONTH, addDays);
		return c.getTime();
	}

	@Override
	protected void setButtonText() {
		ok.setText(Messages.word_query);
	}

	/** 查找：从第一页查 */
	@Override
	public void saveData() {
		// Find always restarts from page 1 with the current conditions.
		query(1);
	}
}
