/*
 * Draws a vertically scrolling tree itself with a GC, holding its model in a Swing
 * DefaultMutableTreeNode root whose KSItem descendants are group, visitor and colleague rows. Each
 * paint pass nulls the old hit areas, clears the rectangle-to-item map and rebuilds it while
 * drawing. Mouse hit-testing, cursor changes, inline tips and the delayed visitor or colleague
 * popup all read that map, so they only see what the last paint drew. Expansion toggles, resizes
 * and scroll-bar moves recompute the expanded content height and pass through scrollTo, which
 * clamps the offset that painting subtracts from each row's content y. Arrow keys move the pressed
 * item among its siblings and scroll by that item's height.
 */
package cn.jalsavel.main.dialoglist.VTree;

import cn.jalsavel.cs.util.KSUtil;
import cn.jalsavel.cs.util.PrintInfoUtil;
import cn.jalsavel.frame.ResourceInterface;
import cn.jalsavel.main.dialoglist.KSFellowTip;
import cn.jalsavel.main.dialoglist.KSIconsFrom;
import cn.jalsavel.main.dialoglist.KSVistorTip;
import cn.jalsavel.resource.FontResources;
import cn.jalsavel.resource.Messages;
import cn.jalsavel.resource.SWTResourceManager;
import cn.jalsavel.web.form.individual.PcCustomerInfo;
import cn.jalsavel.web.form.onlinecs.TdVisitorInfoForm;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.tree.DefaultMutableTreeNode;

import org.eclipse.jface.resource.ColorRegistry;
import org.eclipse.jface.resource.ImageRegistry;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ControlAdapter;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.events.MouseMoveListener;
import org.eclipse.swt.events.MouseTrackListener;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.ScrollBar;

public class KSTree extends Composite implements MouseListener, MouseTrackListener, MouseMoveListener, PaintListener, ResourceInterface
{

	/* 树根 */
	private DefaultMutableTreeNode rootNode = new DefaultMutableTreeNode();

	
	/* 所有项高度  */
	private int itemsHeight;
	
	/* 内部间距 */
	private int padding = 5;

	/* 滚动条偏移量 */
	private int scrollOffset = 0;

	/* 可视区域高度 */
	private int viewHeight;

	/* 树展开后的高度 */
	private int treeHeight;

	/* 所有项位置 */
	private Map<Rectangle, KSItem> itemRects = new HashMap<Rectangle, KSItem>();

	
	/* 访客的tip */
	private KSVistorTip visitorTip;

	/* 同事的tip */
	private KSFellowTip fellowTip;

	/**
	 * Item the pointer was over at the last mouseMove; only a change of this value restarts the
	 * popup timer, so moving within one row does not reset the delay.
	 */
	private KSItem hoverItem;
	/**
	 * Last pointer position in control coordinates, set by mouseMove and cleared by mouseExit so
	 * that a pending tip task hides the popups instead of opening one.
	 */
	private Point mousePoint;
	/**
	 * Created lazily and reused, because timerExec(-1, task) cancels only the same Runnable
	 * instance that was scheduled.
	 */
	private Runnable tipTask;

	/* 在选择过程中 */
	private boolean pressed = false;
	/**
	 * Item under the last mouse down; mouseUp toggles it only when the release lands on the same
	 * item, and moveSelection replaces it with a sibling.
	 */
	private KSItem pressedItem;
	

	/* 图片缓存 */
	private ImageRegistry imageRegistry;
	/* 颜色缓存 */
	private ColorRegistry colorRegistry = new ColorRegistry();

	/**
	 * V_SCROLL and DOUBLE_BUFFERED are added to whatever style the caller passes, so the bar
	 * exists and the custom painting is buffered; the listeners are attached right away.
	 */
	public KSTree(Composite parent, int style)
	{
		super(parent, style | SWT.V_SCROLL | SWT.DOUBLE_BUFFERED);
		initListeners();
	}
	
	/**
	 * Registers this control as its own paint, mouse, move and track listener and routes
	 * scroll-bar selection, resize, key-down and dispose events to the private handlers.
	 */
	public void initListeners()
	{
		// INHERIT_FORCE makes child controls take this composite's background.
		setBackgroundMode(SWT.INHERIT_FORCE);
		this.addPaintListener(this);
		addMouseListener(this);
		addMouseMoveListener(this);
		addMouseTrackListener(this);
		// getVerticalBar can return null, hence the check before adding the selection listener.
		ScrollBar scrollBar = getVerticalBar();
		if (scrollBar != null)
		{
			scrollBar.addListener(SWT.Selection, new Listener()
			{
				public void handleEvent(Event event)
				{
					onScrollChanged(event);
				}
			});
		}
		addControlListener(new ControlAdapter() {
			public void controlResized(ControlEvent e) {
				onControlResized(e);
			}
		});
		/* 捕获按键事件：上下增减 */
		this.addListener(SWT.KeyDown, new Listener()
		{
			public void handleEvent(Event event)
			{
				switch (event.type)
				{
					case SWT.KeyDown:
						handleKeyEvent(event);
						break;
				}
			}
		});
		this.addDisposeListener(new DisposeListener()
		{
			public void widgetDisposed(DisposeEvent e)
			{
				// The image registry is created only on the first loadImage call, so it can still
				// be null when the widget goes away.
				if (imageRegistry != null) imageRegistry.dispose();
			}
		});
	}
	
	/**
	 * Only the exact modifier set Ctrl+Alt is swallowed by clearing doit; every other key goes to
	 * moveSelection, which reacts to up and down arrows and ignores the rest.
	 */
	private void handleKeyEvent(Event event)
	{
		int key = event.keyCode;
		if (event.stateMask == (SWT.CTRL | SWT.ALT))
		{
			event.doit = false;
		}
		else
		{
			moveSelection(key);
		}
	}

	@Override
	public void mouseEnter(MouseEvent e)
	{
		
	}

	/**
	 * Leaving the control hides both popups, cancels the pending tip task and the inline tip, and
	 * clears the hover state so re-entering starts a fresh 200 ms delay.
	 */
	@Override
	public void mouseExit(MouseEvent e)
	{
		if (visitorTip != null && !visitorTip.isDisposed()) visitorTip.setVisible(false);
		if (fellowTip != null && !fellowTip.isDisposed()) fellowTip.setVisible(false);
		getDisplay().timerExec(-1, getTipTask());
		frameUtil.hideTip();
		frameUtil.clearTip();
		mousePoint = null;
		hoverItem = null;
	}

	@Override
	public void mouseHover(MouseEvent e)
	{
		
	}

