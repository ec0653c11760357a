/*
 * Shows one page of appointment orders at a time in a sortable KSTable, with previous/next paging
 * and a detail panel below that follows the selected row. OrderManageCtrl does the querying and
 * calls showOrders with each page. Sorting is done locally on that page by rerunning fillTable,
 * which also restores the selection by id and refreshes the edit button and detail panel.
 * selectedId is the state that survives reloads, re-sorts and saves.
 */
package cn.jalsavel.cs.maintool.orderdalmedico;

import cn.jalsavel.cs.controller.maintool.OrderManageCtrl;
import cn.jalsavel.cs.ui.PublicShell;
import cn.jalsavel.cs.util.KSUtil;
import cn.jalsavel.cs.view.KSColumn;
import cn.jalsavel.cs.view.KSTable;
import cn.jalsavel.resource.Messages;
import cn.jalsavel.web.form.onlinecs.OcAppointRecordForm;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;

/**
 * 快捷栏里的预约单面板：上面是按钮（添加、修改、高级查询），中间是可排序的预约单表格和翻页，
 * 下面是选中预约单的详细资料 OrderMaterial。
 */
public class OrderManageShell extends PublicShell {

	/** 表格各列显示的属性，与列的顺序一致 */
	private static final String[] KEYS = {"appId", "patient", "apptime", "ifSee"};

	private OrderManageCtrl orderManageCtrl;
	private KSTable table;
	private OrderMaterial material;
	private Button editButton;
	private Button previousButton;
	private Button nextButton;
	private Label pageLabel;

	/** 当前页的预约单，按服务器返回的顺序 */
	private List<OcAppointRecordForm> orders;
	/** 选中的预约单 id，刷新后仍选中它 */
	private Long selectedId;
	/** 排序的列（KEYS 的下标）和升降序；sortState 为 null 时按服务器返回的顺序 */
	private int sortIndex;
	/**
	 * The defaults are column 0 and null, so the first fill keeps the server's order.
	 */
	private Boolean sortState;

	public OrderManageShell(Composite parent) {
		super(parent);
		orderManageCtrl = new OrderManageCtrl(this);
		orderManageCtrl.doQuery();
	}

	@Override
	public void createToolBar(Composite parent) {
		Composite bar = new Composite(parent, SWT.NONE);
		bar.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		bar.setLayout(new GridLayout(3, false));
		projectGuiUtil.createButton(bar, SWT.PUSH, Messages.ororder_add, new Listener() {
			public void handleEvent(Event event) {
				orderManageCtrl.openEditor(null);
			}
		});
		editButton = projectGuiUtil.createButton(bar, SWT.PUSH, Messages.ororder_modify, new Listener() {
			public void handleEvent(Event event) {
				editSelected();
			}
		});
		// Disabled until a row is selected; showSelected turns it back on.
		editButton.setEnabled(false);
		projectGuiUtil.createButton(bar, SWT.PUSH, Messages.base_advquery, new Listener() {
			public void handleEvent(Event event) {
				orderManageCtrl.openQuery();
			}
		});
	}

	@Override
	public void createContent(Composite parent) {
		SashForm sash = new SashForm(parent, SWT.VERTICAL);
		sash.setLayoutData(new GridData(GridData.FILL_BOTH));

		Composite top = new Composite(sash, SWT.NONE);
		top.setLayout(KSTable.createGridLayout(1));
		table = new KSTable(top, SWT.NONE);
		table.setLayoutData(new GridData(GridData.FILL_BOTH));
		String[] titles = {Messages.ororder_id, Messages.ororder_name, Messages.ororder_time, Messages.ororder_doctor};
		// Relative column widths, matched to titles by index.
		int[] weights = {3, 3, 5, 2};
		for (int i = 0; i < titles.length; i++) {
			final int index = i;
			// 样式位 4：可排序
			new KSColumn(table, 4, titles[i]) {
				@Override
				protected void onSortChanged(Boolean state) {
					// A header click only records the column and direction, then refills from the
					// cached page; no new query is sent.
					sortIndex = index;
					sortState = state;
					fillTable();
				}
			}.setWeight(weights[i]);
		}
		table.addRowListener(SWT.Selection, new Listener() {
			public void handleEvent(Event event) {
				OcAppointRecordForm form = (OcAppointRecordForm) table.getSelectionData();
				// The id is remembered so the same order stays selected after a re-sort or reload.
				selectedId = form == null ? null : form.getId();
				showSelected(form);
			}
		});
		table.addRowListener(SWT.DefaultSelection, new Listener() {
			public void handleEvent(Event event) {
				editSelected();
			}
		});

		Composite pageBar = new Composite(top, SWT.NONE);
		pageBar.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		pageBar.setLayout(new GridLayout(3, false));
		previousButton = projectGuiUtil.createButton(pageBar, SWT.PUSH, Messages.base_previouspage, new Listener() {
			public void handleEvent(Event event) {
				orderManageCtrl.previousPage();
			}
		});
		pageLabel = projectGuiUtil.createLabel(pageBar, SWT.CENTER);
		pageLabel.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		nextButton = projectGuiUtil.createButton(pageBar, SWT.PUSH, Messages.base_nextpage, new Listener() {
			public void handleEvent(Event event) {
				orderManageCtrl.nextPage();
			}
		});
		previousButton.setEnabled(false);
		nextButton.setEnabled(false);

		material = new OrderMaterial(sash, SWT.NONE);
		// The table area gets 55 parts of the sash height and the detail panel gets 45.
		sash.setWeights(new int[]{55, 45});
	}

