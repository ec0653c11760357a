/*
 * Abstract toolbar strip whose subclasses decide what a click does. createToolBar must run first,
 * because it creates the toolBar composite that addItem, setHintSize, getToolBar and relayout all
 * use. Each addItem call stacks an icon over a centered caption inside one item composite. One
 * click listener and one hover listener are shared by the item, icon and caption, and any click
 * reaches onItemClick with the item composite, whose CLASS and ITEM_KEY data the subclass can
 * read. Hovering and pressing swap the item's background image, and leaving clears it.
 */
package cn.jalsavel.cs.view;

import cn.jalsavel.cs.ui.PublicShell;
import cn.jalsavel.cs.util.KS;
import cn.jalsavel.cs.util.KSUtil;
import cn.jalsavel.frame.listener.MouseClickListener;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseTrackAdapter;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

public abstract class KSCToolBar extends PublicShell
{

	private Composite toolBar;

	public KSCToolBar(Composite parent)
	{
		super(parent);
	}

	@Override
	public void createToolBar(Composite parent)
	{
		toolBar = new Composite(parent, SWT.NONE);
		GridData data = new GridData(GridData.FILL_VERTICAL);
		toolBar.setLayoutData(data);
		// Optional left margin stored on the parent under KS.NAME; a missing or non-positive value
		// keeps the layout's default margin.
		Integer marginLeft = (Integer)parent.getData(KS.NAME);
		// Five columns, so the first five items share one row before the sixth wraps to the next
		// row.
		GridLayout layout = frameUtil.createGridLayout(5);
		if (marginLeft != null && marginLeft > 0)
			layout.marginLeft = marginLeft;
		toolBar.setLayout(layout);
	}

	public Composite addIconItem(String text, String image)
	{
		return addItem(text, image, null, null, null);
	}

	public Composite addItem(String text, String image, GridData layoutData)
	{
		return addItem(text, image, layoutData, null, null);
	}

	/**
	 * c is stored under CLASS and text under ITEM_KEY for the click handler; a null layoutData
	 * defaults to filling horizontally and centering vertically.
	 */
	public Composite addItem(final String text, String image, GridData layoutData, Composite itemParent, Class c)
	{
		//创建图标框
		final Composite item = new Composite(toolBar, SWT.NONE);

		if (c != null)
			item.setData(CLASS, c);
		if (KSUtil.isNotEmpty(text))
			item.setData(ITEM_KEY, text);

		GridLayout layout = frameUtil.createGridLayout(1);
		layout.verticalSpacing = 3;
		item.setLayout(layout);
		if (layoutData == null)
			layoutData = new GridData(GridData.FILL, GridData.CENTER, false, true);
		item.setLayoutData(layoutData);
		//创建图标按钮
		Label img = projectGuiUtil.createLabel(item, SWT.NONE);
		if (KSUtil.isNotEmpty(image))
			img.setImage(swtResources.getImage(image));
		img.setLayoutData(new GridData(GridData.CENTER, GridData.CENTER, true, true));

		CLabel lab = projectGuiUtil.createCLabel(item, SWT.CENTER, text);
		lab.setLayoutData(new GridData(GridData.FILL, GridData.CENTER, false, true));

		MouseClickListener mouseListener = new MouseClickListener()
		{

			public void mouseDown(MouseEvent e)
			{
				// Pressed look; it stays until mouseExit clears the background.
				item.setBackgroundImage(swtResources.getImage(R.colleage_slBack));
			}

			@Override
			public void mouseClick(MouseEvent arg0)
			{
				onItemClick(item);
			}


		};
		// The same listener sits on all three controls, so clicking the icon or the caption acts
		// like clicking the item.
		item.addMouseListener(mouseListener);
		img.addMouseListener(mouseListener);
		lab.addMouseListener(mouseListener);

		MouseTrackAdapter adapter = new MouseTrackAdapter()
		{

			@Override
			public void mouseEnter(MouseEvent e)
			{
				item.setBackgroundImage(swtResources.getImage(R.colleage_enter));
			}

			@Override
			public void mouseExit(MouseEvent e)
			{
				item.setBackgroundImage(null);
			}
		};
		item.addMouseTrackListener(adapter);
		img.addMouseTrackListener(adapter);
		lab.addMouseTrackListener(adapter);

		// When itemParent is given, a FillLayout composite is created inside it and replaces the
		// text under ITEM_KEY, so onItemClick then finds that composite instead of the caption.
		if (itemParent != null)
		{
			Composite parent = new Composite(itemParent, SWT.NONE);
			parent.setLayout(new FillLayout());
			item.setData(ITEM_KEY, parent);
		}
		return item;
	}

	public void setHintSize(Integer widthHint, Integer heightHint)
	{
		// Relies on the GridData set in createToolBar; a null hint leaves that dimension
		// unchanged.
		GridData data = (GridData)toolBar.getLayoutData();
		if (widthHint != null)
			data.widthHint = widthHint;
		if (heightHint != null)
			data.heightHint = heightHint;
	}

	public Composite getToolBar()
	{
		return toolBar;
	}

	public abstract void onItemClick(Composite item);

	public void relayout()
	{
		toolBar.layout();
	}
}