	/**
	 * Hit-tests against the rectangles recorded by the last paint, picks the cursor, shows an
	 * inline tip for the sub-area under the pointer, and on a change of hovered item schedules the
	 * larger popup through the tip task.
	 */
	@Override
	public void mouseMove(MouseEvent e)
	{
		// The local shadows the field; both hold the same point after the next line.
		Point mousePoint = new Point(e.x, e.y);
		this.mousePoint = mousePoint;
		KSItem selectedItem = getItemAt(mousePoint);
		// The hand cursor appears only over a visitor row's link bounds; every other position,
		// including empty space, gets the arrow.
		if (selectedItem != null && selectedItem instanceof KSVItem)
		{
			KSVItem visitorItem = (KSVItem) selectedItem;
			Rectangle tipRect = visitorItem.getLinkBounds();
			if (tipRect != null && tipRect.contains(e.x, e.y))
				this.setCursor(getDisplay().getSystemCursor(SWT.CURSOR_HAND));
			else
				this.setCursor(getDisplay().getSystemCursor(SWT.CURSOR_ARROW));
		}
		else
		{
			this.setCursor(getDisplay().getSystemCursor(SWT.CURSOR_ARROW));
		}

		// Over no row: hide both popups, cancel the timer and forget the hover item, then stop
		// before the hover-change block below.
		if (selectedItem == null)
		{
			if (visitorTip != null && !visitorTip.isDisposed()) visitorTip.setVisible(false);
			if (fellowTip != null && !fellowTip.isDisposed()) fellowTip.setVisible(false);
			getDisplay().timerExec(-1, getTipTask());
			hoverItem = null;
			return;
		}
		if (selectedItem instanceof KSVItem)
		{
			KSVItem visitorItem = (KSVItem) selectedItem;
			// 访问路径
			String refwebpage = visitorItem.getRefPageUrl();
			Rectangle refwebpageTipRect = visitorItem.getRefPageTipBounds();

			String keywordsStr = visitorItem.getText().trim();
			Rectangle keywordsStrRect = visitorItem.getTextBounds();

			// 历史对话
			List<KSIconsFrom> iconsFroms = visitorItem.getIconsFroms();

			// Order decides which tip appears: the referring-page area wins over the text area,
			// which wins over the history icons; only the first match is used.
			if (refwebpageTipRect != null && refwebpageTipRect.contains(mousePoint))
			{
				// This area alone uses the delayed tip and takes focus; the rectangle is zero wide
				// at the pointer with the area's height.
				frameUtil.showTipAfterDelay(this, refwebpage, new Rectangle(mousePoint.x, mousePoint.y, 0, refwebpageTipRect.height));
				this.setFocus();
			}
			else if (keywordsStrRect != null && keywordsStrRect.contains(mousePoint))
			{
				frameUtil.showTip(this, keywordsStr, new Rectangle(mousePoint.x, mousePoint.y, 0, keywordsStrRect.height + 10));
				frameUtil.clearTip();
			}
			else if (iconsFroms != null && iconsFroms.size() > 0)
			{
				// Stays true unless the pointer lies in one of the icon rectangles set during
				// painting; icons whose bounds are null are skipped.
				boolean hideTip = true;
				for (KSIconsFrom iconFrom : iconsFroms)
				{
					Rectangle iconTipRect = iconFrom.getBounds();
					String iconTipText = iconFrom.getTipText();
					if (iconTipRect != null && iconTipRect.contains(mousePoint))
					{
						frameUtil.showTip(this, iconTipText, new Rectangle(mousePoint.x, mousePoint.y, 0, iconTipRect.height + 5));
						hideTip = false;
						break;
					}
				}
				if (hideTip) frameUtil.hideTip();
				frameUtil.clearTip();
			}
			else
			{
				frameUtil.hideTip();
				frameUtil.clearTip();
			}
		}
		else if (selectedItem instanceof KSCItem)
		{
			KSCItem fellowItem = (KSCItem) selectedItem;

			// 昵称信息
			String nickname = fellowItem.getText().trim();
			Rectangle nameRect = fellowItem.getNameBounds();

			Rectangle stateTipRect = fellowItem.getStateTipBounds();
			String stateTip = fellowItem.getStateTip();

			// 是否有新消息
			Rectangle isNewMsgTipRect = fellowItem.getNewMsgTipBounds();
			String isNewMsgTip = fellowItem.getNewMsgTip();

			// 转接信息
			Rectangle transTipRect = fellowItem.getTransferTipBounds();
			String transTip = fellowItem.getTransferTip();
			// 发送离线消息
			Rectangle sendLineTipRect = fellowItem.getSendNoteBounds();

			// Colleague areas are tested name, state, new message, send note, then transfer; the
			// three middle cases also hide the colleague popup so it does not cover the inline
			// tip.
			if (nameRect != null && nameRect.contains(mousePoint))
				frameUtil.showTip(this, nickname, nameRect);
			else if (stateTipRect != null && stateTipRect.contains(mousePoint))
			{
				if (fellowTip != null && !fellowTip.isDisposed()) fellowTip.setVisible(false);
				frameUtil.showTip(this, stateTip, stateTipRect);
			}
			else if (isNewMsgTipRect != null && isNewMsgTipRect.contains(mousePoint))
			{
				if (fellowTip != null && !fellowTip.isDisposed()) fellowTip.setVisible(false);
				frameUtil.showTip(this, isNewMsgTip, isNewMsgTipRect);
			}
			else if (sendLineTipRect != null && sendLineTipRect.contains(mousePoint))
			{
				if (fellowTip != null && !fellowTip.isDisposed()) fellowTip.setVisible(false);
				frameUtil.showTip(this, Messages.note_sendnote, sendLineTipRect);
			}
			else if (transTipRect != null && transTipRect.contains(mousePoint))
				frameUtil.showTip(this, transTip, transTipRect);
			else
			{
				frameUtil.hideTip();
				frameUtil.clearTip();
			}
		}
		
		// Runs for both row kinds; cancelling with -1 and then scheduling 200 ms means the popup
		// opens 200 ms after the pointer enters a new row, unless it leaves or changes row first.
		if (hoverItem != selectedItem)
		{
			hoverItem = selectedItem;

			if (visitorTip != null && !visitorTip.isDisposed()) visitorTip.setVisible(false);
			if (fellowTip != null && !fellowTip.isDisposed()) fellowTip.setVisible(false);
			getDisplay().timerExec(-1, getTipTask());
			getDisplay().timerExec(200, getTipTask());
		}

	}

	/**
	 * Returns the single tip Runnable; exceptions inside it are printed rather than thrown into
	 * the display's timer dispatch.
	 */
	private Runnable getTipTask()
	{
		if (tipTask == null)
		{
			tipTask = new Runnable()
			{
				public void run()
				{
					try
					{
						// mousePoint is null after mouseExit, in which case the task only hides
						// the popups.
						if (mousePoint != null) showTip(mousePoint);
						else
						{
							if (visitorTip != null && !visitorTip.isDisposed()) visitorTip.setVisible(false);
							if (fellowTip != null && !fellowTip.isDisposed()) fellowTip.setVisible(false);
						}
					}
					catch (Exception ex)
					{
						PrintInfoUtil.print(ex);
					}
				}
			};
		}
		return tipTask;
	}

