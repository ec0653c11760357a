/*
 * Header-and-rows table built from plain SWT composites. The columns list holds the header columns
 * in display order. Whenever a column is added, body is resized or a splitter is dragged,
 * updateColumnData turns each column's span and weight into GridData for body's GridLayout.
 * Splitter listeners turn mouse drags into a fixed widthHint for the column on the splitter's
 * left. Data rows live in a plain SWT Table created on first use below body. Its column widths
 * follow the header columns through Resize listeners, and each row carries a data object used to
 * look up the selection.
 */
package cn.jalsavel.cs.view;

import cn.jalsavel.frame.ResourceInterface;
import cn.jalsavel.frame.SystemFrame;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;

/**
 * 表头：各列 KsTableColumn 横向排在 body 里，相邻两列之间是列的分隔器（拖动改变左边列的宽度）。
 * 列宽：weight 大于 0 的列按权重分摊其余列之外的宽度，其它列取首选宽度或拖动后的宽度；
 * span 大于 0 时列占 span 个网格。排序由 sortByColumn 切换，各列在 onSortChanged 中排序数据。
 */
public class KSTable extends Composite implements ResourceInterface {

	/** 各列的父控件 */
	Composite body;

	/** 当前排序的列 */
	KsTableColumn sortColumn;

	/**
	 * Kept in the same order as the columns' positions in body: addColumn keeps the two in step
	 * and the Dispose listener removes entries.
	 */
	private List<KsTableColumn> columns = new ArrayList<KsTableColumn>();

	/** 正在拖动的分隔器所在的列和按下时的横坐标 */
	private KsTableColumn dragColumn;
	/**
	 * Display x of the last handled mouse event; each move applies only the change since then.
	 */
	private int dragX;

	public KSTable(Composite parent, int style) {
		super(parent, style);
		// One grid cell holding body; the rows table, once created, takes a second cell below it.
		setLayout(createGridLayout(1));
		body = new Composite(this, SWT.NONE);
		body.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		// The column count set here is replaced by updateColumnData with the sum of spans.
		body.setLayout(createGridLayout(1));
		// 宽度变化时按列的 span、weight 重新分配
		body.addListener(SWT.Resize, new Listener() {
			@Override
			public void handleEvent(Event event) {
				updateColumnData();
				// The layout must run again for the new width hints to take effect.
				body.layout();
			}
		});
	}

	/**
	 * 零边距、零间距的网格布局
	 */
	public static GridLayout createGridLayout(int numColumns) {
		return SystemFrame.getInstance().createGridLayoutWithEqualColumns(numColumns, false);
	}

