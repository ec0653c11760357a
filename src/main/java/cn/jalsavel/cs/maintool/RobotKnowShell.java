/*
 * Builds and runs the robot knowledge-base window: a toolbar, a multi-select five-column table and
 * previous/next page controls. One static instance is kept, and open either creates it or brings
 * the existing one forward. Loading, paging, editing and deleting go through RobotKnowledgeCtrl,
 * which calls back into showKnows with a page and into setSelectedId to choose the row to
 * highlight next. Type and owner cells are resolved against lists cached in LocalMemoryService.
 */
package cn.jalsavel.cs.maintool;

import cn.jalsavel.cs.controller.LocalSourceCtrl;
import cn.jalsavel.cs.controller.maintool.RobotKnowledgeCtrl;
import cn.jalsavel.cs.util.KSUtil;
import cn.jalsavel.frame.ResourceUiInterface;
import cn.jalsavel.main.shortcut.KSCommonWord;
import cn.jalsavel.resource.Messages;
import cn.jalsavel.service.local.LocalMemoryService;
import cn.jalsavel.web.form.commoncfg.CcRobotKnowForm;
import cn.jalsavel.web.form.commoncfg.CcRobotKnowTypeForm;
import cn.jalsavel.web.form.managecenter.McCompanySiteInfoForm;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;

/**
 * 机器人知识库窗口（常用语面板智能输入页的设置图标打开）：上面是按钮（添加、修改、删除、高级查询），
 * 下面是分页的知识列表；双击一条即修改。一次只开一个。
 */
public class RobotKnowShell implements ResourceUiInterface {

	/**
	 * This stays set after the window is disposed, which is why open checks isDisposed and not
	 * just null.
	 */
	private static RobotKnowShell current;

	private Shell shell;
	private KSCommonWord commonWord;
	private RobotKnowledgeCtrl knowledgeCtrl;

	private Table table;
	private Button editButton;
	private Button deleteButton;
	private Button previousButton;
	private Button nextButton;
	private Label pageLabel;

	/** 下次显示时选中的知识 id（保存后由 RobotKnowledgeCtrl 设置） */
	private Integer selectedId;

	/**
	 * 打开知识库窗口；已打开时把它放到最前面。
	 */
	public static RobotKnowShell open(KSCommonWord commonWord) {
		if (current == null || current.shell.isDisposed()) {
			current = new RobotKnowShell(commonWord);
		} else {
			// The window is restored from minimized before forceActive, so the existing window
			// comes back into view instead of a second one being created.
			current.shell.setMinimized(false);
			current.shell.forceActive();
		}
		return current;
	}

	private RobotKnowShell(KSCommonWord commonWord) {
		this.commonWord = commonWord;
		shell = new Shell(commonWord.getShell(), SWT.SHELL_TRIM);
		shell.setText("机器人知识库");
		shell.setSize(720, 480);
		shell.setLayout(new GridLayout(1, false));
		// The ctrl is created before the controls because their listeners call it. initData runs
		// last so the table and page controls exist when results reach showKnows.
		knowledgeCtrl = new RobotKnowledgeCtrl(this);
		createControls();
		frameUtil.centerShell(shell);
		shell.open();
		initData();
	}