	/**
	 * Opens the visitor or colleague popup next to the row at point, creating the popup shell on
	 * first use or after disposal; any other position hides both popups.
	 */
	public void showTip(Point point)
	{
		KSItem selectedItem = getItemAt(point);
		if (selectedItem instanceof KSVItem)
		{
			//访客设置：是否可以弹出访客tip
			boolean ismose_t = myDao.getBooleanConfigValue("a_mose_t");
			if (ismose_t)
			{
				getDisplay().timerExec(-1, getTipTask());
				return;
			}
			if (visitorTip == null || visitorTip.isDisposed())
			{
				visitorTip = new KSVistorTip(this, this.getShell(), SWT.TOOL | SWT.NO_FOCUS);
				visitorTip.initVisitorTip(); // 创建VisitorTip
			}
			Rectangle itemRect = selectedItem.getBounds();
			// The popup is anchored at the row's top-right corner; example: bounds (0, 60, 200,
			// 40) give control point (200, 60), which toDisplay turns into screen coordinates.
			Point tipPoint = toDisplay(itemRect.x + itemRect.width, itemRect.y);
			Object visitorInfoObject = selectedItem.getUserObject();
			if (visitorInfoObject instanceof TdVisitorInfoForm)
			{
				TdVisitorInfoForm visitorInfoEntity = (TdVisitorInfoForm) visitorInfoObject;
				visitorTip.showVisitorInfo(visitorInfoEntity, tipPoint, itemRect);
			}
			if (fellowTip != null) fellowTip.setVisible(false);// 在弹出访客信息窗口时注意隐藏同事信息窗口
			Display display = getDisplay();
			// The tree takes focus only when its shell is the active one, so opening the popup
			// does not pull focus away from another window.
			if (this.getShell().equals(display.getActiveShell())) this.setFocus();
		}
		else if (selectedItem instanceof KSCItem)
		{
			if (visitorTip != null && !visitorTip.isDisposed()) visitorTip.setVisible(false);
			
			/*************如果鼠标在提示、新消息、发送留言上，就不改变fellowtip*****************************/
			KSCItem fellowItem = (KSCItem) selectedItem;
			Rectangle nameRect = fellowItem.getStateTipBounds();
			// 是否有新消息提示
			Rectangle isNewMsgRect = fellowItem.getNewMsgTipBounds();
			// 发送消息
			Rectangle sendLineRect = fellowItem.getSendNoteBounds();
			// Over the state, new-message or send-note areas mouseMove already shows an inline
			// tip, so the popup is left as it is.
			if( ( nameRect != null && nameRect.contains(point) ) ||
					( isNewMsgRect != null && isNewMsgRect.contains(point) ) ||
					( sendLineRect != null && sendLineRect.contains(point) ) )
			{
				return;
			}
			
			if (fellowTip == null || fellowTip.isDisposed())
			{
				fellowTip = new KSFellowTip(this.getShell(), SWT.TOOL | SWT.NO_FOCUS);
				fellowTip.initFellowTip(); // 创建FellowTip
			}
			// 获取点和点击实体
			Rectangle itemRect = selectedItem.getBounds();
			Point tipPoint = toDisplay(itemRect.x + itemRect.width, itemRect.y);
			Object fellowInfoObject = selectedItem.getUserObject();
			// Only a PcCustomerInfo user object updates the popup's data; any other object shows
			// it with the data it already held.
			if (fellowInfoObject instanceof PcCustomerInfo)
			{
				PcCustomerInfo fellowEntiy = (PcCustomerInfo) fellowInfoObject;
				fellowTip.setCustomerInfo(fellowEntiy);
			}
			fellowTip.showAt(tipPoint, itemRect);
			Display display = getDisplay();
			if (this.getShell().equals(display.getActiveShell())) this.setFocus();
		}
		else
		{
			if (visitorTip != null && !visitorTip.isDisposed()) visitorTip.setVisible(false);
			if (fellowTip != null && !fellowTip.isDisposed()) fellowTip.setVisible(false);
		}
	}

	@Override
	public void mouseDoubleClick(MouseEvent e)
	{
		
	}

	/**
	 * Records the pressed item, forwards the press to the row's own handler, calls the onItemPress
	 * hook and then takes focus unless the row is a colleague row.
	 */
	@Override
	public void mouseDown(MouseEvent e)
	{
		pressed = true;
		/* 设置选择项 */
		KSItem item = getItemAt(new Point(e.x, e.y));
		if (item != pressedItem)
		{
			pressedItem = item;
		}
		if (item instanceof KSVItem)
		{
			KSVItem visitorItem = (KSVItem) item;
			// Only button, x and y are copied into the new Event, so the row handlers see no other
			// fields of the mouse event.
			Event event = new Event();
			event.button = e.button;
			event.x = e.x;
			event.y = e.y;
			visitorItem.onVisitorMouseDown(event);
		}
		else if (item instanceof KSCItem)
		{
			KSCItem fellowItem = (KSCItem) item;
			Event event = new Event();
			event.button = e.button;
			event.x = e.x;
			event.y = e.y;
			fellowItem.onFellowMouseDown(event);
		}
		onItemPress(e, pressedItem);
		
		if (!( item instanceof KSCItem ))
			setFocus();
		
	}

	@Override
	public void mouseUp(MouseEvent e)
	{
		// pressed guards against a release whose press did not happen inside this control.
		if (!pressed) return;
		pressed = false;

		try
		{
			KSItem item = getItemAt(new Point(e.x, e.y));
			// A click toggles expansion only when press and release fall on the same row.
			if (pressedItem != null && item == pressedItem)
			{
				// Zeroing treeHeight makes the next scrollTo re-measure the content.
				treeHeight = 0;
				final int button = e.button;
				// 点击右键
				if (button == 3 && (pressedItem instanceof KSVItem || pressedItem instanceof KSCItem))
				{
					// asyncExec runs the toggle after this event returns; the runnable reads the
					// field pressedItem at that time, not when it was queued.
					getDisplay().asyncExec(new Runnable()
					{
						@Override
						public void run()
						{
							setItemExpanded(pressedItem, !pressedItem.isExpanded());
						}
					});
				}
				else if( button != 3)
				{
					getDisplay().asyncExec(new Runnable()
					{
						@Override
						public void run()
						{
							setItemExpanded(pressedItem, !pressedItem.isExpanded());
						}
					});
				}
			}
		}
		catch (Exception ex)
		{
			PrintInfoUtil.print(ex);
		}
		

	}

	
	/**
	 * Empty hook called by mouseDown after the row's own handler; a subclass can override it to
	 * react to presses.
	 */
	public void onItemPress(MouseEvent e, KSItem item)
	{
	
	}

	/**
	 * Acts only when the state actually changes and the row is not a visitor row: it swaps the
	 * expand or collapse icon, stores the state, re-measures the scroll bar and repaints.
	 */
	public void setItemExpanded(KSItem item, boolean expanded)
	{
		if (item == null) return;
		if (item.isExpanded() != expanded)
		{
			if (!(item instanceof KSVItem))
			{
				if (expanded)
					item.setImage(swtResources.getImage(R.DL_NEX));
				else
					item.setImage(swtResources.getImage(R.DL_NPX));

				item.setExpanded(expanded);
				updateScrollBar();
				redraw();
			}
		}
	}

	/**
	 * Caches the client height in viewHeight and rebuilds the scroll bar only when that height
	 * changed, so width-only resizes skip the scroll work.
	 */
	protected void onControlResized(ControlEvent e)
	{
		Rectangle bounds = getClientArea();
		int viewHeight = this.viewHeight;
		this.viewHeight = bounds.height;
		if (viewHeight != this.viewHeight)
		{
			updateScrollBar();
		}
	}

	/**
	 * An unchanged selection returns early; otherwise the cached height is cleared so scrollTo
	 * measures the content again before clamping.
	 */
	private void onScrollChanged(Event e)
	{
		ScrollBar scrollBar = getVerticalBar();
		if (scrollBar == null) return;
		int offset = scrollBar.getSelection();
		if (offset == scrollOffset) return;
		treeHeight = 0;
		scrollTo(offset, false);
	}