	/**
	 * 在 index 处加入一列（列的构造方法调用）。
	 */
	void addColumn(KsTableColumn column, int index) {
		columns.add(index, column);
		if (index < columns.size() - 1) {
			// A new column needs moving only when it is inserted before an existing one; moving it
			// above the next column makes grid order match list order.
			column.moveAbove(columns.get(index + 1));
		}
		column.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, true));
		column.addListener(SWT.Dispose, new Listener() {
			@Override
			public void handleEvent(Event event) {
				// Stops the list and sortColumn from keeping disposed columns.
				columns.remove(event.widget);
				if (sortColumn == event.widget) sortColumn = null;
			}
		});
		// 除最后一列外每列都有分隔器
		for (int i = 0; i < columns.size() - 1; i++) {
			Control splitter = columns.get(i).getSplitter();
			// The data key marks splitters that already have listeners, so adding more columns
			// never registers them twice; the stored value is the column on the splitter's left.
			if (splitter.getData(KSTable.class.getName()) == null) {
				splitter.setData(KSTable.class.getName(), columns.get(i));
				addSplitterListener(splitter);
			}
		}
		updateColumnData();
	}

	public int getColumnCount() {
		return columns.size();
	}

	/**
	 * 点击可排序列的标题：其它列隐藏排序标记，该列切换 升序、降序、不排序。
	 */
	void sortByColumn(KsTableColumn column) {
		for (KsTableColumn other : columns) {
			if (other != column) other.hideSortLabel();
		}
		column.toggleSort();
	}

	private void addSplitterListener(final Control splitter) {
		Listener listener = new Listener() {
			@Override
			public void handleEvent(Event event) {
				KsTableColumn column = (KsTableColumn) splitter.getData(KSTable.class.getName());
				switch (event.type) {
				case SWT.MouseDown:
					if (event.button == 1) {
						dragColumn = column;
						// Display coordinates are used because the splitter itself moves while
						// dragging, which would shift event-local x.
						dragX = splitter.toDisplay(event.x, event.y).x;
					}
					break;
				case SWT.MouseMove:
					if (dragColumn == column) {
						int x = splitter.toDisplay(event.x, event.y).x;
						GridData data = (GridData) column.getLayoutData();
						// 拖动后固定为该宽度, 不再按权重分摊
						data.widthHint = Math.max(10, column.getSize().x + x - dragX);
						// A non-positive weight makes updateColumnData treat widthHint as a fixed
						// width.
						column.weight = -1;
						dragX = x;
						updateColumnData();
						body.layout();
					}
					break;
				case SWT.MouseUp:
					// Any button release ends the drag, even one that did not start it.
					dragColumn = null;
					break;
				}
			}
		};
		splitter.addListener(SWT.MouseDown, listener);
		splitter.addListener(SWT.MouseMove, listener);
		splitter.addListener(SWT.MouseUp, listener);
	}

	/**
	 * 按各列的 span 和 weight 设置网格数和宽度提示。
	 */
	private void updateColumnData() {
		int cells = 0, totalWeight = 0, fixedWidth = 0;
		for (KsTableColumn column : columns) {
			GridData data = (GridData) column.getLayoutData();
			// A span of 0 or less counts as one cell.
			data.horizontalSpan = column.span > 0 ? column.span : 1;
			cells += data.horizontalSpan;
			if (column.weight > 0) {
				totalWeight += column.weight;
			} else if (data.widthHint != SWT.DEFAULT) {
				fixedWidth += data.widthHint;
			} else {
				fixedWidth += column.computeSize(SWT.DEFAULT, SWT.DEFAULT).x;
			}
		}
		((GridLayout) body.getLayout()).numColumns = Math.max(1, cells);
		if (totalWeight > 0) {
			// Example: client width 600, fixed columns totalling 200 and weights 1 and 3 give free
			// 400 and hints 100 and 300; integer division can leave a few pixels unassigned.
			int free = Math.max(0, body.getClientArea().width - fixedWidth);
			for (KsTableColumn column : columns) {
				if (column.weight > 0) {
					((GridData) column.getLayoutData()).widthHint = free * column.weight / totalWeight;
				}
			}
		}
	}

	/** 数据行：表头下面不带标题的单选 Table，各列宽度跟随表头的列；第一次用到行时创建 */
	private Table rows;

	private Table getRows() {
		// Created the first time any row method runs.
		if (rows == null) {
			rows = new Table(this, SWT.SINGLE | SWT.FULL_SELECTION | SWT.V_SCROLL);
			rows.setLayoutData(new GridData(GridData.FILL_BOTH));
			rows.setHeaderVisible(false);
			rows.setLinesVisible(true);
			// Lays out again so the new table takes the space under body.
			layout();
		}
		// 每个表头列一个行列，宽度随表头列变化
		while (rows.getColumnCount() < columns.size()) {
			final KsTableColumn column = columns.get(rows.getColumnCount());
			final TableColumn rowColumn = new TableColumn(rows, SWT.LEFT);
			rowColumn.setWidth(column.getSize().x);
			column.addListener(SWT.Resize, new Listener() {
				@Override
				public void handleEvent(Event event) {
					// The rows table may already be disposed while the header column still fires
					// Resize.
					if (!rowColumn.isDisposed()) rowColumn.setWidth(column.getSize().x);
				}
			});
		}
		return rows;
	}

	/**
	 * 在末尾加一行：texts 依次为各列的文字，data 为该行的数据。
	 */
	public void addRow(Object data, String[] texts) {
		TableItem item = new TableItem(getRows(), SWT.NONE);
		item.setText(texts);
		// This object is what getSelectionData returns and setSelectionData compares with equals.
		item.setData(data);
	}

	/** 删除所有行 */
	public void removeAllRows() {
		getRows().removeAll();
	}

	/** 选中行的数据；没有选中时为 null */
	public Object getSelectionData() {
		TableItem[] items = getRows().getSelection();
		return items.length == 0 ? null : items[0].getData();
	}

	/** 选中数据为 data（equals）的行；没有这样的行时取消选中 */
	public void setSelectionData(Object data) {
		// Null data or no match leaves nothing selected; only the first equal row is selected.
		getRows().deselectAll();
		for (TableItem item : getRows().getItems()) {
			if (data != null && data.equals(item.getData())) {
				getRows().setSelection(item);
				break;
			}
		}
	}

	/** 行的监听：SWT.Selection 选中，SWT.DefaultSelection 双击或回车 */
	public void addRowListener(int eventType, Listener listener) {
		getRows().addListener(eventType, listener);
	}
}