	private void createControls() {
		Composite bar = new Composite(shell, SWT.NONE);
		bar.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		// Four columns, one for each toolbar button, keep the buttons on a single row.
		bar.setLayout(new GridLayout(4, false));
		projectGuiUtil.createButton(bar, SWT.PUSH, Messages.rk_addwording, new Listener() {
			public void handleEvent(Event event) {
				knowledgeCtrl.openKnowDialog(null);
			}
		});
		editButton = projectGuiUtil.createButton(bar, SWT.PUSH, Messages.rk_modify, new Listener() {
			public void handleEvent(Event event) {
				editSelected();
			}
		});
		deleteButton = projectGuiUtil.createButton(bar, SWT.PUSH, "删除", new Listener() {
			public void handleEvent(Event event) {
				knowledgeCtrl.deleteKnows(getSelectedKnows());
			}
		});
		projectGuiUtil.createButton(bar, SWT.PUSH, Messages.base_advquery, new Listener() {
			public void handleEvent(Event event) {
				knowledgeCtrl.openAdvQuery();
			}
		});

		table = new Table(shell, SWT.BORDER | SWT.FULL_SELECTION | SWT.MULTI);
		table.setLayoutData(new GridData(GridData.FILL_BOTH));
		table.setHeaderVisible(true);
		table.setLinesVisible(true);
		String[] titles = {Messages.base_question, Messages.base_keywords, Messages.rk_type, Messages.rk_belongtype, Messages.base_answer};
		// Widths are matched to titles by index. Both arrays must keep the same length and order
		// as the cell texts set in showKnows.
		int[] widths = {180, 110, 90, 80, 230};
		for (int i = 0; i < titles.length; i++) {
			TableColumn column = new TableColumn(table, SWT.LEFT);
			column.setText(titles[i]);
			column.setWidth(widths[i]);
		}
		// A selection change only enables or disables edit and delete. DefaultSelection
		// (double-click or Enter) opens the editor when exactly one row is selected.
		table.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event event) {
				updateButtons();
			}
		});
		table.addListener(SWT.DefaultSelection, new Listener() {
			public void handleEvent(Event event) {
				editSelected();
			}
		});

		Composite pageBar = new Composite(shell, SWT.NONE);
		pageBar.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		pageBar.setLayout(new GridLayout(3, false));
		previousButton = projectGuiUtil.createButton(pageBar, SWT.PUSH, Messages.base_previouspage, new Listener() {
			public void handleEvent(Event event) {
				knowledgeCtrl.previousPage();
			}
		});
		pageLabel = projectGuiUtil.createLabel(pageBar, SWT.CENTER);
		pageLabel.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		nextButton = projectGuiUtil.createButton(pageBar, SWT.PUSH, Messages.base_nextpage, new Listener() {
			public void handleEvent(Event event) {
				knowledgeCtrl.nextPage();
			}
		});
		// Paging stays disabled until the first page arrives, and updateButtons disables edit and
		// delete because nothing is selected yet.
		previousButton.setEnabled(false);
		nextButton.setEnabled(false);
		updateButtons();
	}

	/** 从第一页查询全部知识 */
	@Override
	public void initData() {
		knowledgeCtrl.query();
	}

	/**
	 * 显示一页知识（RobotKnowledgeCtrl 查询后调用），选中 selectedId 那条。
	 */
	public void showKnows(List<CcRobotKnowForm> list, int curPage, int totalPage) {
		// Example: page 2 of 3 shows "2/3" and enables both buttons; page 1 of 1 disables both.
		pageLabel.setText(curPage + "/" + totalPage);
		previousButton.setEnabled(curPage > 1);
		nextButton.setEnabled(curPage < totalPage);
		LocalMemoryService memory = LocalSourceCtrl.getInstance().getLocalMemoryService();
		List<CcRobotKnowTypeForm> types = memory.getRobotKnowTypes();
		List<McCompanySiteInfoForm> sites = memory.getCompanySites();
		// removeAll also clears the selection, so the only row left selected afterwards is the one
		// matching selectedId.
		table.removeAll();
		if (list != null) {
			for (CcRobotKnowForm form : list) {
				TableItem item = new TableItem(table, SWT.NONE);
				item.setText(new String[]{KSUtil.getString(form.getTitle()), KSUtil.getString(form.getKeywords()),
						typeName(types, form.getCategoryId()), belongName(sites, form.getCompSiteId()),
						KSUtil.getString(form.getAnswerContent())});
				item.setData(form);
				// In a SWT.MULTI table, setSelection replaces any earlier selection with this one
				// item.
				if (selectedId != null && selectedId.equals(form.getId())) table.setSelection(item);
			}
		}
		updateButtons();
	}

	private static String typeName(List<CcRobotKnowTypeForm> types, Integer categoryId) {
		if (types != null) {
			for (CcRobotKnowTypeForm type : types) {
				// Types with a null id are skipped, and an unknown or null categoryId gives an
				// empty cell.
				if (type.getCategoryId() != null && type.getCategoryId().equals(categoryId)) return KSUtil.getString(type.getCategoryName());
			}
		}
		return "";
	}

	/** 公司的知识显示“公司”，站点的显示站点名 */
	private static String belongName(List<McCompanySiteInfoForm> sites, Integer siteId) {
		if (siteId == null) return Messages.base_company;
		if (sites != null) {
			for (McCompanySiteInfoForm site : sites) {
				if (siteId.equals(site.getSiteId())) return KSUtil.getString(site.getSiteName());
			}
		}
		// A site id that is missing from the cached list is shown as the raw number; for example,
		// 42 shows as "42".
		return siteId.toString();
	}

	private List<CcRobotKnowForm> getSelectedKnows() {
		List<CcRobotKnowForm> forms = new ArrayList<CcRobotKnowForm>();
		// Each item's data is the form stored by showKnows, and an empty selection yields an empty
		// list.
		for (TableItem item : table.getSelection()) {
			forms.add((CcRobotKnowForm) item.getData());
		}
		return forms;
	}

	private void editSelected() {
		List<CcRobotKnowForm> forms = getSelectedKnows();
		// Editing needs exactly one row; with none or several selected, a double-click does
		// nothing.
		if (forms.size() == 1) knowledgeCtrl.openKnowDialog(forms.get(0));
	}

	private void updateButtons() {
		int count = table.getSelectionCount();
		// Edit needs exactly one selected row, while delete accepts one or more.
		editButton.setEnabled(count == 1);
		deleteButton.setEnabled(count > 0);
	}

	public void setSelectedId(Integer selectedId) {
		this.selectedId = selectedId;
	}

	public Shell getShell() {
		return shell;
	}

	/** 打开本窗口的常用语面板（保存后重新加载它的智能输入页） */
	public KSCommonWord getCommonWord() {
		return commonWord;
	}

	@Override
	public void refreshSkin() {
	}

	@Override
	public boolean saveOrUpate() {
		return false;
	}
}