	/**
	 * Before drawing, every row from the previous pass has its hit rectangles nulled and the map
	 * is cleared, so rows no longer on screen can't be hit-tested; painting then starts at the
	 * root with content y 0.
	 */
	@Override
	public void paintControl(PaintEvent e)
	{
		try
		{
			GC gc = e.gc;
			for (Rectangle itemRect : itemRects.keySet())
			{
				if(itemRect == null) continue;
				KSItem item = itemRects.get(itemRect);
				item.setBounds(null);
				if (item instanceof KSVItem)
				{
					KSVItem tItem = ((KSVItem) item);
					tItem.setImageBounds(null);
					tItem.setTextBounds(null);
					tItem.setRefPageRect(null);
				}
				else if (item instanceof KSCItem)
				{
					KSCItem cItem = ((KSCItem) item);
					cItem.setTransferTipBounds(null);
					cItem.setAtImageBounds(null);
					cItem.setNameBounds(null);
					cItem.setPreImageBounds(null);
					cItem.setPortraitBounds(null);
				}
			}
			itemRects.clear();
			paintNodes(rootNode, gc, 0);
		}
		catch(Exception ex)
		{
			PrintInfoUtil.print(ex);
		}
		
	}

	/**
	 * Walks the children in order, carrying top as the content y of the next row; a row's screen y
	 * is top minus scrollOffset, and the return value is the content y after the last row handled.
	 */
	private int paintNodes(DefaultMutableTreeNode parent, GC gc, int top)
	{
		if (parent == null) return top;
		if (parent.getChildCount() < 1) return top;
		Rectangle bounds = getClientArea();
		int width = bounds.width;
		int height = bounds.height;
		for (int i = 0; i < parent.getChildCount() && parent.getChildCount() > 0; i++)
		{
			DefaultMutableTreeNode child = (DefaultMutableTreeNode) parent.getChildAt(i);
			if (child instanceof KSItem)
			{
				KSItem item = (KSItem) child;
				int itemHeight = item.getItemHeight();
				// Example: top 120 with scrollOffset 100 gives end 20; with a client height of 300
				// the row is drawn at screen y 20.
				int end = top - scrollOffset;
				// shouldNext holds only for rows whose top edge lies inside the visible area.
				boolean shouldNext = top >= scrollOffset && end < height;
				// When a row starts inside the view, the preorder previous row (or its collapsed
				// parent) may begin above the view; it is painted at a negative y so its lower
				// part still shows. Example: end 20 and a previous height of 40 draw it at y -20.
				if (end < height && end > 0)
				{
					KSItem finalItem = (KSItem) item.getPreviousNode();
					KSItem parentItem = finalItem.getParentItem();
					if (parentItem != null && !parentItem.isExpanded()) finalItem = parentItem;
					int finalHeight = finalItem.getItemHeight();
					if (end < finalHeight)
					{
						int y = end - finalHeight;
						if (finalItem instanceof KSVItem)
							paintVItem((KSVItem) finalItem, gc, y, width);
						else if (finalItem instanceof KSCItem)
							paintCItem((KSCItem) finalItem, gc, y, width);
						else
							paintItem(finalItem, gc, y, width);
					}
				}

				KSItem parentItem = item.getParentItem();
				// Top-level rows and rows of an expanded group are drawn, then their own children
				// start just below them.
				if ((parentItem == null || parentItem.isExpanded()) && shouldNext)
				{
					if (item instanceof KSVItem)
						paintVItem((KSVItem) item, gc, end, width);
					else if (item instanceof KSCItem)
						paintCItem((KSCItem) item, gc, end, width);
					else
						paintItem(item, gc, end, width);
					top = paintNodes(child, gc, top + itemHeight);
				}
				else
				{
					// For rows that are not drawn, the walk stops once the screen y exceeds the
					// row's height; rows above the view still recurse so top advances past their
					// expanded children, and their bounds are cleared.
					if (end > itemHeight) return top;
					if (parentItem == null || parentItem.isExpanded())
						top = paintNodes(child, gc, top + itemHeight);
					item.setBounds(null);
				}
			}
		}
		return top;
	}
	
	/* 绘制父节点 */
	private void paintItem(KSItem item, GC gc, int top, int width)
	{
		int left = 0;
		int itemHeight = item.getItemHeight();
		gc.setFont(swtResources.getFont(FontResources.f9, SWT.NORMAL));
		String text = item.getText();
		Color oldBgColor = gc.getBackground();
		Color oldFgColor = gc.getForeground();
		Color itemBgColor = item.getBackgroundColor();
		if (itemBgColor != null && !itemBgColor.isDisposed())
		{
			Color bgColor = gc.getBackground();
			gc.setBackground(itemBgColor);
			gc.fillRectangle(left, top, width, itemHeight);
			gc.setBackground(bgColor);
		}
		else
		{
			Color gradientFrom = getColorByHex(KTreeConstant.KTreeColor.GREY_F8.getHex());
			Color GradientTo = getColorByHex(KTreeConstant.KTreeColor.GREY_E8.getHex());
			gc.setForeground(gradientFrom);
			gc.setBackground(GradientTo);
			gc.fillGradientRectangle(left, top, width, itemHeight, true);
			Color splitColor = getColorByHex(KTreeConstant.KTreeColor.GREY_DF.getHex());
			gc.setForeground(splitColor);
			gc.drawLine(left, top, left + width, top);
			// && binds tighter: the bottom separator is drawn for the last root child, or for an
			// expanded group that has children.
			if (rootNode.getLastChild() == item || item.isExpanded() && item.getChildCount() > 0)
			{
				gc.setForeground(splitColor);
				gc.drawLine(left, top + itemHeight - 1, left + width, top + itemHeight - 1);
			}
		}
		gc.setForeground(oldFgColor);
		gc.setBackground(oldBgColor);
		Rectangle itemRect = new Rectangle(left, top, width, itemHeight);
		item.setBounds(itemRect);
		itemRects.put(itemRect, item);
		// 绘制图标
		Image image = item.getImage();
		int imageY = 0;
		// x starts at padding plus indent and moves right past each drawn piece, so subtitle and
		// count follow the text.
		int x = padding + item.getIndent();
		if (image != null && !image.isDisposed())
		{
			// Centres the icon; example: a 30 px row and a 16 px icon give an offset of 7.
			imageY = (itemHeight - image.getBounds().height) / 2;
			gc.drawImage(image, x, top + imageY);
			x = x + image.getBounds().width + padding;
		}
		// If the text is null, ypos keeps the icon's offset and the subtitle and count use it.
		int ypos = imageY;
		int maxWidth = width - x; // 可使用的最大宽度
		String subText = null;
		Color color = item.getTextColor();
		Color fg = gc.getForeground();
		if (color != null) gc.setForeground(color);
		Font font_f = gc.getFont();
		gc.setFont(swtResources.getFont(FontResources.f10, SWT.NORMAL));
		if (text != null)
		{
			Point text_point = gc.textExtent(text);
			subText = frameUtil.truncateText(gc, text, maxWidth);
			// The text is centred using the full string's height, and x advances by the full
			// string's width.
			ypos = (itemHeight - text_point.y) / 2;
			gc.drawString(subText, x, top + ypos, true);
			x = x + text_point.x;
			gc.setForeground(fg);
		}
		// 小标题
		String subTitle = item.getSubTitle();
		if (subTitle != null && !"".equals(subTitle))
		{
			fg = gc.getForeground();
			Color subTitleColor = item.getSubTitleColor();
			if (subTitleColor != null && !subTitleColor.isDisposed())
			{
				gc.setForeground(subTitleColor);
			}

			gc.drawString(subTitle, x, top + ypos, true);
			gc.setForeground(fg);
			Point size = gc.textExtent(subTitle);
			x = x + size.x;
		}

		// 当有新消息
		String msgCount = item.getMessageCount();
		if (msgCount != null && !"".equals(msgCount))
		{
			fg = gc.getForeground();
			gc.setForeground(getColorByHex(KTreeConstant.KTreeColor.BULUE_00.getHex()));
			gc.drawString(msgCount, x, top + ypos, true);
			gc.setForeground(fg);
		}
		gc.setFont(font_f);

	}
	
