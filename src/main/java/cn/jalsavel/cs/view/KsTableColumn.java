/*
 * Header cell for a KSTable: a composite inside the table's body that can hold a checkbox, a
 * title, a sort indicator and a splitter, each kept in a fixed slot of controls. The constructor
 * registers the column at the end of the table before building children. initLayout builds the
 * title before the sort label so that the title can receive the sort listener. toggleSort moves
 * between ascending, descending and unsorted; it records this column as table.sortColumn, then
 * updateSortState swaps the indicator image, lays the cell out again and calls onSortChanged.
 * getSplitter creates the splitter lazily, and subclasses can replace it by overriding
 * createSplitter.
 */
package cn.jalsavel.cs.view;

import cn.jalsavel.cs.util.PrintInfoUtil;
import cn.jalsavel.frame.ResourceUiInterface;
import cn.jalsavel.frame.listener.MouseClickListener;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.TypedListener;

public class KsTableColumn extends Composite implements ResourceUiInterface
{
	/**
	 * Resolved once when the class loads and shared by every column.
	 */
	static String sortUpPath = swtResources.getImagePath(R.insideBar_sortUp);

	static String sortDownPath = swtResources.getImagePath(R.insideBar_sortDown);

	Button checkButton;

	private CLabel titleLabel;

	Label sortLabel;

	// 排序状态,null表示未排序,true表示升序,false表示降序
	private Boolean sortState;

	private KSTable table;

	/**
	 * 顺序固定为:[0]=checkButton,[1]=titleLabel,[2]=sortLabel,[3]=splitter
	 */
	private Control[] controls = new Control[4];

	/**
	 * Both stay -1 until set through setSpan or setWeight.
	 */
	int span = -1;

	int weight = -1;

	public KsTableColumn(KSTable parent)
	{
		this(parent, SWT.NONE);
	}

	public KsTableColumn(KSTable parent, int style)
	{
		this(parent, style, null, null);
	}

	public KsTableColumn(KSTable parent, int style, String str)
	{
		this(parent, style, str, null);
	}

	public KsTableColumn(KSTable parent, int style, Image image)
	{
		this(parent, style, null, image);
	}

	public KsTableColumn(KSTable parent, int style, String str, Image image) {
		super(parent.body,style);
		// Added at index getColumnCount, so the new column becomes the last one.
		parent.addColumn(this, parent.getColumnCount());
		initLayout(parent, style, str, image);
	}

	private void initLayout(KSTable parent, int style, String str, Image image)
	{
		table = parent;
		setLayout(KSTable.createGridLayout(4));

		if ((style & SWT.CHECK) != 0)
			createCheckButton();
		createTitle(str, image);
		// 该样式位表示列可排序
		if ((style & 4) != 0)
			createSortLabel();
	}

	void createCheckButton()
	{
		// The guard means repeated calls create only one checkbox.
		if (checkButton != null)
			return;
		checkButton = projectGuiUtil.createButton(this,SWT.CHECK);


		controls[0] = checkButton;
	}

	void createSortLabel()
	{
		if (sortLabel != null)
			return;
		sortLabel = projectGuiUtil.createLabel(this,SWT.NONE);
		sortLabel.setVisible(false);
		GridData data = new GridData();
		Image image = swtResources.getImage(sortUpPath);
		if (image != null)
		{
			// Reserves room for the indicator even while it is hidden; for example, a
			// 10-pixel-wide image gives a width hint of 15.
			data.widthHint = image.getBounds().width + 5;
		}

		sortLabel.setLayoutData(data);

		TypedListener typedListener = new TypedListener(
				new MouseClickListener()
				{

					@Override
					public void mouseClick(MouseEvent e)
					{
						PrintInfoUtil
								.print("come here ,here is setSortaddMouseListener---------");
						table.sortByColumn(KsTableColumn.this);
					}

				});

		// 排序标签、列本身和标题在鼠标抬起时都触发排序
		sortLabel.addListener(SWT.MouseUp, typedListener);
		addListener(SWT.MouseUp, typedListener);
		// The title is always present here, because initLayout builds it before the sort label.
		if (titleLabel != null)
			titleLabel.addListener(SWT.MouseUp, typedListener);

		controls[2] = sortLabel;
	}

	void createTitle(String str, Image image)
	{
		if (titleLabel != null)
			return;
		titleLabel = projectGuiUtil.createCLabel(this, SWT.NONE);
		if (str != null)
			titleLabel.setText(str);
		if (image != null)
			titleLabel.setImage(image);
		GridData data = new GridData(GridData.VERTICAL_ALIGN_CENTER);
		data.grabExcessVerticalSpace = true;
		data.grabExcessHorizontalSpace = true;
		titleLabel.setLayoutData(data);
		controls[1] = titleLabel;
	}

