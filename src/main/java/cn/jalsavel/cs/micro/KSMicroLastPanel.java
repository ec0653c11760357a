/*
 * Builds the recent-consultation panel: a custom-painted search bar on top, then either the
 * visitor list or an empty-state panel in one slot, then a paging bar. createControls must run
 * before initData, because it creates the list that initData asks to load. A search starts on
 * Enter in the text box or on a mouse release over the bar's right-hand button. Both pass the
 * trimmed text to the list, which goes back to page 1. Page and agent changes from the bar are
 * forwarded to the list as well. The hover state is shared between the mouse listeners and the
 * painter, and the painter also places the button's hit area.
 */
package cn.jalsavel.cs.micro;

import cn.jalsavel.cs.util.PrintInfoUtil;
import cn.jalsavel.cs.util.SWTUtil;
import cn.jalsavel.frame.ResourceUiInterface;
import cn.jalsavel.frame.widgets.KsEnableVisiblePanel;
import cn.jalsavel.resource.FontResources;
import cn.jalsavel.resource.Messages;
import cn.jalsavel.web.form.weixin.WxVisitorDialogForm;

import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseTrackAdapter;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Text;

/**
 * 最近咨询面板
 */
public class KSMicroLastPanel extends KsEnableVisiblePanel implements ResourceUiInterface{
	/**
	 * Strip painted by the paint listener in addListeners. Its left and right layout margins keep
	 * the text box off the painted end caps.
	 */
	private Composite searchBar;
	private KSMicroRContactList contactList;
	private Text searchText;
	private Composite emptyPanel;

	/** 右方按钮区域的矩形范围 */
	private Rectangle rightButtonArea;
	/** 左方按钮区域的矩形范围 */
	private Rectangle leftButtonArea;
	/** 鼠标悬浮状态,0:正常无悬浮,1:鼠标悬浮 2:按键按下 */
	private int hoverState = 0;
	
	
	public KSMicroLastPanel(Composite parent,int style) {
		super(parent, style);
		
		
	}
	
	public void createControls() {

		// Single column, so the search bar, list, empty panel and page bar stack in the order they
		// are created.
		setLayout(frameUtil.createGridLayout(1));

		// Only the widths are fixed here. The paint listener later moves the right area to the
		// bar's right edge and gives it the image's height. Until the first paint its height is 0,
		// so no click can land in it.
		leftButtonArea = new Rectangle(0, 0, 10, 0);
		rightButtonArea = new Rectangle(0, 0, 40, 0);

		searchBar = new Composite(this, SWT.DOUBLE_BUFFERED);
		GridData gridData = new GridData(GridData.FILL_HORIZONTAL);
		// The bar is exactly as tall as the button image, which the painter aligns to the bottom.
		gridData.heightHint = swtResources.getImage(R.microImg_lastquery).getBounds().height;
		searchBar.setBackground(swtResources.getColor(R.color_white));
		searchBar.setLayoutData(gridData);
		GridLayout gridLayout = frameUtil.createGridLayout(2);
		int marginLeft=0,marginRight=0;
		// The margins equal the cap widths (10 and 40), so the text box covers the tiled middle
		// and leaves the right button area free for clicks.
		if(leftButtonArea != null) marginLeft = leftButtonArea.width;
		if(rightButtonArea != null) marginRight = rightButtonArea.width;
		
		gridLayout.marginLeft = marginLeft;
		gridLayout.marginRight = marginRight;
		searchBar.setLayout(gridLayout);

		
		searchText = new Text(searchBar, SWT.NONE);
		searchText.setBackground(Display.getCurrent().getSystemColor(SWT.COLOR_WHITE));
	    searchText.setLayoutData(new GridData(GridData.FILL, GridData.CENTER, true, true));
		searchText.setFont(swtResources.getFont(FontResources.f9,SWT.NORMAL));
		SWTUtil.addTipFocusListener(searchText, Messages.visitor_find_tip);
		searchText.addKeyListener(new KeyAdapter() {
			@Override
			public void keyPressed(KeyEvent e) {
				try{
					super.keyPressed(e);
					// Enter runs the search. A box that still holds the tip message counts as an
					// empty query, so the tip text is not sent as a name.
					if (e.keyCode == SWT.CR) {
						String queryName = ((Text) e.getSource()).getText().trim();
						if(Messages.visitor_find_tip.equals(queryName)){
							queryName = "";
						}
						contactList.searchByName(queryName);
					} 
				}catch (Throwable t) {
					PrintInfoUtil.print(t);
				}
			}
		});

		// The override runs on every load result. With at least one visitor the list is shown;
		// otherwise the empty panel is shown. The hidden one is excluded from the grid so it takes
		// no space, and then the panel is laid out again. It uses emptyPanel, which is created
		// just below, so no load result may arrive before createControls finishes.
		contactList = new KSMicroRContactList(this, SWT.NONE){
			@Override
			public void setContacts(List<WxVisitorDialogForm> list) {
				if(list != null && list.size()>=1){
					emptyPanel.setVisible(false);
					contactList.setVisible(true);
				}else{
					emptyPanel.setVisible(true);
					contactList.setVisible(false);
				}
				((GridData) emptyPanel.getLayoutData()).exclude = !emptyPanel.getVisible();
				((GridData) contactList.getLayoutData()).exclude = !contactList.getVisible();
				super.setContacts(list);
				KSMicroLastPanel.this.layout();
			}
		};
		contactList.setLayoutData(new GridData(GridData.FILL_BOTH));
		
		emptyPanel = new Composite(this,SWT.NONE);
		emptyPanel.setLayoutData(new GridData(GridData.FILL_BOTH));
		emptyPanel.setLayout(new GridLayout(1,false));
		emptyPanel.setBackground(swtResources.getColor(R.color_white));
		
		CLabel noRecord = projectGuiUtil.createCLabel(emptyPanel, Messages.micro_norecord, R.microImg_norecord);
		noRecord.setLayoutData(new GridData(GridData.CENTER, GridData.FILL, true, false));
		noRecord.setForeground(swtResources.getColor(R.color_gray67));
		// Hidden and excluded at first, so the list holds the slot until the first result arrives.
		emptyPanel.setVisible(false);
		((GridData) emptyPanel.getLayoutData()).exclude = true;
		
		// The bar's page and agent choice go straight to the list. The list gets the bar back so
		// it can update the page label after each load.
		KSMicroPageLast pageBar = new KSMicroPageLast(this,SWT.NONE){
			@Override
			public void onPageChange(Integer curPage, Integer cusId) {
				contactList.changePage(curPage, cusId);
			}
		};
		contactList.setPageBar(pageBar);
		
		addListeners();
	}
	