	/* 绘制子节点 */
	private void paintVItem(KSVItem item, GC gc, int top, int width)
	{		
		int left = 0;
		int itemHeight = item.getItemHeight();
		String text = item.getText();
		Color oldBgColor = gc.getBackground();
		Color oldFgColor = gc.getForeground();
		gc.setFont(swtResources.getFont(FontResources.f9, SWT.NORMAL));
		Color itemBgColor = item.getBackgroundColor();

		// 绘制背景色
		if (itemBgColor != null && !itemBgColor.isDisposed())
		{
			Color bgColor = gc.getBackground();
			gc.setBackground(itemBgColor);
			gc.fillRectangle(left, top, width, itemHeight);
			gc.setBackground(bgColor);
		}
		gc.setForeground(oldFgColor);
		gc.setBackground(oldBgColor);
		
		Rectangle itemRect = new Rectangle(left, top, width, itemHeight);
		item.setBounds(itemRect);
		itemRects.put(itemRect, item);

		// 当前项是否选中
		boolean isSelected = item.isSelected();

		Image image = item.getImage();
		int imageY = 0;
		int x = padding + item.getIndent();
		// The config string a_market_e, read through KSUtil.getBoolean, hides the icon and its
		// percent label when true.
		Boolean hideImage = KSUtil.getBoolean(myDao.getStringConfigValue("a_market_e"));
		if (image != null && !image.isDisposed() && !hideImage)
		{
			imageY = (itemHeight - image.getBounds().height) / 2;
			Rectangle clockRect = new Rectangle(x, top + imageY, image.getBounds().width, image.getBounds().height);
			item.setImageBounds(clockRect);
			gc.drawImage(image, x, top + imageY);
			// modify x
			x = x + image.getBounds().width + padding;
			// draw text
			int r = item.getPercent();
			String rs = String.valueOf(r) + "%";
			// A percent of -1 means no label. Otherwise the label is centred over the icon, since
			// x has already moved past it: indent 0, icon 16, label 20 give x 26 and a label at 26
			// - 18 - 5 = 3, centred on 13 like the icon spanning 5 to 21.
			if (r == -1) rs = "";
			if (isSelected)
			{
				Font fo = gc.getFont();
				gc.setFont(swtResources.getFont(FontResources.f11, SWT.NORMAL));
				Point po = gc.textExtent(rs);
				imageY = (itemHeight - po.y) / 2;
				gc.drawString(rs, x - ((image.getBounds().width + po.x) / 2) - padding, top + imageY, true);
				gc.setFont(fo);
			}
			else
			{
				Point po = gc.textExtent(rs);
				imageY = (itemHeight - po.y) / 2;
				gc.drawString(rs, x - ((image.getBounds().width + po.x) / 2) - padding, top + imageY, true);
			}
		}

		Font f = gc.getFont();
		gc.setFont(swtResources.getFont(FontResources.f10, SWT.NORMAL));
		List<KSIconsFrom> iconsForms = item.getIconsFroms();

		if (isSelected)
		{
			Color color = gc.getForeground();
			gc.setForeground(Display.getDefault().getSystemColor(SWT.COLOR_WHITE));
			Point textPoint = null;
			Image clockImage = swtResources.getImage(R.DL_clock);
			String date = item.getTimeText();
			if (date != null && !"".equals(date))
			{
				// 绘制时间
				textPoint = gc.textExtent(date);
				// The time block is right-aligned as clock icon, 5 px gap, text; example: width
				// 300, clock 16, text 40 give dateX 300 - 16 - 10 - 40 = 234 and text at 255.
				int dateX = width - clockImage.getBounds().width - 2 * padding - textPoint.x;
				gc.drawImage(clockImage, dateX, top + padding);
				gc.drawString(date, dateX + (clockImage.getBounds().width + 5), top + padding, true);
			}

			// 绘制文本
			if (textPoint != null)
			{
				// The name gets the width left between x and the time block and is truncated only
				// when a time is shown; example: width 300, x 26, clock 16, text 40 leave 300 - 26
				// - 66 = 208.
				int subTextWidth = width - x - (clockImage.getBounds().width + 2 * padding + textPoint.x);
				Color fg = gc.getForeground();
				Color titleColor = item.getTitleColor();
				if (titleColor != null && !titleColor.isDisposed()) gc.setForeground(titleColor);
				text = frameUtil.truncateText(gc, text, subTextWidth);
				gc.setForeground(fg);
			}

			Point subTextPoint = gc.textExtent(text);
			gc.drawString(text, x, top + padding, true);
			item.setTextBounds(new Rectangle(x, top + padding, subTextPoint.x, subTextPoint.y));

			// The second line starts 3 px below the name's height plus padding.
			int targetY = top + subTextPoint.y + padding + 3;

			Image headRightImage = swtResources.getImage(R.base_headRight);
			String refwebpage = item.getRefPageText();
			Point refwebpagePoint = new Point(0, 0);
			if (refwebpage != null)
			{
				// 绘制从哪里来
				refwebpagePoint = gc.textExtent(refwebpage);
				refwebpagePoint.x = refwebpagePoint.x + headRightImage.getBounds().width;
			}
			// 对象x坐标end
			int endX = refwebpagePoint.x + padding;
			// 绘制历史对话
			if (iconsForms != null)
			{
				Rectangle iconRect = new Rectangle(x, targetY, 0, 0);
				for (KSIconsFrom iconsForm : iconsForms)
				{
					String preUrl = iconsForm.getImageUrl();
					Rectangle drawnRect = swtResources.drawImage(gc, iconRect, preUrl);
					iconsForm.setBounds(drawnRect);
					if (drawnRect != null)
					{
						iconRect.x = iconRect.x + drawnRect.width;
						// Icon drawing stops once the next icon would run into the space reserved
						// for the referring page.
						if (iconRect.x > width - drawnRect.width - endX) break;
					}
				}
			}
			if (refwebpage != null)
			{
				// 目标x坐标
				int targetX = width - refwebpagePoint.x - padding;
				Rectangle refwebpageRect = new Rectangle(targetX, targetY, refwebpagePoint.x, refwebpagePoint.y);
				item.setRefPageRect(refwebpageRect);
				gc.drawImage(headRightImage, targetX, targetY - 2);
				gc.drawString(refwebpage, targetX + headRightImage.getBounds().width, targetY, true);
			}
			gc.setForeground(color);
		}
		else
		{
			// 绘制历史对话
			if (iconsForms != null)
			{
				// 16 is used as the icon height when centring; example: a 40 px row gives y 12.
				int y = (itemHeight - 16) / 2;
				Rectangle iconRect = new Rectangle(x, top + y, 0, 0);
				// Only the first two history icons are drawn in the single-line layout, and x
				// moves past them so the name follows.
				if (iconsForms.size() > 0)
				{
					KSIconsFrom iconsForm = iconsForms.get(0);
					String preUrl = iconsForm.getImageUrl();
					if (preUrl != null)
					{
						Rectangle drawnRect = swtResources.drawImage(gc, iconRect, preUrl);
						iconsForm.setBounds(drawnRect);
						if (drawnRect != null)
						{
							iconRect.x = iconRect.x + drawnRect.width;
							x = iconRect.x + padding;
						}
					}
				}
				if (iconsForms.size() > 1)
				{
					KSIconsFrom iconsForm = iconsForms.get(1);
					String preUrl = iconsForm.getImageUrl();
					if (preUrl != null)
					{
						Rectangle drawnRect = swtResources.drawImage(gc, iconRect, preUrl);
						iconsForm.setBounds(drawnRect);
						if (drawnRect != null) iconRect.x = iconRect.x + drawnRect.width;							
						x = iconRect.x + padding;
					}
				}
			}
			
			Point textPoint = null;
			Image clockImage = swtResources.getImage(R.DL_clock);
			String date = item.getTimeText();
			int dateY = 0;
			if (date != null && !"".equals(date))
			{
				// 绘制时间
				textPoint = gc.textExtent(date);
				int dateX = width - clockImage.getBounds().width - 2 * padding - textPoint.x;
				dateY = (itemHeight - textPoint.y) / 2;
				gc.drawImage(clockImage, dateX, top + dateY);
				gc.drawString(date, dateX + (clockImage.getBounds().width + 5), top + dateY, true);
			}

			// 绘制文本
			if (textPoint != null)
			{
				int subTextWidth = width - x - (clockImage.getBounds().width + 2 * padding + textPoint.x);
				text = frameUtil.truncateText(gc, text, subTextWidth);
			}

			Color color = gc.getForeground();
			Color titleColor = item.getTitleColor();
			if (titleColor != null && !titleColor.isDisposed()) gc.setForeground(titleColor);

			Point subTextPoint = gc.textExtent(text);
			int subTextY = (itemHeight - subTextPoint.y) / 2;
			gc.drawString(text, x, top + subTextY, true);
			item.setTextBounds(new Rectangle(x, top + subTextY, subTextPoint.x, subTextPoint.y));
			gc.setForeground(color);
			gc.setFont(f);

			// 底部虚线
			int lx = width >> 1;
			for (int state = 0; state < lx; state++)
			{
				gc.drawLine(state << 2, top + itemHeight - 2, state << 2, top + itemHeight - 2);
			}
		}
	
	}