	/**
	 * 显示一页预约单（OrderManageCtrl 查询后调用），仍选中原来选中的那条。
	 */
	public void showOrders(List<OcAppointRecordForm> list, int curPage, int totalPage) {
		// A null page is treated as empty, so the table is cleared rather than left showing the
		// previous page.
		orders = list == null ? new ArrayList<OcAppointRecordForm>() : list;
		pageLabel.setText(curPage + "/" + totalPage);
		// Example: page 1 of 4 disables previous and enables next.
		previousButton.setEnabled(curPage > 1);
		nextButton.setEnabled(curPage < totalPage);
		fillTable();
	}

	/** 按当前排序重填表格，并选中 selectedId 那条 */
	private void fillTable() {
		// Nothing is shown before the first page arrives, for example when a header is clicked
		// early.
		if (orders == null) return;
		// Sorting works on a copy, so orders keeps the server's order and a null sort state brings
		// it back.
		List<OcAppointRecordForm> sorted = new ArrayList<OcAppointRecordForm>(orders);
		if (sortState != null) {
			final Collator collator = Collator.getInstance(Locale.CHINA);
			Comparator<OcAppointRecordForm> comparator = new Comparator<OcAppointRecordForm>() {
				public int compare(OcAppointRecordForm a, OcAppointRecordForm b) {
					return collator.compare(cellText(a, sortIndex), cellText(b, sortIndex));
				}
			};
			// true sorts ascending and false reverses the same comparison. Every column, ids and
			// times included, is compared by its displayed text with a Chinese-locale Collator.
			Collections.sort(sorted, sortState ? comparator : Collections.reverseOrder(comparator));
		}
		table.removeAllRows();
		OcAppointRecordForm selected = null;
		for (OcAppointRecordForm form : sorted) {
			String[] texts = new String[KEYS.length];
			for (int i = 0; i < KEYS.length; i++) {
				texts[i] = cellText(form, i);
			}
			table.addRow(form, texts);
			if (selectedId != null && selectedId.equals(form.getId())) selected = form;
		}
		// When the remembered order is not on this page, null is passed. That clears the
		// selection, disables edit and hands null to the detail panel.
		table.setSelectionData(selected);
		showSelected(selected);
	}

	private static String cellText(OcAppointRecordForm form, int index) {
		// The ifSee flag is shown as a yes/no character, or empty when unset. Other columns read
		// the property named in KEYS from the form's bean map.
		if ("ifSee".equals(KEYS[index])) {
			return form.getIfSee() == null ? "" : KSUtil.getBooleanChar(form.getIfSee());
		}
		return KSUtil.getString(KSUtil.setBean2Map(form).get(KEYS[index]));
	}

	private void showSelected(OcAppointRecordForm form) {
		editButton.setEnabled(form != null);
		material.fillForm(form);
	}

	private void editSelected() {
		OcAppointRecordForm form = (OcAppointRecordForm) table.getSelectionData();
		// Nothing happens when no row is selected.
		if (form != null) orderManageCtrl.openEditor(form);
	}

	/** 下次显示时选中这条预约单（保存后由 OrderManageCtrl 设置） */
	public void setSelectedId(Long selectedId) {
		this.selectedId = selectedId;
	}
}
