/*
 * Dialog that searches the locally stored colleague chats by colleague, content and date range and
 * shows one page at a time in a browser. The search button, a colleague change, previous, next and
 * the first open all call query(n). query recomputes the total, clamps n into 1..pages, fetches
 * that page and rebuilds the HTML, the page label and the button states. For one colleague the DAO
 * counts and pages the records. For all colleagues every record in the date range is loaded, then
 * filtered and sliced in memory. page and pages are the state the previous and next handlers read.
 */
package cn.jalsavel.main.history;

import cn.jalsavel.cs.controller.LocalSourceCtrl;
import cn.jalsavel.cs.ui.KSPublicDialog;
import cn.jalsavel.cs.util.HtmlUtil;
import cn.jalsavel.cs.util.PrintInfoUtil;
import cn.jalsavel.cs.util.SWTUtil;
import cn.jalsavel.dao.local.LocalDBColleagueDao;
import cn.jalsavel.dao.local.impl.LocalDBColleagueDaoImpl;
import cn.jalsavel.frame.widgets.KSPromptDialog;
import cn.jalsavel.main.message.MessageCtrl;
import cn.jalsavel.resource.Messages;
import cn.jalsavel.service.local.LocalMemoryService;
import cn.jalsavel.web.form.individual.PcCustomerInfo;
import cn.jalsavel.web.form.onlinecs.OcColleagueDialogRecordForm;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.eclipse.nebula.widgets.cdatetime.CDateTime;
import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * 同事聊天记录窗口：我与一位同事（或全部同事）的本地记录，按内容和日期查找，分页显示，新的在前页。
 */
public class ColleagueRecordDialog extends KSPublicDialog {

	/**
	 * Records per page; the page count is the total divided by this, rounded up.
	 */
	static final int PAGE_SIZE = 20;

	private final LocalDBColleagueDao dao = new LocalDBColleagueDaoImpl();
	/** 打开时选中的同事；null 为全部同事 */
	private final Integer csId;
	/** 同事下拉框各项的客服 id，第一项“全部”为 null */
	private final List<Integer> colleagueIds = new ArrayList<Integer>();

	Combo colleagueCombo;
	Text contentText;
	CDateTime startDate;
	CDateTime endDate;
	Button searchButton;
	Browser browser;
	Label pageLabel;
	Button prevButton;
	Button nextButton;

	/** 当前页（从 1 起）和总页数 */
	int page = 1;
	int pages = 1;

	public ColleagueRecordDialog(Shell parentShell, Integer csId) {
		super(parentShell);
		this.csId = csId;
	}

	@Override
	public void setSize(Shell shell) {
		shell.setText(Messages.history_colleaguerecord);
		shell.setSize(760, 560);
	}

	@Override
	public void createCenter(Composite parent) {
		Composite filter = new Composite(parent, SWT.NONE);
		filter.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		// Nine columns, one for each of the nine filter controls created below, so they sit on one
		// row.
		filter.setLayout(new GridLayout(9, false));
		projectGuiUtil.createLabel(filter, SWT.NONE, "同事：");
		colleagueCombo = projectGuiUtil.createCombo(filter, SWT.READ_ONLY);
		projectGuiUtil.createLabel(filter, SWT.NONE, Messages.base_content + "：");
		contentText = projectGuiUtil.createText(filter, SWT.BORDER);
		GridData textData = new GridData(GridData.FILL_HORIZONTAL);
		textData.widthHint = 120;
		contentText.setLayoutData(textData);
		projectGuiUtil.createLabel(filter, SWT.NONE, Messages.base_date + "：");
		startDate = projectGuiUtil.createData(filter, null);
		projectGuiUtil.createLabel(filter, SWT.NONE, "至");
		endDate = projectGuiUtil.createData(filter, null);
		searchButton = projectGuiUtil.createButton(filter, SWT.PUSH);
		searchButton.setText(Messages.word_query);

		browser = new Browser(parent, SWT.BORDER);
		browser.setLayoutData(new GridData(GridData.FILL_BOTH));

		Composite paging = new Composite(parent, SWT.NONE);
		paging.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		paging.setLayout(new GridLayout(3, false));
		pageLabel = projectGuiUtil.createLabel(paging, SWT.NONE);
		pageLabel.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		prevButton = projectGuiUtil.createButton(paging, SWT.PUSH);
		prevButton.setText(Messages.base_previouspage);
		nextButton = projectGuiUtil.createButton(paging, SWT.PUSH);
		nextButton.setText(Messages.base_nextpage);
	}