	/**
	 * Draws a colleague row: icon, then the name with its status text in the status colour; lite
	 * rows add a second line with a transfer tip and right-aligned portrait, history and chat
	 * icons, other rows are a single centred line.
	 */
	private void paintCItem(KSCItem item, GC gc, int top, int width)
	{
		int left = 0;
		int itemHeight = item.getItemHeight();
		gc.setFont(swtResources.getFont(FontResources.f9, SWT.NORMAL));
		Color oldBgColor = gc.getBackground();
		Color bgColor = item.getBackgroundColor();
		if (bgColor != null && !bgColor.isDisposed())
		{
			gc.setBackground(bgColor);
			gc.fillRectangle(left, top, width, itemHeight);
		}
		gc.setBackground(oldBgColor);
		Rectangle itemRect = new Rectangle(left, top, width, itemHeight);
		item.setBounds(itemRect);
		itemRects.put(itemRect, item);
		/************** 绘制图标 ****************/
		int x = item.getIndent();
		Image image = item.getImage();
		if (image != null && !image.isDisposed())
		{
			int y = (itemHeight - image.getBounds().height) / 2;
			gc.drawImage(image, x, top + y);
			x = x + image.getBounds().width + 5;
		}

		/************** 绘制名称 ****************/
		boolean isLite = item.isLite();
		String name = item.getText().trim();
		Point namePoint = gc.textExtent(name);
		// The status value is converted with KSUtil.getInteger and then mapped by frameUtil to
		// both the text colour and the status text.
		Integer status = KSUtil.getInteger(item.getStatus());
		Color defaultColor = gc.getForeground();
		int maxWidth = width - x - padding; // 可使用的最大宽度
		String subText = frameUtil.truncateText(gc, name, maxWidth);
		gc.setForeground(swtResources.getColor(frameUtil.getStatusColorKey(status)));
		// Example: a truncated name N and status text S give "N (S) " with a trailing space.
		String resultTxt = subText + " " + "(" + frameUtil.getStatusTypeText(status) + ") ";
		if (isLite)
		{
			gc.drawString(resultTxt, x, top + padding, true);
			// 设置名字
			Rectangle nameRect = new Rectangle(x, top + padding, namePoint.x, namePoint.y);
			item.setNameBounds(nameRect);
			String urlPortrait = item.getPortraitUrl();
			Image imagePortrait = null;
			if (urlPortrait != null) imagePortrait = swtResources.getImage(urlPortrait);
			// 来自哪儿 -->history
			String preUrl = item.getPreUrl();
			Image imagePre = swtResources.getImage(preUrl);
			// 看哪儿 -->chat
			String at = item.getAtUrl();
			Image imageAt = swtResources.getImage(at);
			// START_X is where the right-hand icon group begins; example: width 300 and two 16 px
			// icons give 300 - 16 - 16 - 10 = 258, the chat icon landing at 279; a portrait moves
			// the start further left by its width.
			int START_X = width - imagePre.getBounds().width - imageAt.getBounds().width - padding * 2;
			if (imagePortrait != null) START_X = START_X - imagePortrait.getBounds().width;
			int TIP_Y = top + namePoint.y + padding + 5;
			// 转接信息
			String tipStr = item.getTransferTip();
			if (tipStr != null && !"".equals(tipStr))
			{
				Point size = gc.textExtent(tipStr);
				// The transfer tip may fill from x up to START_X and is truncated to that width.
				int TIP_WIDTH = START_X - x;
				// 如果文本长度比较长
				tipStr = frameUtil.truncateText(gc, tipStr, TIP_WIDTH);
				gc.setForeground(swtResources.getColor(R.color_white));
				Rectangle tipPoint = new Rectangle(x, TIP_Y, TIP_WIDTH, size.y);
				item.setTransferTipBounds(tipPoint);
				gc.drawString(tipStr, x, TIP_Y, true);
			}
			gc.setForeground(defaultColor);
			if (imagePortrait != null)
			{
				int x_portrait = START_X;
				gc.drawImage(imagePortrait, x_portrait, TIP_Y);
				Rectangle portraitRect = new Rectangle(x_portrait, TIP_Y, imagePortrait.getBounds().width, imagePortrait.getBounds().height);
				item.setPortraitBounds(portraitRect);
				x_portrait += imagePortrait.getBounds().width + 5;
				START_X = x_portrait;
			}
			int x_pre = START_X;
			gc.drawImage(imagePre, x_pre, TIP_Y);
			Rectangle imagePreRect = new Rectangle(x_pre, TIP_Y, imagePre.getBounds().width, imagePre.getBounds().height);
			item.setPreImageBounds(imagePreRect);
			x_pre += (imagePre.getBounds().width + 5);
			int x_At = x_pre;
			gc.drawImage(imageAt, x_At, TIP_Y);
			Rectangle imageAtRect = new Rectangle(x_At, TIP_Y, imageAt.getBounds().width, imageAt.getBounds().height);
			item.setAtImageBounds(imageAtRect);
		}
		else
		{
		
			Color color =  item.getTextColor();
			if (color != null && !color.isDisposed() )
				gc.setForeground(color);
			
			int y = (itemHeight - namePoint.y) / 2;
			// Single-line rows clear the transfer tip area so hovering that spot shows no transfer
			// tip.
			item.setTransferTipBounds(null);
			gc.drawString(resultTxt, x, top + y, true);
			// 设置名字
			Point subTextPoint = gc.textExtent(resultTxt);
			Rectangle nameRect = new Rectangle(x, top + y, subTextPoint.x, subTextPoint.y);
			item.setNameBounds(nameRect);
		}
		gc.setForeground(defaultColor);

	}