	@Override
	public void initData()
	{

	}

	@Override
	public void refreshSkin()
	{

	}

	/**
	 * 根据相应的参数刷新界面
	 * @param sortState true 升序  false 降序  null 就没有返序 
	 */
	void updateSortState(Boolean sortState)
	{
		if (sortLabel == null)
			return;
		// Returns without work for unsortable columns, for unsorted to unsorted, and for a
		// repeated non-null state, so the image, layout and callback run only on a real change.
		if (sortState == null && this.sortState == null)
			return;
		if (sortState == null)
		{
			sortLabel.setVisible(false);
		} else
		{
			if (sortState.equals(this.sortState))
				return;
			sortLabel.setVisible(true);
			// true shows the sortDown image and false shows the sortUp image.
			sortLabel.setImage(swtResources.getImage(sortState ? sortDownPath
					: sortUpPath));
		}

		this.sortState = sortState;

		layout();

		// Only the column the table currently sorts by reports changes through onSortChanged.
		if (this == table.sortColumn)
		{
			onSortChanged(sortState);
		}
	}

	protected void onSortChanged(Boolean sortState)
	{

	}

	public Boolean getSortState()
	{
		return sortState;
	}

	/**
	 * 切换指定列的排序状况
	 */
	void toggleSort()
	{
		// Columns with no sort label, or whose label is disposed, ignore the toggle.
		if (sortLabel == null || sortLabel.isDisposed())
			return;

		// Traced: null gives true and true gives false. false gives null only if this column is
		// already table.sortColumn; when sorting moves here from another column, it restarts at
		// true.
		Boolean sort;
		if (sortState == null)
			// 第一次按,设成升序
			sort = true;
		else if (sortState)
			// 再按一次,设为降序
			sort = false;
		else
		{
			// 判断这是不是第三次按
			if (table.sortColumn != this)
			{
				// 不是现正使用的,也算第一次按
				sort = true;
			} else
			{
				// 本次设为未排序状态,即:恢复添加时的顺序
				sort = null;
			}

		}
		// 记住正在使用的
		table.sortColumn = this;
		// sortColumn is set first, so updateSortState sees this column as current and calls
		// onSortChanged.
		updateSortState(sort);
	}

	void hideSortLabel()
	{
		if (sortLabel == null || sortLabel.isDisposed())
			return;
		sortLabel.setVisible(false);
	}

	Control getSplitter()
	{

		Control splitter = controls[3];

		// Created again if disposed, and stored back in slot 3.
		if (splitter == null || splitter.isDisposed())
			splitter = controls[3] = createSplitter();
		return splitter;
	}

	/**
	 * 创建分隔器
	 */
	protected Control createSplitter()
	{

		Label splitter = projectGuiUtil.createLabel(this,SWT.CENTER);
		GridData gdata = new GridData(GridData.FILL_VERTICAL);
		splitter.setCursor(getDisplay().getSystemCursor(SWT.CURSOR_SIZEWE));
		splitter.setLayoutData(gdata);
		return splitter;
	}



	@Override
	public Control[] getChildren()
	{
		// Returns only the non-null, visible controls, in slot order, so a hidden sort label or a
		// missing checkbox is left out; getAllChildren returns the real SWT children.
		List<Control> list = new ArrayList<Control>();
		for (Control control : controls)
		{
			if (control != null && control.getVisible())
				list.add(control);
		}
		return list.toArray(new Control[list.size()]);
	}

	public Control[] getAllChildren()
	{
		return super.getChildren();
	}

	public KsTableColumn setWeight(int weight)
	{
		this.weight = weight;
		return this;
	}

	public KsTableColumn setSpan(int span)
	{
		this.span = span;
		return this;
	}

	@Override
	public boolean saveOrUpate()
	{
		return false;
	}

	Point computeSplitterSize()
	{
		Control splitter = controls[3];
		// (-1, -1) means no splitter has been created yet.
		if (splitter == null || splitter.isDisposed())
			return new Point(-1, -1);
		GridData data = (GridData) splitter.getLayoutData();
		// Uses the GridData hints, for example 2 by 22 for KSColumn; unset hints are SWT.DEFAULT,
		// which gives the natural size.
		if (data != null)
			return splitter
					.computeSize(data.widthHint, data.heightHint);
		return splitter.computeSize(SWT.DEFAULT, SWT.DEFAULT);
	}

	public KsTableColumn setGrabHorizontal(boolean grabExcessHorizontalSpace)
	{
		// Creates a GridData when none is set, so the call also works on a fresh column; returns
		// this for chaining, like setWeight and setSpan.
		GridData data = (GridData) getLayoutData();
		if (data == null)
		{
			data = new GridData();
			setLayoutData(data);
		}
		data.grabExcessHorizontalSpace = grabExcessHorizontalSpace;
		return this;
	}
}