	@Override
	public void initData() {
		contactList.loadContacts();
	}

	@Override
	public void refreshSkin() {
		
	}
	
	@Override
	public boolean saveOrUpate() {
		return false;
	}
	
	/**
	 * Re-renders one row in place, matched by its last record ID. No request is made.
	 */
	public void refreshContact(WxVisitorDialogForm dialogForm){
		contactList.updateItem(dialogForm);
	}
	
	/**
	 * Reloads the current page, but only when the record ID belongs to a row already on it.
	 */
	public void refreshLastRec(Long recId){
		contactList.refreshItem(recId);
	}
	
	private void addListeners(){
		searchBar.addPaintListener(new PaintListener() {
			public void paintControl(PaintEvent e) {
				GC gc = e.gc;
				
				// The image is drawn across the whole client area. Afterwards the right area is
				// pinned to the last 40 pixels and given the drawn height, which is how the mouse
				// listeners find the button.
				Rectangle bounds = ((Composite) e.widget).getClientArea();
				Rectangle rect = new Rectangle(0, 0, bounds.width, bounds.height);
				rect = drawHoverImage(gc, R.microImg_lastquery, hoverState, rect);
				if(rightButtonArea != null){
					int rw = bounds.width-rightButtonArea.width;
					rect.width = rw;
					rightButtonArea.x = rw;
					rightButtonArea.height = rect.height;
				}
				if(leftButtonArea != null){
					rect.width = rect.width - leftButtonArea.width;
					rect.x = leftButtonArea.width;
				}
			}

			/**
			 * 绘制鼠标状态图片
			 * 
			 * @param gc
			 * @param image
			 *            原始图像
			 * @param state
			 *            按钮的当前状态(0:正常; 1:悬浮; 2:按下)
			 * @param rect
			 *            区域范围
			 * @return 图片的绘制区域
			 */
			private Rectangle drawHoverImage(GC gc, String image, int state,
					Rectangle rect) {
				// The image holds three equal frames side by side, and state picks the frame at
				// source offset w * state. Each frame is cut into a left cap, a tileable middle
				// and a right cap, and the middle is repeated to fill the width. Example: an image
				// 300 wide gives w = 100. Caps of 10 + 40 leave a 50-pixel tile. A 230-pixel bar
				// gives allw = 180, so three tiles and a 30-pixel remainder are drawn, and the
				// right cap sits at x = 190, ending at 230.
				Image img = swtResources.getImage(image);
				int w = img.getBounds().width / 3;
				int h = img.getBounds().height;
				Rectangle drawRect = new Rectangle(rect.x, rect.height - h, w, h);

				int leftWidth=0,rightWidth=0;
				if(leftButtonArea != null){
					leftWidth = leftButtonArea.width;
				}
				if(rightButtonArea != null){
					rightWidth = rightButtonArea.width;
				}
				int xi = drawRect.x;// 当前坐标
				int capsWidth = leftWidth + rightWidth;
				// 当前要绘制的总区域
				int allw = rect.width - capsWidth;
				int mw = w * state;

				// Nothing is drawn when a frame is no wider than both caps together, since no tile
				// would be left.
				if (img != null && w > capsWidth) {
					gc.drawImage(img, mw, 0, leftWidth, h, drawRect.x, drawRect.y,
							leftWidth, h);
					xi += leftWidth;

					int tileWidth = w - capsWidth;
					if (allw > tileWidth) { // 需要动态绘制中间部分
						int xun = allw / tileWidth;
						if (xun > 0) {
							for (int i = 0; i < xun; i++) {
								gc.drawImage(img, mw + leftWidth, 0, tileWidth, h,
										xi, drawRect.y, tileWidth, h);
								xi += tileWidth;
							}
						}
						int yu = allw % tileWidth;
						if (yu > 0) {
							gc.drawImage(img, mw + leftWidth, 0, yu, h, xi,
									drawRect.y, yu, h);
							xi += yu;
						}
					} else { // 绘制中间部分
						gc.drawImage(img, mw + leftWidth, 0, allw, h, xi,
								drawRect.y, allw, h);
						xi += allw;
					}

					// The right cap comes from the last rightWidth pixels of the chosen frame.
					gc.drawImage(img, mw + w - rightWidth, 0, rightWidth, h, xi,
							drawRect.y, rightWidth, h);
				}

				return drawRect;
			}
		});
		MouseAdapter mouseListener = new MouseAdapter() {

			@Override
			public void mouseDown(MouseEvent e) {
				Point pt = new Point(e.x, e.y);
				// A press inside the button shows the pressed frame; presses elsewhere change
				// nothing.
				if (rightButtonArea != null && rightButtonArea.contains(pt)) { //按键按下
					hoverState = 2;
					searchBar.redraw();
				}
			}

			@Override
			public void mouseUp(MouseEvent e) {
				Point pt = new Point(e.x, e.y);
				// The pressed frame gives way to the hover frame over the button, else the normal one.
				hoverState = rightButtonArea != null && rightButtonArea.contains(pt) ? 1 : 0;
				searchBar.redraw();
				// Only the release point is checked. Releasing over the button runs the search
				// with the same tip-as-empty rule as Enter.
				if(rightButtonArea != null && rightButtonArea.contains(pt)){ //释放按键
					String queryName = searchText.getText().trim();
					if(Messages.visitor_find_tip.equals(queryName)){
						queryName = "";
					}
					contactList.searchByName(queryName);
				}
			}
		};
		searchBar.addMouseListener(mouseListener);
		MouseTrackAdapter trackListener = new MouseTrackAdapter() {
			@Override
			public void mouseEnter(MouseEvent e) {
				Point pt = new Point(e.x, e.y);
				// Hover changes only when the mouse enters or leaves the bar, since no move
				// listener is added. Entering straight over the button shows the hover frame.
				if(rightButtonArea != null && rightButtonArea.contains(pt)){
					hoverState = 1;
					searchBar.redraw();
				}
			}
			
			@Override
			public void mouseExit(MouseEvent e) {
				Point pt = new Point(e.x, e.y);
				// Leaving resets to the normal frame unless the exit point still lies in the
				// button area.
				if(rightButtonArea == null || !rightButtonArea.contains(pt)){
					hoverState = 0;
					searchBar.redraw();
				}
			}
		};
		searchBar.addMouseTrackListener(trackListener);
	}

}