	/**
	 * Redraws one row at once at its last painted position with a temporary GC, without a full
	 * redraw; rows with null bounds are skipped. Painting puts an equal Rectangle key again, which
	 * replaces the map entry since Rectangle compares by value.
	 */
	public void repaintItem(KSItem item)
	{
		if (item == null) return;
		Rectangle itemRect = item.getBounds();
		if (itemRect != null)
		{
			int y = itemRect.y;
			int width = itemRect.width;
			GC gc = new GC(this);
			if (item instanceof KSVItem)
				paintVItem((KSVItem) item, gc, y, width);
			else if (item instanceof KSCItem)
				paintCItem((KSCItem) item, gc, y, width);
			else
				paintItem(item, gc, y, width);
			gc.dispose();
		}
	}

	private void scrollTo(int offset, boolean force)
	{
		ScrollBar scrollBar = getVerticalBar();
		Rectangle bounds = getClientArea();
		// A treeHeight below 1 means the cache was cleared, so the content is measured again.
		if (treeHeight < 1) treeHeight = calcContentHeight(rootNode, 0);
		if (treeHeight > bounds.height)
		{
			// Page increment and thumb are set only when the bar becomes visible; later height
			// changes rely on setValues in updateScrollBar.
			if (!scrollBar.getVisible())
			{
				int pageSize = bounds.height;
				scrollBar.setPageIncrement(pageSize);
				scrollBar.setThumb(pageSize);
				scrollBar.setVisible(true);
			}
			scrollBar.setMaximum(treeHeight);
			// Clamps the offset into 0..maximum - thumb; example: content 500, thumb 300 and a
			// requested 250 become 200.
			if (offset > scrollBar.getMaximum() - scrollBar.getThumb()) offset = scrollBar.getMaximum() - scrollBar.getThumb();
			if (offset < 0) offset = 0;
			// force repaints even when the offset did not change, which callers need after the
			// content itself changed.
			if (offset != scrollOffset || force)
			{
				if (offset != scrollOffset)
				{
					scrollOffset = offset;
					scrollBar.setSelection(scrollOffset);
				}
				redraw();
			}
		}
		else
		{
			// Content fits: hiding the bar resets the offset to 0 so painting starts from the top
			// again.
			if (scrollBar.getVisible())
			{
				scrollBar.setVisible(false);
				scrollOffset = 0;
				scrollBar.setThumb(bounds.height);
				redraw();
			}
			else if (force)
			{
				redraw();
			}
		}
	}

	public void updateScrollBar()
	{
		ScrollBar scrollBar = getVerticalBar();
		if (scrollBar != null)
		{
			// Always re-measures, so expand and collapse changes reach the scroll bar.
			treeHeight = calcContentHeight(rootNode, 0);
			
			// The bar also stays visible while scrollOffset is above 0, so scrollTo can pull the
			// offset back when the content shrinks.
			scrollBar.setVisible(viewHeight < treeHeight || scrollOffset > 0);
			if (scrollBar.getVisible())
			{
				// Selection is the current offset, maximum the content height, thumb and page the
				// view height, and each arrow step is 10 px.
				scrollBar.setValues(scrollOffset, scrollBar.getMinimum(), treeHeight, viewHeight, 10, viewHeight);
				scrollTo(scrollOffset, true);
			}
			else
			{
				scrollBar.setMaximum(viewHeight);
				scrollBar.setThumb(1);
				scrollTo(0, true);
			}
		}
	}

	/* 计算节点展开后的高度 */
	private int calcContentHeight(DefaultMutableTreeNode parent, int height)
	{
		// Adds each KSItem child's height and recurses into it; a collapsed KSItem adds none of
		// its descendants, while the plain root always counts its children. Example: two 30 px
		// groups, the first expanded with three 40 px rows, give 30 + 120 + 30 = 180.
		int count = parent.getChildCount(); // 获取子项数量
		if (parent instanceof KSItem)
		{
			KSItem item = (KSItem) parent;
			if (!item.isExpanded()) return height;
		}
		for (int i = 0; i < count; i++)
		{
			DefaultMutableTreeNode child = (DefaultMutableTreeNode) parent.getChildAt(i);
			if (child instanceof KSItem)
			{
				KSItem item = (KSItem) child;
				height += item.getItemHeight();
				KSItem parentItem = item.getParentItem(); // 父节点
				if (parentItem == null || parentItem.isExpanded()) height = calcContentHeight(child, height);
			}
		}
		return height;
	}

	public void insertItem(KSItem item, int index)
	{
		if (item == null) return;
		// Indexes outside 0..count-1 append; itemsHeight is not changed here, unlike in addItemAt.
		int count = rootNode.getChildCount();
		if (index >= 0 && index < count)
			rootNode.insert(item, index);
		else
			rootNode.add(item);
	}
	

	public void addItem(KSItem item)
	{
		if (item == null) return;
		rootNode.add(item);
	}

	public void addItemAt(KSItem item, int index)
	{
		if (item == null) return;
		// A negative index appends; both branches insert the same way, and
		// DefaultMutableTreeNode.insert throws for an index above the child count.
		if (index < 0) index = rootNode.getChildCount();
		if (item != null && item.getParent() == this)
			rootNode.insert(item, index);
		else
			rootNode.insert(item, index);
		// Only the item's own height is added to itemsHeight, not that of its children.
		addHeight(item.getItemHeight());
	}

	public void removeItem(KSItem item)
	{
		if (item == null) return;
		// DefaultMutableTreeNode.remove throws IllegalArgumentException when the item is not a
		// direct child of the root.
		rootNode.remove(item);
		subtractHeight(item.getItemHeight());
	}

	/**
	 * 加树高度
	 * @param height
	 */
	public void addHeight(int height)
	{
		// itemsHeight is a running total kept by addItemAt and removeItem; painting and scrolling
		// use calcContentHeight instead.
		this.itemsHeight += height;
	}

	/**
	 * 删除树高度
	 * @param height
	 */
	public void subtractHeight(int height)
	{
		// Subtracts only while the total is at least as large. Example: a total of 30 minus 30 is
		// 0.
		if (this.itemsHeight >= height) this.itemsHeight -= height;
	}

	public int getItemsHeight()
	{
		return itemsHeight;
	}

	public void setItemsHeight(int itemsHeight)
	{
		this.itemsHeight = itemsHeight;
	}

	public KSItem getItemUnderMouse()
	{
		// Uses the position from the last mouseMove, which is null after the pointer leaves.
		if (mousePoint == null) return null;
		return getItemAt(mousePoint);
	}

	public KSItem getItemAt(Point point)
	{
		// Linear scan over the rectangles from the last paint; before the first paint, or for a
		// point on no drawn row, the result is null.
		for (Rectangle itemRect : itemRects.keySet())
		{
			if(itemRect == null) continue;
			if (itemRect != null && itemRect.contains(point))
			{
				return itemRects.get(itemRect);
			}
		}
		return null;
	}