	@Override
	public void addListener() {
		searchButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// A new search starts again from page 1 because the filters may have changed.
				query(1);
			}
		});
		colleagueCombo.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				query(1);
			}
		});
		prevButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// query clamps its argument, so page - 1 on the first page would just reload page
				// 1.
				query(page - 1);
			}
		});
		nextButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				query(page + 1);
			}
		});
		// initData runs after the listeners are attached. Combo.select does not fire a selection
		// event, so initData calls query(1) itself to load the first page.
		initData();
	}

	@Override
	public void initData() {
		colleagueCombo.add(Messages.base_all);
		// The null at index 0 matches the "all" item, keeping the ids aligned with the combo
		// indices.
		colleagueIds.add(null);
		for (PcCustomerInfo c : memory().getRecentCustomers()) {
			colleagueCombo.add(c.getNickName());
			colleagueIds.add(c.getCustomerId());
		}
		// indexOf(null) finds the "all" item at 0. An id that is not among the recent colleagues
		// gives -1 and falls back to "all".
		int index = colleagueIds.indexOf(csId);
		colleagueCombo.select(index < 0 ? 0 : index);
		query(1);
	}

	/** 按查找条件显示第 n 页 */
	void query(int n) {
		Integer me = memory().getCustomerInfo().getCustomerId();
		// A selection index of -1 (nothing selected) is treated as the "all" item.
		Integer colleague = colleagueIds.get(Math.max(colleagueCombo.getSelectionIndex(), 0));
		// The search text is escaped with the same toHtml used when sending, so it is matched
		// against content in that escaped form.
		String text = MessageCtrl.toHtml(contentText.getText().trim());
		String start = SWTUtil.getdate(startDate);
		String end = SWTUtil.getdate(endDate);
		try {
			int total;
			List<OcColleagueDialogRecordForm> list;
			if (colleague != null) {
				total = dao.countColleagueRecords(me, colleague, text, start, end);
				// This is ceiling division: 41 records give (41+19)/20 = 3 pages. Zero records
				// still give 1 page.
				pages = Math.max(1, (total + PAGE_SIZE - 1) / PAGE_SIZE);
				// Out-of-range pages are clamped: 0 becomes 1, and any n past the last page
				// becomes pages.
				page = Math.min(Math.max(n, 1), pages);
				list = dao.pageColleagueRecords(me, colleague, PAGE_SIZE, page, text, start, end);
			} else {
				// 全部同事：按日期取出，内容在这里筛选和分页
				list = dao.listAllColleagueRecords(me, start, end);
				for (Iterator<OcColleagueDialogRecordForm> it = list.iterator(); it.hasNext();) {
					String content = it.next().getRecContent();
					// Empty search text matches every record that has content. In this branch,
					// records with null content are always dropped.
					if (content == null || !content.contains(text)) {
						it.remove();
					}
				}
				total = list.size();
				pages = Math.max(1, (total + PAGE_SIZE - 1) / PAGE_SIZE);
				page = Math.min(Math.max(n, 1), pages);
				// The slice for page 3 of 41 records covers indices 40 to 41. Copying it lets the
				// reverse below leave the full list unchanged.
				list = new ArrayList<OcColleagueDialogRecordForm>(list.subList((page - 1) * PAGE_SIZE, Math.min(page * PAGE_SIZE, total)));
			}
			// 一页之内按时间先后显示
			Collections.reverse(list);
			StringBuilder sb = new StringBuilder();
			for (OcColleagueDialogRecordForm f : list) {
				// Style 2 marks my own messages and style 1 the colleague's, chosen by comparing
				// each sender with my id.
				sb.append(HtmlUtil.parseHtmlMessage2Div(f, me.equals(f.getSenderId()) ? 2 : 1));
			}
			if (list.isEmpty()) {
				sb.append(HtmlUtil.getNoRecordHtml(Messages.micro_norecord));
			}
			browser.setText(HtmlUtil.loadCommHTML(null, HtmlUtil.loadMessageRecordStyle(memory().getChatFontColor()) + sb, null));
			pageLabel.setText("第 " + page + "/" + pages + " 页，共 " + total + " 条");
			prevButton.setEnabled(page > 1);
			nextButton.setEnabled(page < pages);
			// The parent is laid out again because the label text, and so its width, has changed.
			pageLabel.getParent().layout();
		} catch (Exception e) {
			PrintInfoUtil.print("查询同事聊天记录", e);
			KSPromptDialog.openError(getShell(), e);
		}
	}

	private LocalMemoryService memory() {
		return LocalSourceCtrl.getInstance().getLocalMemoryService();
	}
}