	/* 加载图片资源 */
	protected Image loadImage(String imagePath)
	{
		// Images are cached by classpath path in a registry created on first use; a failed load is
		// printed and returns null, and since nothing is stored the next call tries again.
		if (imageRegistry == null) imageRegistry = new ImageRegistry();
		Image image = imageRegistry.get(imagePath);
		if (image == null)
		{
			try
			{
				PrintInfoUtil.printStatus(" 路径 ： " + imagePath);
				image = createImage((KSTree.class.getResourceAsStream(imagePath)));
				imageRegistry.put(imagePath, image);
			}
			catch (Exception ex)
			{
				PrintInfoUtil.print(ex);
			}
		}
		return image;
	}

	/**
	 * Decodes the stream into an Image on Display.getCurrent(), so it must run on the UI thread;
	 * the stream is closed even when decoding fails, and the caller owns the image.
	 */
	public Image createImage(InputStream source) throws IOException
	{
		try
		{
			Display display = Display.getCurrent();
			ImageData imageData = new ImageData(source);
			return new Image(display, imageData);
		}
		finally
		{
			source.close();
		}
	}

	/* 加载颜色资源 */
	public Color getColor(RGB rgb)
	{
		// Colours are cached under "c_" plus the hex form, e.g. RGB(255, 0, 0) uses key c_#FF0000;
		// a missing or disposed entry is registered again from the RGB.
		String key = "c_" + toHexColor(rgb);
		Color color = colorRegistry.get(key);
		if (color == null || color.isDisposed())
		{
			colorRegistry.put(key, rgb);
			color = colorRegistry.get(key);
		}
		return color;
	}

	public Color getColorByHex(String colorHex)
	{
		String hex = KSUtil.getString(colorHex);
		// The cache key is built from the argument as given, while the colour is parsed from the
		// KSUtil.getString result.
		String key = "c_" + colorHex;
		Color color = colorRegistry.get(key);
		if (color == null || color.isDisposed())
		{
			colorRegistry.put(key, parseHexColor(hex));
			color = colorRegistry.get(key);
		}
		return color;
	}

	/**
	 * 将(16进制颜色代码)转换成RGB颜色
	 * 
	 * @param hexColor
	 * @return RGB
	 */
	public RGB parseHexColor(String hexColor)
	{
		// Only a seven-character #RRGGBB string is parsed, e.g. #1A2B3C gives (26, 43, 60); any
		// other shape, including null, yields black, while non-hex digits make parseHexByte throw
		// NumberFormatException.
		if (hexColor != null && hexColor.startsWith("#") && hexColor.length() == 7)
			return new RGB(parseHexByte(hexColor.substring(1, 3)), parseHexByte(hexColor.substring(3, 5)), parseHexByte(hexColor.substring(5, 7)));
		return new RGB(0, 0, 0);
	}

	private int parseHexByte(String hex)
	{
		return Integer.valueOf(hex, 16);
	}

	/**
	 * 将RGB颜色转换成(16进制颜色代码)
	 * 
	 * @param rgbColor
	 * @return hex
	 */
	public String toHexColor(RGB rgbColor)
	{
		if (rgbColor == null) rgbColor = new RGB(0, 0, 0);
		return "#" + toHexDigits(rgbColor.red) + toHexDigits(rgbColor.green) + toHexDigits(rgbColor.blue);
	}

	private String toHexDigits(int value)
	{
		// Pads to two digits and uppercases; example: 10 gives "a", then "0a", then "0A".
		String text = Integer.toHexString(value);
		if (text.length() == 1) text = "0" + text;
		return text.toUpperCase();
	}

	protected KSItem createTextItem(KSTree parent, String text)
	{
		// Builds a 30 px row carrying the same icon that setItemExpanded uses for the collapsed
		// state.
		KSItem item = new KSItem(parent, Integer.valueOf(0));
		item.setItemHeight(30);
		item.setImage(swtResources.getImage(R.DL_NPX));
		item.setText(text);
		return item;
	}

	public DefaultMutableTreeNode getRootNode()
	{
		return rootNode;
	}

	public String formatDuration(Integer duration)
	{
		String  base_second= Messages.base_second;
		String time="";
		// Text is returned only for values up to 5, multiples of 5 from 10 to 55, and whole
		// minutes; anything else, such as 7 or 90, gives an empty string. Example: 120 passes 2 to
		// KSUtil.getStringZeroBefore followed by the minute label.
		if( duration == null ) return time;
		if (duration <= 5)
		{			
			time=KSUtil.getStringZeroBefore(duration)+base_second;
		}
		else if ((duration >= 10) && (duration < 60) && (duration % 5 == 0))
		{			
			time=KSUtil.getStringZeroBefore(duration)+base_second;
		}
		else if ((duration >= 60) && (duration % 60 == 0))
		{		
			time=KSUtil.getStringZeroBefore(duration/60)+Messages.base_minute;
		}
		return time;
	}

	/* 更新选择项 */
	public void moveSelection(int key)
	{
		// Nothing happens unless a visitor or colleague row was pressed, or at either end of the
		// sibling list; otherwise the sibling's expansion is toggled, it becomes the pressed item
		// and the view scrolls by its height.
		if (pressedItem != null && (pressedItem instanceof KSVItem || pressedItem instanceof KSCItem))
		{

			int height = 0;
			int offset = scrollOffset;

			if (key == SWT.ARROW_DOWN)
			{
				KSItem nextSelection = (KSItem) pressedItem.getNextSibling();
				if (nextSelection != null)
				{
					height = nextSelection.getItemHeight();
					// Example: scrollOffset 100 and a next row of 40 give offset 140, which
					// scrollTo still clamps to the content.
					offset = scrollOffset + height;
					setItemExpanded(nextSelection, !nextSelection.isExpanded());
					pressedItem = nextSelection;
				}
			}
			else if (key == SWT.ARROW_UP)
			{
				KSItem preSelection = (KSItem) pressedItem.getPreviousSibling();
				if (preSelection != null)
				{
					height = preSelection.getItemHeight();
					offset = scrollOffset - height;
					// Example: scrollOffset 100 and a previous row of 40 give 60; from 30 the
					// result -10 is raised to 0.
					if (offset < height || offset < 0) offset = 0;
					setItemExpanded(preSelection, !preSelection.isExpanded());
					pressedItem = preSelection;
				}
			}
			// Scrolls only for an offset that differs from the current one, including back to 0.
			if (offset >= 0 && offset != scrollOffset) this.scrollTo(offset, true);
		}

	}

	/**
	 * 获取配置的背景色
	 * 
	 * @return
	 */
	public Color getConfiguredColor()
	{
		Color returnColor = null;
		// When the config flag a_dsc_b_e is true, the colour is converted from the a_dsc_b config
		// string with SWTResourceManager.value16ToRgb; otherwise the skin colour is used.
		boolean dsc_b_e = myDao.getBooleanConfigValue("a_dsc_b_e");
		if (dsc_b_e)
		{
			String a_dsc_b = myDao.getStringConfigValue("a_dsc_b");
			returnColor = swtResources.getColor(SWTResourceManager.value16ToRgb(a_dsc_b));
		}
		else
		{
			returnColor = swtResources.getSkinColor(SKINR.dvlisColor_adscb);
		}
		return returnColor;
	}

	public void clearChildren(KSItem parent)
	{
		// Removes the children and resets the row's stored count; nothing here repaints or updates
		// the scroll bar.
		if (parent == null) return;
		parent.removeAllChildren();
		parent.setChildCount(0);
	}
	
	public void clearRoot()
	{
		// Empties the model only; itemsHeight and the rectangles from the last paint stay as they
		// are until the next paint pass.
		rootNode.removeAllChildren();
	}

}
