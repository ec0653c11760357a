/*
 * Builds a vertically split SWT panel for quick phrases. The top part holds language and owner
 * combos, a search box and a tree of categories with their phrases. The bottom part is a
 * self-painted toolbar that switches a second tree between the most-clicked phrases and robot
 * knowledge entries. ShortcutCtrl supplies the data and is called back for saves, deletes and
 * downloads. refreshTree rebuilds the category tree and caches every item by ID in typeItems and
 * langItems, so later inserts, swaps, deletes and reselection via selectedId can find their rows.
 * createControls must run before initData or any tree method, because it creates every widget
 * those methods touch.
 */
package cn.jalsavel.main.shortcut;

import cn.jalsavel.cs.controller.LocalSourceCtrl;
import cn.jalsavel.cs.controller.maintool.RobotKnowledgeCtrl;
import cn.jalsavel.cs.maintool.RobotKnowShell;
import cn.jalsavel.cs.micro.KSMicroMessage;
import cn.jalsavel.cs.util.KS;
import cn.jalsavel.cs.util.KSUtil;
import cn.jalsavel.cs.util.PrintInfoUtil;
import cn.jalsavel.cs.util.SWTUtil;
import cn.jalsavel.enums.IncrementServices;
import cn.jalsavel.enums.Privileges;
import cn.jalsavel.frame.ResourceUiInterface;
import cn.jalsavel.frame.contents.KsCommCommandImpl;
import cn.jalsavel.frame.layout.BorderData;
import cn.jalsavel.frame.layout.BorderLayout;
import cn.jalsavel.frame.listener.MouseClickListener;
import cn.jalsavel.frame.widgets.CSashForm;
import cn.jalsavel.frame.widgets.KSArrowBtn;
import cn.jalsavel.frame.widgets.KSPromptDialog;
import cn.jalsavel.main.KSMessage;
import cn.jalsavel.main.MainCtrl;
import cn.jalsavel.main.MainShell;
import cn.jalsavel.main.message.MessageCtrl;
import cn.jalsavel.resource.FontResources;
import cn.jalsavel.resource.Messages;
import cn.jalsavel.resource.SWTResourceManager;
import cn.jalsavel.service.local.LocalMemoryService;
import cn.jalsavel.utils.NumberUtils;
import cn.jalsavel.web.form.commoncfg.CcCommonLangForm;
import cn.jalsavel.web.form.commoncfg.CcCommonLangTypeForm;
import cn.jalsavel.web.form.commoncfg.CcRobotKnowForm;
import cn.jalsavel.web.form.individual.PcCustomerInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.TreeEditor;
import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseMoveListener;
import org.eclipse.swt.events.MouseTrackAdapter;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;

/**
 * Passes SWT.VERTICAL to the sash form, so its two children are stacked: the search and category
 * area first, then the toolbar with the secondary tree. setSizes, called from toggleToolbar,
 * resizes them.
 */
public class KSCommonWord extends CSashForm implements ResourceUiInterface{
	
	/**
	 * Filled by the constructor through getShortcutCtrl; commitEditing, deleteSelected and the
	 * context-menu checks read the field directly instead of calling the getter.
	 */
	private ShortcutCtrl shortcutCtrl;
	private boolean autoInputEnabled; //智能输入是否启用
	/**
	 * Counts how often the "query tip" hint has been shown. initData loads it from config, and
	 * each showing writes the new count back, so the hint stops after three showings, even across
	 * restarts.
	 */
	private int queryTipCount;

	private Tree typeTree; 				//分类树
	private Tree robotKnowTree; 		//机器人知识树
	private Image robotLeafImage;		//机器人知识树叶子节点图标
	private Composite toolbarComposite; //下方切换工具条面板
	private String smartInputLabel = "智能输入"; //切换智能输入模块的提示文本
	
	private CommonWordToolTip toolTip; //常用语分类树鼠标悬浮事件和提示条
	private TreeItem hoverItem = null; //鼠标悬浮的树项目
	
	private CommonWordMenu contextMenu; //分类树右键菜单
	
	/**
	 * Frame index into the three-frame arrow image. toggleToolbar sets 0 when it expands the lower
	 * area and 1 when it collapses it.
	 */
	private int arrowState = 0; //机器人模块关闭开关箭头位置
	
	private boolean robotMode; //是否处于智能输入模式
	/**
	 * Only assigned while painting in robot mode, and null before then, so the mouse handlers test
	 * it for null first.
	 */
	private Rectangle settingsArea; //智能输入管理设置区域
	/**
	 * Frame index for the settings icon: 0 at rest, 1 while the pointer moves over it, 2 while
	 * pressed.
	 */
	private int settingsHoverState = 0; //智能输入管理设置开关状态
	
	/**
	 * Recomputed on every paint as a full-height strip from x 0 to where the first tab's text
	 * begins; a click inside it toggles the lower area.
	 */
	private Rectangle collapseArea; //开关区域
	/**
	 * Hit area of the "common phrases" tab text, rebuilt on each paint from what drawItem returns.
	 */
	private Rectangle commonTitleArea;// 常用语分类区域  主要区域标注文字
	/**
	 * Also picks the tab's text colour in drawItem (1 green, 0 black), and showRecentLangs only
	 * fills the tree while it is 1.
	 */
	private int commonTabState = 1; // 常用语分类 标注字体状态,默认是激活状态
	/**
	 * Hit area of the smart-input tab; null when autoInputEnabled was false at creation, because
	 * that tab is then never painted.
	 */
	private Rectangle robotTabArea;// 智能输入管理 区域
	/**
	 * While it is 1, showRobotKnows rebuilds the lower tree; the two tab states are set as
	 * opposites by the tab click handlers.
	 */
	private int robotTabState = 0;// 智能输入管理 标注字体状态,默认是失效状态
	
	/**
	 * Maps phrase ID to click count. initData loads it through the controller; putClickCount
	 * creates it if it is still null.
	 */
	private HashMap<Long, Long> clickCounts;  //常用语点击次数
	
	/**
	 * Owner keys whose phrases have already been downloaded. Selecting an owner not in this set
	 * downloads once and adds the key; later selections only refresh the view.
	 */
	private Set<String> addedLangKeys = new HashSet<String>();//已加载常用语缓存
    /**
     * Category items keyed by typeId. refreshTree uses this map to find parents, and
     * finishNewType, selectPendingItem and expandAll read it; clearTree empties it.
     */
    private Map<Integer,TreeItem> typeItems = new HashMap<Integer,TreeItem>(); //缓存常用语分类原始节点
    /**
     * Phrase items keyed by phrase ID. It is used for preId ordering, swapLangs, reselection and
     * deletion.
     */
    private Map<Long,TreeItem> langItems = new HashMap<Long,TreeItem>(); //缓存常用语原始节点
	
	/**
	 * Set when a row is clicked, a category is created or phrases are swapped. selectPendingItem
	 * reads it after each rebuild, and nothing here clears it.
	 */
	private Long selectedId; //刷新后需要选中的对象
	/**
	 * Picks which cache selectPendingItem searches: typeItems when true, langItems when false.
	 */
	private boolean selectedIsType; //selectedId 是分类的ID（否则是常用语的）
	
	//图片类
	private Image closeImage; //分类收起图标
	private Image openImage; //分类展开图标
	private Image leafImage; //常用语节点图标
	
	//编辑类
	private TreeItem editingItem;
	
	//界面显示
	private Combo langCombo; //语种选择
	private Combo ownerCombo; //所属选择
	private Text searchText; //查询输入框
	private Composite leftPanel;
	
	//机器人知识库
	private List<CcRobotKnowForm> robotKnowForms;
	
	//常用语临时修改查询范围
	private List<CcCommonLangForm> recentLangForms = null;
	
	//分类面板
	boolean toolbarCollapsed = false;

	// 新增、修改分类所需变量
	private TreeItem editingTypeItem; //正在编辑的分类节点
	/**
	 * Enter and focus loss can both fire for one edit, for example when the empty-name dialog
	 * takes focus. While this is false, the second handler neither prompts nor saves.
	 */
	private boolean saveEnabled = true;// Enter与FocusLost同时触发只执行一次
	/**
	 * Created once, lazily, in startEditing and reused; only its Text control is replaced on each
	 * edit.
	 */
	private TreeEditor itemEditor; //项目编辑
	
	/**
	 * The row's data object as stored by copyItemValue; only a CcCommonLangForm leads to a paste.
	 */
	private Object copiedValue; //已复制的对象
	/**
	 * Set by pasteCopiedValue and cleared by refreshTree (in its finally block) and by
	 * addLangItem; getCopiedValue returns null while it is set.
	 */
	private boolean selectionSuppressed; //是否抑制选中树节点
	
	/**
	 * Builds no widgets; createControls has to be called before the panel is used.
	 */
	public KSCommonWord(Composite parent, int style) {
		super(parent, style|SWT.VERTICAL);
		getShortcutCtrl();
		robotMode = false;
	}
	
	/**
	 * Creates the two sash children in order, top composite then mainComposite. It sizes the lower
	 * one from the stored collapse flag and only then wires listeners, because addListeners
	 * dereferences every widget made here.
	 */
	public void createControls(){
		closeImage = swtResources.getImage(R.shImg_wordClose);
		openImage = swtResources.getImage(R.shImg_wordOpen);
		leafImage = swtResources.getImage(R.shImg_wordLeaf);
		robotLeafImage = swtResources.getImage(R.shImg_robtLeaf);
		
		//主界面
		Composite composite = new Composite(this, SWT.NONE);
		composite.setBackground(swtResources.getColor(R.color_white));
		composite.setLayout(new BorderLayout());
		
		//语种、所属与查找框面板
		leftPanel = new Composite(composite, SWT.NONE);
		Image backgroundImage = swtResources.getImage(SKINR.shImg_wordbg);
		int y = SWT.DEFAULT; //按内容的首选高度：占位背景图只有 16 像素高，放不下语种、所属和查找框
		BorderData borderData = new BorderData(128, -1, y);
		leftPanel.setLayoutData(borderData);
		leftPanel.setBackgroundImage(backgroundImage);
		
		GridLayout gridLayout = new GridLayout(3, false);
		gridLayout.verticalSpacing = 3;
		leftPanel.setLayout(gridLayout);
		//语种
		createTipLabel(leftPanel, Messages.word_lang);
		// getSelectedLanguage later reads this combo's data under the selection index turned into
		// a string key.
		langCombo = frameUtil.createLanguageCombo(leftPanel, null);
		((GridData)langCombo.getLayoutData()).horizontalAlignment = SWT.FILL;
		//所属
		projectGuiUtil.createLabel(leftPanel);
		createTipLabel(leftPanel, Messages.word_their);
		// Left empty here; initOwnerCombo fills its entries and the data stored per index.
		ownerCombo = frameUtil.createCustomerCombo(leftPanel);
		GridData gridData = (GridData)ownerCombo.getLayoutData();
		gridData.horizontalAlignment = SWT.FILL;
		gridData.widthHint = 80;
		
		//按钮
		KSArrowBtn refreshBtn = new KSArrowBtn(leftPanel, SWT.NONE);
		refreshBtn.setToolTipText(Messages.word_refresh);
		refreshBtn.setup(R.shImg_wordRefresh, 3, new Listener() {
			@Override
			public void handleEvent(Event event) {
				// Re-downloads phrases for whatever owner is selected now, including ones already
				// in addedLangKeys.
				String lastSelect = KSUtil.getString(getOwnerKey());
				PrintInfoUtil.print( "=============lastSelect: "+lastSelect );
				getShortcutCtrl().reDownloadCommonWords(lastSelect);
			}
		});
		
		projectGuiUtil.createLabel(leftPanel, SWT.NONE, Messages.shortcut_word);
	    gridData = new GridData(GridData.FILL_HORIZONTAL);
        gridData.heightHint = 25;
		gridData.widthHint = 100;
		// The search box gets its own FILL_HORIZONTAL layout data, not the hints built on the
		// gridData just above.
		searchText = projectGuiUtil.createText(leftPanel, SWT.BORDER);
		searchText.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		searchText.setBackground(swtResources.getColor(R.color_white));
		
		//按钮
		KSArrowBtn queryBtn = new KSArrowBtn(leftPanel, SWT.NONE);
		queryBtn.setToolTipText(Messages.word_query);
		queryBtn.setup(R.shImg_wordQuery, 3, new Listener() {
			@Override
			public void handleEvent(Event event) {
				// Both the query button and Enter in the search box pass true; the combo selection
				// handler passes false after clearing the search text.
				getShortcutCtrl().refreshWordView(true);
			}
		});
		
		//主树型菜单
		typeTree = projectGuiUtil.createTree(composite, SWT.NONE);
		// The category tree fills the centre of the BorderLayout, below leftPanel.
		typeTree.setLayoutData(new BorderData());
		
		// Read once here. It decides whether the toolbar paints the smart-input tab, so a config
		// change only shows after the panel is rebuilt.
		autoInputEnabled = LocalSourceCtrl.getInstance().getLocalMemoryService().isConfigSet(IncrementServices.AF_OC_AUTOINPUT.name());
		
		//工具条主区
		Composite mainComposite = new Composite(this, SWT.NONE);
		// Second sash child: the painted toolbar above the secondary tree.
		mainComposite.setBackground(swtResources.getColor(R.color_white));
		mainComposite.setLayout(new BorderLayout());
		
		//工具条面板
		toolbarComposite = new Composite(mainComposite, SWT.DOUBLE_BUFFERED);
		
		Image bgImage = swtResources.getImage(SKINR.shImg_wordrobt);
		// The toolbar's height comes from its background image and is the size the lower area
		// shrinks to when collapsed.
		int toolbarHeight = bgImage.getBounds().height;
		BorderData borderData3 = new BorderData(128, -1, bgImage.getBounds().height);
		toolbarComposite.setLayoutData(borderData3);
		toolbarComposite.setBackgroundImage(bgImage);
		
		//智能输入树
		robotKnowTree = projectGuiUtil.createTree(mainComposite, SWT.FULL_SELECTION);
		robotKnowTree.setLayoutData(new BorderData());
		
		// The second child is the one given explicit sizes: 180 when expanded, or just the toolbar
		// strip when collapsed.
		setFixedIndex(1);
		setInitialSizes(new int[] {1, -1 });
		
		//默认关闭,如果配置文件中有记录的话
		toolbarCollapsed = myDao.getBooleanBaseValue("a_ct_h");
		// A stored true leads to toggleToolbar(180), leaving the lower area 180 pixels tall and
		// the flag false. A stored false shrinks it to the toolbar strip and leaves the flag true.
		if (toolbarCollapsed) {
			toggleToolbar(180);
		} else {
			toggleToolbar(toolbarHeight);
		}
		
		// Must follow widget creation: the listeners close over typeTree, robotKnowTree,
		// toolbarComposite, both combos and searchText.
		addListeners();
		
		// Applies the user's configured tree background after the tree exists.
		applyTreeBackground();
	}
	
	/**
	 * Wires every event handler: custom selection painting, toolbar painting and hit-testing, tree
	 * clicks and hover, combo changes, secondary-tree double-clicks and Enter in the search box.
	 */
	private void addListeners() {
		// Paints the selected row itself. Both gradient ends are the system selection colour, so
		// the fill is flat across the full client width. Clearing SELECTED afterwards stops the
		// native selection from drawing over it.
		typeTree.addListener(SWT.EraseItem, new Listener() {

			// Fetched once when the listener is created and reused for every erase event.
			final Color gradientFrom = Display.getCurrent().getSystemColor(SWT.COLOR_LIST_SELECTION);
			final Color gradientTo = Display.getCurrent().getSystemColor(SWT.COLOR_LIST_SELECTION); 
			
			@Override
			public void handleEvent(Event event) {
				// HOT is cleared before the selection check, so no row gets the native hover
				// highlight; hover colouring comes from the MouseMove listener instead.
				event.detail &= ~SWT.HOT;
				final int clientWidth = typeTree.getClientArea().width;
				int x = 0, y = event.y;
				if ((event.detail & SWT.SELECTED) == 0)
					return;
				GC gc = event.gc;
				final Color selectionForeground = swtResources.getColor(R.color_white);
				final Color oldBackground = gc.getBackground();

				gc.setForeground(gradientFrom);
				gc.setBackground(gradientTo);
				gc.fillGradientRectangle(x, y, clientWidth, event.height, false);
				gc.setForeground(selectionForeground);
				gc.setBackground(oldBackground);

				// and finally remove the selected flag
				event.detail &= ~SWT.SELECTED;
			}
		});
		
		// Same selection painting for the secondary tree; its fill width is taken from typeTree's
		// client area.
		robotKnowTree.addListener(SWT.EraseItem, new Listener() {
			final Color gradientFrom = Display.getCurrent().getSystemColor(SWT.COLOR_LIST_SELECTION);
			final Color gradientTo = Display.getCurrent().getSystemColor(SWT.COLOR_LIST_SELECTION); 
			@Override
			public void handleEvent(Event event) {
				event.detail &= ~SWT.HOT;
				final int clientWidth = typeTree.getClientArea().width;
				int x = 0, y = event.y;
				if ((event.detail & SWT.SELECTED) == 0)
					return;
				GC gc = event.gc;
				final Color selectionForeground = swtResources.getColor(R.color_white);
				final Color oldBackground = gc.getBackground();

				gc.setForeground(gradientFrom);
				gc.setBackground(gradientTo);
				gc.fillGradientRectangle(x, y, clientWidth, event.height, false);

				gc.setForeground(selectionForeground);
				gc.setBackground(oldBackground);

				// and finally remove the selected flag
				event.detail &= ~SWT.SELECTED;
			}
		});
		
		if (toolbarComposite != null) {
			// Repaints the toolbar from left to right: arrow, common tab, then separator and
			// smart-input tab, then (in robot mode) arrow and settings icon on the right. Each hit
			// rectangle is recomputed on every paint.
			toolbarComposite.addPaintListener(new PaintListener() {

				@Override
				public void paintControl(PaintEvent e) {
					GC gc = e.gc;
					// The client area sets the vertical centring for every item and the right-edge
					// positions of the robot-mode icons.
					Rectangle bounds = toolbarComposite.getClientArea();
					gc.setFont(swtResources.getFont("微软雅黑", FontResources.f9, SWT.NORMAL));

					//开关区
					int toggleLeftStart = 10; //开关据左边界位置
					
					Image image = swtResources.getImage(R.shImg_robtArrow);
					int first = (bounds.height - image.getBounds().height) / 2;
					Rectangle rectangle = new Rectangle(toggleLeftStart, first, 0,
							bounds.height);
					gc.setForeground(swtResources.getColor(R.color_gray8));
					collapseArea = drawItem(gc, null,
							R.shImg_robtArrow, arrowState, rectangle);
					// Worked example: an arrow frame 12 wide drawn at x 10 gives width 17, the tab
					// text starts at rectangle.x 27, and collapseArea becomes x 0, width 27, full
					// height, so the left margin is clickable too.
					collapseArea.width = collapseArea.width + 5;

					//常用语分类区
					rectangle.x = collapseArea.x + collapseArea.width;
					// The collapse hit area is stretched to the full toolbar height, and the
					// collapse handler reuses this height as the collapsed size.
					collapseArea.height = bounds.height;
					collapseArea.width = rectangle.x;
					collapseArea.x = 0;

                    // Text-only item, so drawItem starts the text 5 pixels right of rectangle.x
                    // and returns just the text bounds.
                    commonTitleArea = drawItem(gc, "快捷常用语 ", null, commonTabState, rectangle);

					//智能输入管理区
					if(autoInputEnabled){
						// Only reached when smart input was enabled at creation; otherwise
						// robotTabArea stays null and the tab is never hit.
						int startPosition = 0;
						
						String line = "|";
						Point extent = gc.textExtent(line);
						// The separator is drawn 5 pixels right of rectangle.x plus the first
						// tab's text width, centred vertically.
						gc.drawString(line, commonTitleArea.width
								+ rectangle.x + 5,
								(rectangle.height - extent.y) / 2, true);
						// The second tab starts 8 pixels after the end of the first tab's text.
						startPosition = commonTitleArea.x
									+ commonTitleArea.width + 8;
						
						rectangle.x = startPosition;
	                    robotTabArea = drawItem(gc, smartInputLabel,
	                    			null, robotTabState, rectangle);

						// Robot mode adds a fixed arrow in its third frame, 35 pixels from the
						// right edge, and the settings icon 28 pixels from the right.
						if (robotMode) { //有右边设置图标
							//箭头
							rectangle.x = bounds.width - 35;
							// Frame 2 is drawn regardless of arrowState; the return value is
							// discarded, so it has no hit area.
							drawItem(gc, null, R.shImg_robtArrow, 2, rectangle);

							//右边设置图标
							rectangle.x = bounds.width - 28;
							// settingsHoverState picks the frame, giving hover and pressed
							// feedback.
							settingsArea = drawItem(gc, null, R.shImg_robtSet, settingsHoverState,
									rectangle);
						}
					}
				}

				//绘制图标（三态横排图片中的一格）及文字，返回所占区域
				public Rectangle drawItem(GC gc, String text,
						String iconId, int imageRow, Rectangle rectangle) {

					// Icons are three equal frames side by side; imageRow picks the frame. An
					// image 36 pixels wide gives 12-pixel frames, so imageRow 1 copies source x 12
					// to 24. Text goes 5 pixels after the icon. The returned area is the icon
					// bounds widened by the text width, the text bounds alone, or null when
					// neither was drawn.
					Rectangle area = null;
					int imageWidth = 0;
					if (iconId != null) {
						Image image = swtResources.getImage(iconId);
						imageWidth = image.getBounds().width / 3;
						int height = image.getBounds().height;
						int x = rectangle.x;
						// The y of the rectangle argument is ignored; items are centred with its
						// height, which callers set to the toolbar's client height.
						int y = (rectangle.height - height) / 2;

						area = new Rectangle(x, y, imageWidth, height);
						gc.drawImage(image, imageWidth * imageRow, 0, imageWidth,
								height, x, y, imageWidth, height);
					}

					// An empty or null text draws nothing and adds nothing to the area.
					if (text != null && !"".equals(text)) {
						Point extent = gc.textExtent(text);

						int x = imageWidth + 5 + rectangle.x;
						Color oldForeground = gc.getForeground();
						// Text colour follows the state: 0 black, 1 green; any other state keeps
						// the colour the caller set (gray here).
						if (imageRow == 0) {
							gc.setForeground(swtResources.getColor(R.color_black));
						} else if (imageRow == 1) {
							gc.setForeground(swtResources.getColor(R.color_green0));
						}
						int y = (rectangle.height - extent.y) / 2;
						gc.drawString(text, x, y, true);

						// With an icon, the area keeps the icon's x and y and grows by the text
						// width only, not the 5-pixel gap.
						if (area == null) {
							area = new Rectangle(x, y, extent.x, extent.y);
						} else {
							area.width += extent.x;
						}

						gc.setForeground(oldForeground);
					}

					return area;
				}

			});

			// mouseDown only shows the pressed settings frame. mouseUp does the work, testing
			// settings, collapse, common tab and smart-input tab in that order, so the first match
			// wins.
			MouseAdapter mouseAdapter = new MouseAdapter() {
				@Override
				public void mouseDown(MouseEvent e) {
					Point point = new Point(e.x, e.y);

					if (settingsArea != null && settingsArea.contains(point)) {
						settingsHoverState = 2;
						if (toolbarComposite != null) {
							toolbarComposite.redraw();
						}
					}
				}

				@Override
				public void mouseUp(MouseEvent e) {
					Point point = new Point(e.x, e.y);
					
					if (settingsArea != null && settingsArea.contains(point)) {
						settingsHoverState = 2;
						
						// Opens the knowledge settings window with this panel as its owner.
						toolbarComposite.redraw();

						//打开设置窗口
						RobotKnowShell.open(KSCommonWord.this);
					} else if (collapseArea != null
							&& collapseArea.contains(point)) {
						// The flag is true while the lower area is collapsed: then it expands to
						// 180, otherwise it shrinks to the toolbar's own height, taken from
						// collapseArea.
						if (toolbarCollapsed) {
							toggleToolbar(180);
						} else {
							toggleToolbar(collapseArea.height);
						}
						toolbarComposite.redraw();
					} else if(commonTitleArea != null && commonTitleArea.contains(point)){
						// Switching tabs expands a collapsed area first, then repaints so the
						// colours and right-hand icons match the new mode.
						commonTabState = 1;
						robotTabState = 0;
						
						if (toolbarCollapsed) {
							toggleToolbar(180);
						}
						robotMode = false;
						
						toolbarComposite.redraw();
						
						// Rebuilds the list from clickCounts by ranking, replacing the ordering
						// that recordRecentUse kept.
						List<CcCommonLangForm> langForms = getTopLangForms(clickCounts);
						showRecentLangs(langForms);
						
					} else if (robotTabArea != null && robotTabArea.contains(point)) {
						robotTabState = 1;
						commonTabState = 0;
						
						if (toolbarCollapsed) {
							toggleToolbar(180);
						}
						robotMode = true;
						
						toolbarComposite.redraw();
						
						// Shows the knowledge list stored by the last showRobotKnows call;
						// robotTabState is already 1, so the tree is rebuilt.
						showRobotKnows(robotKnowForms);
					}
					
				}
			};
			toolbarComposite.addMouseListener(mouseAdapter);
			
			// mouseExit resets the settings frame and cursor only when the exit point lies outside
			// all four hit areas. mouseEnter sets the hand cursor over any of them.
			MouseTrackAdapter trackAdapter = new MouseTrackAdapter() {
				@Override
				public void mouseExit(MouseEvent e) {
					Point point = new Point(e.x, e.y);
					if ((collapseArea == null || collapseArea.contains(point) == false )
							&& (commonTitleArea == null || commonTitleArea.contains(point) == false )
							&& (robotTabArea == null || robotTabArea.contains(point) == false )
							&& (settingsArea == null || settingsArea.contains(point) == false )) {
						settingsHoverState = 0;
						toolbarComposite.setCursor(null);
						toolbarComposite.redraw();
					}
				}

				@Override
				public void mouseHover(MouseEvent e) {
				}

				@Override
				public void mouseEnter(MouseEvent e) {
					Point point = new Point(e.x, e.y);
					if (collapseArea != null && collapseArea.contains(point)) {
						toolbarComposite.setCursor(swtResources.getCursor(SWT.CURSOR_HAND));
					} else if (commonTitleArea != null && commonTitleArea.contains(point)) {
						toolbarComposite.setCursor(swtResources.getCursor(SWT.CURSOR_HAND));
					} else if (robotTabArea != null && robotTabArea.contains(point)) {
						toolbarComposite.setCursor(swtResources.getCursor(SWT.CURSOR_HAND));
					} else if (settingsArea != null && settingsArea.contains(point)) {
						toolbarComposite.setCursor(swtResources.getCursor(SWT.CURSOR_HAND));
					} else {
						toolbarComposite.setCursor(null);
					}
				}
			};
			toolbarComposite.addMouseTrackListener(trackAdapter);
			
			// Over the settings icon this only switches to the hover frame. Over the other areas
			// it sets the hand cursor, and elsewhere it clears the cursor.
			toolbarComposite.addMouseMoveListener(new MouseMoveListener() {
				@Override
				public void mouseMove(MouseEvent e) {
					Point point = new Point(e.x, e.y);
					if (settingsArea != null && settingsArea.contains(point)) {
						settingsHoverState = 1;
						toolbarComposite.redraw();
					} else if (collapseArea != null
							&& collapseArea.contains(point)) {
						toolbarComposite.setCursor(swtResources.getCursor(SWT.CURSOR_HAND));
					} else if (commonTitleArea != null && commonTitleArea.contains(point)) {
						toolbarComposite.setCursor(swtResources.getCursor(SWT.CURSOR_HAND));
					} else if (robotTabArea != null && robotTabArea.contains(point)) {
						toolbarComposite.setCursor(swtResources.getCursor(SWT.CURSOR_HAND));
					} else {
						toolbarComposite.setCursor(null);
					}
				}
			});
		}
		
		//分类点击事件
		typeTree.addMouseListener(new MouseClickListener(){
			
			// On a right click, decides whether the context menu may open. Then, for any button,
			// it records the selected row into selectedId so it can be reselected after the next
			// rebuild.
			public void mouseDown(final MouseEvent event) {
				try {
					
					// Handles a controller that was not available when the panel was constructed.
					if(shortcutCtrl == null){
						shortcutCtrl = getShortcutCtrl();
					}
					//单击鼠标右键时生成菜单
					if (event.button == 3) {
						// getOwnerKey reads the owner combo's data for the current entry; a null
						// key falls to the per-node checks below.
						String ownerKey = getOwnerKey();

						//我所在的企业，我所在的客服
						PcCustomerInfo info = shortcutCtrl.getCustomerInfo();
						// Without an owner key, permission is decided from the clicked node's own
						// belongType and owner ID, not from the combo.
						if(ownerKey==null) {
							//常用语节点
							TreeItem item = getSelectedItem();
							
							// With no usable selection the menu opens anyway, with a null owner
							// key.
							if(item==null || item.isDisposed()) {
								showContextMenu(ownerKey);
								return;
							}
							
							//分类节点右击菜单
							Object value= item.getData(KS.VALUE);
							// Categories and phrases follow the same rule: belongType 0 owned by
							// the logged-in customer needs RE_CCCOMMONLANG_SELF_UP, and belongType
							// 1 needs RE_CCCOMMONLANG_HIDECOMP.
							if(value instanceof CcCommonLangTypeForm) {
								CcCommonLangTypeForm typeForm = (CcCommonLangTypeForm) value;
								final Integer belongType = typeForm.getBelongType();
								final Integer compCsId = typeForm.getCompCsId();
								
								// Missing owner data, or any combination not allowed, gets an
								// empty menu.
								if(compCsId==null || belongType==null) {
									// An empty Menu replaces any menu left on the tree, and
									// dropping contextMenu makes the next allowed right click
									// build a fresh CommonWordMenu.
									typeTree.setMenu(new Menu(typeTree));
									contextMenu = null;
								} else if ((NumberUtils.isIntEqualToValue(0, belongType) && compCsId.equals(info.getCustomerId()) && shortcutCtrl.localMemoryService.isConfigEnabled(Privileges.RE_CCCOMMONLANG_SELF_UP.name()))) { //个人级常用语
									showContextMenu(ownerKey);
								} else if (NumberUtils.isIntEqualToValue(1, belongType) && shortcutCtrl.localMemoryService.isConfigEnabled(Privileges.RE_CCCOMMONLANG_HIDECOMP.name())) { //企业级常用语
									showContextMenu(ownerKey);
								} else {
									typeTree.setMenu(new Menu(typeTree));
									contextMenu = null;
								}
							} else if(value instanceof CcCommonLangForm) {
								CcCommonLangForm word = (CcCommonLangForm) value;
								final Integer belongType = word.getBelongType();
								final Integer compCsId = word.getCompCsId();
								
								if(compCsId==null || belongType==null) {
									typeTree.setMenu(new Menu(typeTree));
									contextMenu = null;
								} else if(NumberUtils.isIntEqualToValue(0, belongType) && compCsId.equals(info.getCustomerId()) && shortcutCtrl.localMemoryService.isConfigEnabled(Privileges.RE_CCCOMMONLANG_SELF_UP.name())) { //个人级常用语
									showContextMenu(ownerKey);
								} else if(NumberUtils.isIntEqualToValue(1, belongType) && shortcutCtrl.localMemoryService.isConfigEnabled(Privileges.RE_CCCOMMONLANG_HIDECOMP.name())) { //企业级常用语
									showContextMenu(ownerKey);
								} else {
									typeTree.setMenu(new Menu(typeTree));
									contextMenu = null;
								}
							}
							
						}  else {
							// Owner keys follow initOwnerCombo: customer ID plus "P" for personal,
							// company ID plus "C" for the company. Any other key belongs to a
							// colleague and needs RE_CCCOMMONLANG_OTHER_UP.
							if(ownerKey.equals(info.getCustomerId() + "P") && shortcutCtrl.localMemoryService.isConfigEnabled(Privileges.RE_CCCOMMONLANG_SELF_UP.name())) { //个人级常用语
								showContextMenu(ownerKey);
							} else if(ownerKey.equals(info.getCompId() + "C") && shortcutCtrl.localMemoryService.isConfigEnabled(Privileges.RE_CCCOMMONLANG_HIDECOMP.name())) { //企业级常用语
								showContextMenu(ownerKey);
							} else if(!ownerKey.equals(info.getCustomerId() + "P") && !ownerKey.equals(info.getCompId() + "C") && shortcutCtrl.localMemoryService.isConfigEnabled(Privileges.RE_CCCOMMONLANG_OTHER_UP.name())) { //他人的常用语
								showContextMenu(ownerKey);
							} else {
								typeTree.setMenu(new Menu(typeTree));
								contextMenu = null;
							}
						}
					}
					
					// Runs after the menu logic for every button, so a right click also updates
					// the pending selection.
					TreeItem[] selection = typeTree.getSelection();
					if(selection!=null && selection.length>0){
						TreeItem item = selection[0];
						PrintInfoUtil.print( "当前选中的树项对象 item:" + item );
						if(item!=null){
							Object value = item.getData(KS.VALUE);
							if(value instanceof CcCommonLangTypeForm) {
								CcCommonLangTypeForm typeForm = (CcCommonLangTypeForm) value;
								// The Integer typeId is turned into a Long through its string
								// form; selectPendingItem converts it back the same way.
								selectedId = KSUtil.getLong(KSUtil.getString(typeForm.getTypeId())); //标记当前操作
								selectedIsType = true;
							} else if(value instanceof CcCommonLangForm){
								CcCommonLangForm form = (CcCommonLangForm) value;
								selectedId = form.getId();
								selectedIsType = false;
							}
						}
					}
				} catch (Exception e) {
					PrintInfoUtil.print("常用语选中出错！",e);
				}
			}
				
			// Builds the menu lazily for this tree and reuses it until a denied right click drops
			// it.
			private void showContextMenu(String ownerKey) {
				if (contextMenu == null) {
					contextMenu = new CommonWordMenu(typeTree, KSCommonWord.this);
				}
				contextMenu.popup(getSelectedItem(), ownerKey);
			}
			
			// Acts only when the double-clicked row is the one already selected, so a double-click
			// that lands on another row sends nothing.
			public void mouseDoubleClick(MouseEvent event) {
				try {
					// getSelection returns an empty array, not null, when nothing is selected, so
					// the length check covers that case.
					TreeItem[] selection = typeTree.getSelection();
					TreeItem item = selection.length < 1 ? null : selection[0]; //单击时选中的项目
					TreeItem item2 = typeTree.getItem(new Point(event.x, event.y)); //双击发生的项目
					
					//单击时选中项目与双击时选中项目一致，才发送消息
					if(item2!=null && item == item2) {
						// Only phrase rows react; double-clicking a category does nothing here.
						Object value= item2.getData(KS.VALUE);
						//对常用语响应双击，将项目内容直接发到文本框
						if(value instanceof CcCommonLangForm) {
							MessageCtrl messageCtrl = MainCtrl.getInstance().getMessageCtrl();
							CcCommonLangForm word = (CcCommonLangForm) value;
							Shell messageShell = getShell();
							// The target input follows the main shell's active message view; when
							// the shell is not a MainShell, or no class is reported, it falls back
							// to KSMessage.
							Class<?> thisClazz = KSMessage.class;
							MainShell mainShell = null;
							if (messageShell instanceof MainShell) {
								mainShell = (MainShell) messageShell;
								thisClazz = mainShell.getActiveMessageClass();
							}
							if (thisClazz == null) {
								thisClazz = KSMessage.class;
							}
		
							String content = word.getContent();
							// This config flag decides between sending at once and only filling
							// the input.
							boolean enabled = myDao.getBooleanConfigValue("a_dcds_e");
							
							//记录点击次数
							getShortcutCtrl().recordClick(clickCounts, word);
							
							//常用语临时修改 
							recordRecentUse(word);
							
							// recordClick is called first with clickCounts; recordRecentUse then
							// reads this phrase's count from that same map and skips the update
							// when none is found.
							if (KSMessage.class.equals(thisClazz)) {
								messageCtrl.setInputText(content);
								
								if (enabled) {
									messageCtrl.send();
								} else {
									// Without auto-send, the "query tip" hint appears at most
									// three times in total, because the count is saved after each
									// showing.
									if (queryTipCount < 3) {
										messageCtrl.getMessagePanel().showHint(Messages.word_querytip);
										queryTipCount++;
										myDao.updateConfigValue("a_wsNum", String.valueOf(queryTipCount));
									}
									messageCtrl.focusInput();
								}
							} else if (KSMicroMessage.class.equals(thisClazz)) {
								// For the micro view the text is filled in and sent only when
								// auto-send is on and the shell has a micro message; no hint is
								// shown there.
								messageCtrl.setMicroInputText(content);
								if (mainShell != null) {
									KSMicroMessage microMessage = mainShell.getMicroMessage();
									if (enabled && microMessage != null) {
										messageCtrl.sendMicroMessage(microMessage.getCurrentSession());
									}
								}
							}
						}	
					}
				}catch (Exception e){
					PrintInfoUtil.print("常用语双击出错！",e);
				}
			}
		});
		
		// Hover handling for the category tree: highlights the row under the pointer and shows a
		// tooltip with the phrase content. It resets both when the pointer leaves the tree.
		Listener listener = new Listener() {
			@Override
			public void handleEvent(Event event) {
				try {
					//悬浮提示
					if (toolTip == null) {
						// The tooltip is created on first use, tied to this panel's shell.
						toolTip = new CommonWordToolTip(getShell());
					}
					
					TreeItem item = typeTree.getItem(new Point(event.x, event.y));
					switch (event.type) {
					case SWT.MouseMove:
						// Work happens only when the pointer enters a different row, so moving
						// inside one row causes no redraws.
						if (hoverItem != item) {
							//颜色变化，重绘
							if (hoverItem != null && hoverItem.isDisposed() == false ) {
								hoverItem.setBackground(null);
							}
							// The previous row's colour is reset before the new one is tinted;
							// disposed items are skipped because a rebuild may have removed them.
							if (item != null) {
								item.setBackground(swtResources.getColor(R.color_whitee));
							}
							
							//显示悬浮提示
							try {
								// Only phrase rows update the tooltip; for them the content is
								// copied into the item under KS.TEXT before showFor is called.
								// Category rows leave the tooltip as it was.
								if (item != null) {
									Object value = item.getData(KS.VALUE);
									if (value instanceof CcCommonLangForm) {
										CcCommonLangForm form = (CcCommonLangForm) value;
										item.setData(KS.TEXT, form.getContent());
										toolTip.showFor(item,true);
									}
								} else {
									toolTip.showFor(null,false);
								}
							} catch (Exception e) {
								PrintInfoUtil.print(e);
							}
							hoverItem = item;
						}
						break;
					// Leaving the tree hides the tooltip and clears the highlight, so the next
					// MouseMove starts from no hovered row.
					case SWT.MouseExit:
						toolTip.showFor(null,false);
						if (hoverItem != null && hoverItem.isDisposed() == false ) {
							hoverItem.setBackground(null);
						}
						hoverItem = null;
						
						break;
					}
				} catch (Exception e) {
					PrintInfoUtil.print(e);
				}
			}
		};
		typeTree.addListener(SWT.MouseExit, listener);
		typeTree.addListener(SWT.MouseMove, listener);
		
		// One adapter serves both combos and tells them apart by event source.
		SelectionAdapter selectionAdapter = new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				// A language change clears the search text and refreshes the view.
				if(e.getSource() == langCombo){
					ShortcutCtrl shortcutCtrl = getShortcutCtrl();
					searchText.setText("");
					searchText.setFocus();
					shortcutCtrl.refreshWordView(false);
				} else if(e.getSource() == ownerCombo){
					ShortcutCtrl shortcutCtrl = getShortcutCtrl();
					String lastSelect = KSUtil.getString(getOwnerKey());
					PrintInfoUtil.print( "===lastSelect: "+lastSelect );
					// The owner choice is persisted before the download or refresh starts.
					myDao.updateConfigValue("a_cl_f", lastSelect);
					
					//未加载过的所属才重新下载
					if (KSUtil.isEmpty(lastSelect) == false && addedLangKeys.contains(lastSelect) == false) {
						// Example: picking colleague key 42P the first time downloads and caches
						// the key; picking it again only refreshes. An empty key, as for the
						// combined first entry, only refreshes.
						shortcutCtrl.downloadCommonWords(lastSelect);
						addedLangKeys.add(lastSelect);
					} else {
						shortcutCtrl.refreshWordView(false);
					}
				}
			}
		};
		langCombo.addSelectionListener(selectionAdapter);
		ownerCombo.addSelectionListener(selectionAdapter);
		
		//智能应答树, 显示机器人知识库
		if(robotKnowTree!=null) {
			// The secondary tree sends on any double-clicked row, without matching it against the
			// selection as the category tree does.
			robotKnowTree.addMouseListener(new MouseClickListener() {
				public void mouseDoubleClick(MouseEvent event) {
					try {
						TreeItem item = robotKnowTree.getItem(new Point(event.x, event.y));
						if (item != null) {
							MessageCtrl messageCtrl = MainCtrl.getInstance().getMessageCtrl();
							Object value= item.getData(KS.VALUE);
							
							// Knowledge entries send their answer content. Recent-phrase rows send
							// their content and also update click counts and the recent list. Any
							// other data sends an empty string.
							String content = "";
							if (value instanceof CcRobotKnowForm) {
								CcRobotKnowForm robot = (CcRobotKnowForm) value;
								content = KSUtil.getString(robot.getAnswerContent());
							} else if (value instanceof CcCommonLangForm) {
								CcCommonLangForm word = (CcCommonLangForm) value;
								content = KSUtil.getString(word.getContent());
								
								//记录点击次数
								getShortcutCtrl().recordClick(clickCounts, word);
								
								//常用语临时修改 
								recordRecentUse(word);
							}
							
							// The target input is chosen as in the category tree's double-click
							// handler, falling back to KSMessage.
							Shell messageShell = getShell();
							Class<?> thisClazz = KSMessage.class;
							MainShell mainShell = null;
							if (messageShell instanceof MainShell) {
								mainShell = (MainShell) messageShell;
								thisClazz = mainShell.getActiveMessageClass();
							}
							if (thisClazz == null) {
								thisClazz = KSMessage.class;
							}
							
							boolean enabled = myDao.getBooleanConfigValue("a_dcds_e");
							
							if (KSMessage.class.equals(thisClazz)) {
								messageCtrl.setInputText(content);
								
								if (enabled) {
									messageCtrl.send();
								} else {
									if (queryTipCount < 3) {
										messageCtrl.getMessagePanel().showHint(Messages.word_querytip);
										queryTipCount++;
										myDao.updateConfigValue("a_wsNum", String.valueOf(queryTipCount));
									}
									messageCtrl.focusInput();
								}
								
							} else if (KSMicroMessage.class.equals(thisClazz)) {
								messageCtrl.setMicroInputText(content);
								if (mainShell != null) {
									KSMicroMessage microMessage = mainShell.getMicroMessage();
									if (enabled && microMessage != null) {
										messageCtrl.sendMicroMessage(microMessage.getCurrentSession());
									}
								}
							}
						}
					} catch (Exception e) {
						PrintInfoUtil.print("常用语双击出错！",e);
					}
				}
			});
		}
		
		//回车查询
		searchText.addKeyListener(new KeyAdapter() {

			// Both the main Enter key and the keypad Enter run the search.
			public void keyPressed(KeyEvent event) {
				int keyCode = event.keyCode;
				if (keyCode == SWT.KEYPAD_CR || keyCode == SWT.CR) {
					getShortcutCtrl().refreshWordView(true);
				}
			}

		});
	}
	
	/**
	 * 初始化所属下拉框
	 * @param key 需要选中的所属
	 * @param me 当前客服信息
	 * @param colleagues 其他客服
	 */
	public void initOwnerCombo(String key, PcCustomerInfo me, List<PcCustomerInfo> colleagues) {
		// Each entry stores its owner key under its index as a string: "0" holds null for the
		// combined view, "1" the company ID plus "C", "2" the customer ID plus "P", and colleagues
		// follow from "3". Example: a key matching the second colleague selects index 4. An
		// unmatched key selects the combined view at 0.
		try {
			LocalMemoryService localMemoryService = LocalSourceCtrl.getInstance().getLocalMemoryService();
			ownerCombo.removeAll();
			int index = 0;
			int selectIndex = 0;
			
			//所在企业,个人，他人的常用语
			Integer compId = me.getCompId();
			Integer customerId = me.getCustomerId();
			//缓存已加载
			addedLangKeys.add(compId + "C");
			// Both of the user's own keys count as loaded, so selecting them later refreshes
			// instead of downloading.
			addedLangKeys.add(customerId + "P");
				
			// 默认"我和所在企业的"
			ownerCombo.add(Messages.base_communalandme);
			// Combo data is stored under string keys, which getOwnerKey reads back with the same
			// index-to-string form.
			ownerCombo.setData(index + "", null);
			
			index++;
			// 所在企业
			ownerCombo.add(Messages.base_communal);
			ownerCombo.setData(index + "", compId + "C");
			if ((compId + "C").equals(key)) {
				selectIndex = index;
			}
			index++;
			
			// 我个人的常用语
			ownerCombo.add(Messages.base_me);
			ownerCombo.setData(index + "", customerId + "P");
			PrintInfoUtil.print( "======个人====: "+ownerCombo.getData( index+"" ) );
			if ((customerId + "P").equals(key)) {
				selectIndex = index;
			}
			
			// 他人的常用语
			if (localMemoryService.isConfigEnabled(
					Privileges.RE_CCCOMMONLANG_OTHER.name()) && colleagues != null && colleagues.size() > 0) {
				// Colleagues are listed only with RE_CCCOMMONLANG_OTHER and a non-empty list; a
				// colleague is matched only if no earlier entry matched the key.
				for (PcCustomerInfo pc : colleagues) {
					index++;
					if (selectIndex == 0 && (pc.getCustomerId() + "P").equals(key)) {
						selectIndex = index;
					}
					ownerCombo.add(KSUtil.getString(pc.getNickName()));
					ownerCombo.setData(index + "", pc.getCustomerId() + "P");
				}
			}

			ownerCombo.select(selectIndex);
		} catch(Throwable t){
			PrintInfoUtil.print("初始化常用语所属出错！",t);
		}
	}
	
	/**
	 * 刷新树
	 * @param cCommonLangTypeForms 分类
	 * @param cCommonLangForms 常用语
	 */
	public void refreshTree(List<CcCommonLangTypeForm> cCommonLangTypeForms,List<CcCommonLangForm> cCommonLangForms){
		// Clears everything, then builds categories in list order. A sub-category is placed only
		// if its parent's typeId was already cached earlier in the same list; otherwise it is
		// dropped. Phrases follow under their cached category, and the pending selection is
		// restored at the end.
		try {
			clearTree();
			
			if(cCommonLangTypeForms==null){
				return;
			}
			
			for(CcCommonLangTypeForm cCommonLangTypeForm:cCommonLangTypeForms){
				TreeItem typeItem=null;
				
				// Level 1 categories go at the root; deeper ones look up their pid in typeItems.
				if(cCommonLangTypeForm.getLevelNo()==1){
					typeItem = new TreeItem(typeTree, SWT.NONE);
				}else{
					TreeItem parentItem = typeItems.get(cCommonLangTypeForm.getPid());
					if (parentItem != null ) {
						typeItem = new TreeItem(parentItem, SWT.NONE);
					}
				}
				
				if(typeItem!=null){ 
					typeItem.setText(KSUtil.getString(cCommonLangTypeForm.getContent()));
					typeItem.setFont(swtResources.getFont(FontResources.f10, SWT.NORMAL));
					typeItem.setForeground(swtResources.getColor(R.color_black3));
					typeItem.setImage(closeImage);
					typeItem.setData(KS.VALUE,cCommonLangTypeForm);
					// Rows are tagged 't' for categories and 'w' for phrases; finishNewType and
					// nextChildIndexNo count the 't' children.
					typeItem.setData("type", 't');
					//缓存分类节点
					Integer typeId = cCommonLangTypeForm.getTypeId();
					// The cache is keyed by typeId, so a duplicate typeId leaves the later item in
					// the map.
					typeItems.put(typeId, typeItem);
				}
			}
			
			if(cCommonLangForms != null){ 
				for(CcCommonLangForm cCommonLangForm:cCommonLangForms){
					Integer typeId = cCommonLangForm.getTypeId();
					Long id = cCommonLangForm.getId();
					Long preId = cCommonLangForm.getPreId();
					// Phrases whose category is not cached are skipped.
					TreeItem parentItem = typeItems.get(typeId);
					if (parentItem != null) {
						// Ordering by preId: null or 0 appends, -1 puts the phrase first, and any
						// other value places it right after that phrase when it is cached in the
						// same category. Otherwise the phrase is appended.
						TreeItem newItem = null;
						
						//preId为-1时排在第一个，为空或0时追加到末尾，否则排在指定ID的下面一个
		                if (preId == null || preId == 0) {
		                	newItem = new TreeItem(parentItem, SWT.NONE);
		                } else if (preId == -1) {
		                	newItem = new TreeItem(parentItem, SWT.NONE, 0);
		                } else {
		                	TreeItem preItem = langItems.get(preId);
		                	// A preItem in another category would give an index from a different
		                	// parent, so such phrases are appended instead.
		                	if (preItem == null || preItem.isDisposed() 
		                			|| NumberUtils.isBoxedValueEqual((Integer)preItem.getData("typeId"),typeId) == false) {
		                		//没有找到前面的ID，或者前一Item生效分类不一致，都追加到末尾
		                		newItem = new TreeItem(parentItem, SWT.NONE);
		                	} else {
			                	TreeItem preParent = preItem.getParentItem();
			                	int preIndex = preParent.indexOf(preItem);
			                	preIndex = preIndex + 1;
			                	
			                	//preIndex 可能超出父节点items的索引
			                	int itemCount = parentItem.getItemCount();
			                	// Example: preItem at index 4 gives 5; if the parent has only 3
			                	// children, the phrase goes at 3, the end.
			                	if (itemCount < preIndex) {
			                		preIndex = itemCount;
			                	}
			                	newItem = new TreeItem(parentItem, SWT.NONE, preIndex);
		                	}
		                }
						
						newItem.setText(KSUtil.getString(cCommonLangForm.getTitle()));
						newItem.setFont(swtResources.getFont(FontResources.f10, SWT.NORMAL));
						newItem.setForeground(swtResources.getColor(R.color_gray6));
						newItem.setImage(leafImage);
						newItem.setData("type", 'w');
						newItem.setData("typeId", typeId);
						newItem.setData(KS.VALUE,cCommonLangForm);
						//缓存常用语节点
						langItems.put(id, newItem);
					}
				}
			}
			
			//选中操作前选中节点
			selectPendingItem();
		} catch(Throwable t){
			PrintInfoUtil.print("初始化常用语树出错！",t);
		} finally {
			// Runs even on the early return or an error, so a paste's suppression always ends with
			// a rebuild.
			selectionSuppressed = false;
		}
	}
	
	//刷新树后选中之前选中的节点
	public void selectPendingItem() {
		// Nothing to restore until some row has been clicked, created or swapped.
		if (selectedId == null) {
			return;
		}
		
		// Category IDs are stored as Long but cached under Integer, hence the string round trip.
		TreeItem item = selectedIsType ? typeItems.get(Integer.valueOf(selectedId.toString())) : langItems.get(selectedId);
		if (item != null) {
			SWTUtil.setTreeItemSelection(item);
		}
	}
	
	/**
	 * 显示机器人知识库
	 */
	public void showRobotKnows(List<CcRobotKnowForm> robotKnowForms) {
		// The list is always stored. Rows are rebuilt only while the smart-input tab is active and
		// the AF_OC_AUTOTG setting is on; otherwise the list waits for the next tab click.
		this.robotKnowForms = robotKnowForms;
		if (robotKnowTree != null && robotTabState == 1) {
			//该功能列权限当前状态已被关闭，主动拒绝再下载
			boolean smartInputEnabled = getShortcutCtrl().localMemoryService.isConfigSet(IncrementServices.AF_OC_AUTOTG.name());
			// With the setting off, the tree keeps whatever rows it already had.
			if (smartInputEnabled == false) {
				return;
			}

			// Rows are removed before the null check, so a null list leaves the tree empty.
			robotKnowTree.removeAll();

			if (robotKnowForms == null) {
				return;
			}

			for (CcRobotKnowForm robotKnowForm : robotKnowForms) {
				TreeItem treeItem = new TreeItem(robotKnowTree, SWT.BORDER);
				treeItem.setFont(swtResources.getFont(FontResources.f10, SWT.NORMAL));
				treeItem.setForeground(swtResources.getColor(R.color_gray6));
				treeItem.setImage(robotLeafImage);
				treeItem.setText(KSUtil.getString(robotKnowForm.getTitle()));
				treeItem.setData(KS.VALUE, robotKnowForm);
			}
		}
	}
	
	/**
	 * 显示最近常用语
	 */
	public void showRecentLangs(List<CcCommonLangForm> recentLangForms) {
		// Same pattern for the common tab. The list is stored for recordRecentUse and shown only
		// while that tab is active, with the knowledge leaf icon.
		this.recentLangForms = recentLangForms;
		if (robotKnowTree != null && commonTabState == 1) {
			robotKnowTree.removeAll();
			if (recentLangForms == null) {
				return;
			}
			
			for (CcCommonLangForm langForm : recentLangForms) {
				TreeItem treeItem = new TreeItem(robotKnowTree, SWT.BORDER);
				treeItem.setFont(swtResources.getFont(FontResources.f10, SWT.NORMAL));
				treeItem.setForeground(swtResources.getColor(R.color_gray6));
				treeItem.setImage(robotLeafImage);
				treeItem.setText(KSUtil.getString(langForm.getTitle()));
				treeItem.setData(KS.VALUE, langForm);
			}
		}
	}
	
	/**
	 * Sets the lower area's size and saves the flag as it was before this call. It picks the arrow
	 * frame (0 when expanding from collapsed, 1 otherwise), lays out, and only then flips the
	 * flag. Example: the flag is true, toggleToolbar(180) saves true, shows frame 0 and leaves the
	 * flag false.
	 */
	private void toggleToolbar(int newY) {
		setSizes(new int[] { -1, newY });
		
		//将状态后记录到本地配置表中
		myDao.saveBaseConfigValue("a_ct_h", toolbarCollapsed + "");
		
		if (toolbarCollapsed) {
			if (toolbarComposite != null) {
				arrowState = 0;
				toolbarComposite.redraw();
			}
		} else {
			if (toolbarComposite != null) {
				arrowState = 1;
				toolbarComposite.redraw();
			}
		}
		
		// Lays out after setSizes so the new proportions take effect at once.
		layout();
		toolbarCollapsed = !toolbarCollapsed;
	}
	
	/**
	 * Leaves selectedId untouched, so the next rebuild can select the same node again.
	 */
	private void clearTree() {
		typeTree.removeAll();
		typeItems.clear();
		langItems.clear();
	}

	/**
	 * Reapplies the skin's sash colour and both background images when the skin changes.
	 */
	@Override
	public void refreshSkin() {
		setBackground(swtResources.getSkinColor(
				SKINR.mainColor_sashForm));
		
		//按钮
		Image image = swtResources.getImage(SKINR.shImg_wordbg);
		leftPanel.setBackgroundImage(image);
		
		if (toolbarComposite != null) {
			Image bgImage = swtResources.getImage(SKINR.shImg_wordrobt);
			toolbarComposite.redraw();
			toolbarComposite.setBackgroundImage(bgImage);
		}
	}

	@Override
	public void initData() {
		// Loaded before any double-click can show the hint, so the three-showing limit carries
		// over between sessions.
		queryTipCount = myDao.getIntConfigValue("a_wsNum");
		
		//加载常用语点击总次数记录到缓存
		clickCounts = getShortcutCtrl().loadClickCounts();
		// Click counts must be loaded before the ranking; the ranking also needs the message
		// controller's phrase list.
		List<CcCommonLangForm> topLangForms = getTopLangForms(clickCounts);
		showRecentLangs(topLangForms);
		// The knowledge data is loaded after the recent list is shown, with this panel passed in.
		RobotKnowledgeCtrl.loadSmartInput(this);
	}
	
	/**
	 * Nothing in this panel is saved through the interface; the method always returns false.
	 */
	@Override
	public boolean saveOrUpate() {
		return false;
	}
	
	/**
	 * 获得常用语查找范围
	 * @return
	 */
	public String getOwnerKey() {
		// Reads the data stored for the selected index; returns null with no selection or when the
		// lookup throws.
		String key = null;
		try {
			int index = ownerCombo.getSelectionIndex();
			if(index>=0){
				Object obj = ownerCombo.getData(index + "");
				PrintInfoUtil.print( "===============obj: "+obj + "  : " + index );
				key = KSUtil.getString(obj);
			}
		} catch (Exception e) {
			PrintInfoUtil.print("获得查找范围同事的ID出错!",e);
		}
		
		return key;
	}

	/**
	 * 获得常用语语种
	 * @return
	 */
	public String getSelectedLanguage() {
		// Casts the stored data to String; any exception is swallowed and gives null.
		String lang = null;
		try {
			int index = langCombo.getSelectionIndex();
			if(index>=0){
				lang = (String) langCombo.getData(index + "");
			}
		} catch (Exception e) {
				
		}
		
		return lang;
	}
	
	/**
	 * Trimmed, so input made only of spaces counts as empty.
	 */
	public String getSearchText() {
		return searchText.getText().trim();
	}
	
	//展开所有分类
	public void expandAll() {
		// Expands only cached categories; phrase rows have no children.
		Iterator<Map.Entry<Integer, TreeItem>> iterator = typeItems.entrySet().iterator();
		while (iterator.hasNext()) {
			TreeItem item = iterator.next().getValue();
			item.setExpanded(true);
		}
	}
	
	/**
	 * Resolved from MainCtrl on first call and kept afterwards.
	 */
	public ShortcutCtrl getShortcutCtrl() {
		if (shortcutCtrl == null) {
			shortcutCtrl = MainCtrl.getInstance().getShortcutCtrl();
		}
		return shortcutCtrl;
	}

	/**
	 * 重载设置对应的树背景
	 */
	public void applyTreeBackground() {
		// With the custom-colour flag on, the tree uses the stored hex colour string; otherwise it
		// uses the skin's colour.
		Color color = null;
		Boolean value = myDao.getBooleanConfigValue("a_cl_bg_e");
		if (value) {
			String rgbString = myDao.getStringConfigValue("a_cl_bg");
			color = swtResources.getColor(SWTResourceManager.value16ToRgb(rgbString));
		} else {
			color = swtResources.getSkinColor(SKINR.shColor_aclbge);
		}
		typeTree.setBackground(color);
	}
	
	/**
	 * Right-aligned label in its own grid cell, used before the language and owner combos.
	 */
	private static Label createTipLabel(Composite parent, String text){
		Label label = projectGuiUtil.createLabel(parent, SWT.RIGHT, text);
		GridData gridData = new GridData();
		gridData.horizontalAlignment = SWT.RIGHT;
		label.setLayoutData(gridData);
		return label;
	}
	
	//新增常用语节点
	public void addLangItem(CcCommonLangForm langForm) {
		// Same preId placement as refreshTree, except that a found preItem is used even from
		// another category, so the index is clamped to the parent's child count. The new row is
		// selected and scrolled into view, and suppression ends either way.
		Integer typeId = langForm.getTypeId();
		Long id = langForm.getId();
		//preId为-1时插到顶部，否则排在preId对应节点的后面
		Long preId = langForm.getPreId();
		// A phrase whose category is not cached is not shown.
		TreeItem parentItem = typeItems.get(typeId);
		if (parentItem != null) {
			TreeItem newItem = null;
			
			if (preId == null || preId == 0) {
				newItem = new TreeItem(parentItem, SWT.NONE);
			} else if (preId == -1) {
               	newItem = new TreeItem(parentItem, SWT.NONE, 0);
            } else {
            	TreeItem preItem = langItems.get(preId);
            	if (preItem == null || preItem.isDisposed()) {
            		//没有找到前面的ID，再追加到末尾
            		newItem = new TreeItem(parentItem, SWT.NONE);
            	} else {
                	TreeItem preParent = preItem.getParentItem();
                	int preIndex = preParent.indexOf(preItem);
                	preIndex = preIndex + 1;
                	
                	//如果俩个节点的分类id 不一致，那么可能preIndex 会超出 父节点items的索引
                	int itemCount = parentItem.getItemCount();
                	if (itemCount < preIndex) {
                		preIndex = itemCount;
                	}
                	newItem = new TreeItem(parentItem, SWT.NONE, preIndex);
            	}
            }
			newItem.setText(KSUtil.getString(langForm.getTitle()));
			newItem.setImage(leafImage);
			newItem.setData("type", 'w');
			newItem.setData(KS.VALUE, langForm);
			newItem.setFont(swtResources.getFont(FontResources.f10, SWT.NORMAL));
			newItem.setForeground(swtResources.getColor(R.color_gray67));
			//缓存常用语节点
			langItems.put(id, newItem);
			// Selecting the new row makes it the target of later menu actions.
			typeTree.setSelection(newItem);
			typeTree.showItem(newItem);
		}
		
		// Reached even when the category was missing, so a paste never leaves suppression on.
		selectionSuppressed = false;
	}
	
	//顺利创建分类名称后，完成
	public void finishNewType(CcCommonLangTypeForm typeForm) {
		//新加常用语分类 item
		TreeItem item = editingItem;
		// editingItem is set when an edit is committed, so this finishes the category that was
		// edited last.
		PrintInfoUtil.print( "新加常用语分类 item:" + item );
		// Returns without change when there is no edited item, no saved form, or the item is gone.
		if (item == null || typeForm == null ||  item.isDisposed()) {
			return;
		}
		
		//新加常用语分类 parentItem
		TreeItem parentItem = item.getParentItem();
		PrintInfoUtil.print( "新加常用语分类 parentItem:" + parentItem );
		// A root category keeps its place; it only gets the saved form and is cached under its new
		// typeId.
		if (parentItem == null || parentItem.isDisposed()) { //根节点
			item.setData(KS.VALUE, typeForm);
			typeItems.put(typeForm.getTypeId(), item);
			return;
		}
		
		//将新建节点移到父节点下已有分类之后、常用语之前
		item.dispose();
		
		//新加常用语分类 分类内的item
		TreeItem[] items = parentItem.getItems();
		// The edited row is already disposed here, so the count covers only the existing children.
		PrintInfoUtil.print( "新加常用语分类 items:" + items.length );
		
		// Counts category children so the new one goes after them and before the phrases. Example:
		// 2 categories and 5 phrases put it at index 2.
		int i = 0;
		if (items != null && items.length > 0) {
			for (TreeItem it : items) {
				if (it != null && it.isDisposed() == false && (Character) it.getData("type") == 't') {
					i++;
				}
			}
		}
		PrintInfoUtil.print( "新加常用语分类 count:" + i );
		TreeItem treeItem = null;
		if(i>0){
			treeItem = new TreeItem(parentItem, SWT.NONE, i);
		}else{
			treeItem = new TreeItem(parentItem, SWT.NONE, 0);
		}
		treeItem.setImage(closeImage);
		treeItem.setText(typeForm.getContent());
		treeItem.setData(KS.VALUE, typeForm);
		treeItem.setData("type", 't');
		treeItem.setFont(swtResources.getFont(FontResources.f10, SWT.NORMAL));
		treeItem.setForeground(swtResources.getColor(R.color_gray67));
		//添加新项到缓存
		typeItems.put(typeForm.getTypeId(), treeItem);
		// Selecting it by ID reuses the normal reselection path.
		selectedId = typeForm.getTypeId().longValue();
		selectedIsType = true;
		selectPendingItem();
	}
	
	/**
	 * 新加常用语分类
	 * @param parentItem 父分类节点，为空时新建一级分类
	 * @param at 一级分类插入位置
	 * @param belongType 所属类型
	 * @param compCsId 企业ID
	 * @param csId 客服ID
	 */
	public void createNewType(TreeItem parentItem, Integer at, Integer belongType, Integer compCsId, Integer csId) {
		// Three cases. A root category appended at the end. A company category inserted at index
		// at. A child of parentItem that inherits its owner. Each starts an inline rename with the
		// default name.
		TreeItem item;
		
		try {
			//新加常用语分类
			CcCommonLangTypeForm typeForm = new CcCommonLangTypeForm();
			// A null typeId marks the category as not saved yet; cancelEditing removes such rows.
			typeForm.setTypeId(null);
			
			if(parentItem==null){
				typeForm.setLevelNo(1);
				typeForm.setPid(0);
				if(at==null){
					// A non-null belongType only picks this branch: the stored value is 0
					// (personal) with csId as owner.
					if(belongType != null) {
						typeForm.setBelongType(0);
						typeForm.setCompCsId(csId);
					} else {
						// Without an explicit owner, one comes from the combo or the saved choice.
						// A key containing "C" means a company category. Otherwise the key minus
						// "P" is the customer ID, so 42P gives belongType 0 and owner 42.
						String lastSelect = getOwnerKey();
						if(lastSelect==null){
							lastSelect = myDao.getStringConfigValue("a_cl_f");
						}
						if(lastSelect.indexOf("C")!=-1){
							typeForm.setBelongType(1);
							typeForm.setCompCsId(compCsId);
						}else {
							typeForm.setBelongType(0);
							typeForm.setCompCsId(KSUtil.getInteger(lastSelect.replace("P", "")));
						}
					}
					typeForm.setIndexNo(nextTypeIndexNo());
					item = new TreeItem(typeTree, SWT.NONE);
				} else {
					// The insert position comes from at, while indexNo is one above the highest
					// root indexNo of the given belongType.
					typeForm.setBelongType(1);
					typeForm.setCompCsId(compCsId);
					typeForm.setIndexNo( nextIndexNo(belongType) );
					item = new TreeItem(typeTree, SWT.NONE, at);
				}
			} else {
				// Children copy owner fields from the parent. Their level comes from nextLevelNo,
				// which reads the currently selected item rather than parentItem.
				CcCommonLangTypeForm parentForm = (CcCommonLangTypeForm) parentItem.getData(KS.VALUE);
				typeForm.setBelongType(parentForm.getBelongType());
				typeForm.setCompCsId(parentForm.getCompCsId());
				typeForm.setPid(parentForm.getTypeId());
				typeForm.setLevelNo(nextLevelNo());
				typeForm.setIndexNo(nextChildIndexNo(parentItem));
				item = new TreeItem(parentItem, SWT.NONE);
			}
			item.setImage(closeImage);
			item.setText(Messages.word_newtype);
			item.setData(KS.VALUE, typeForm);
			item.setData("type", 't');
			item.setFont(swtResources.getFont(FontResources.f10, SWT.NORMAL));
			item.setForeground(swtResources.getColor(R.color_black3));
			
			// Editing starts before the selection moves to the new row.
			startEditing(item);
			typeTree.setSelection(item);
		} catch (Exception e) {
			PrintInfoUtil.print("新建常用语分类出错！",e);
		}
	}

	/**
	 * Skips null and disposed items.
	 */
	public void startEditingIfValid(TreeItem item) {
		if (item != null && !item.isDisposed()) {
			startEditing(item);
		}
	}
	
	/**
	 * Puts a Text editor over the item. Typing is mirrored into the item's text. Enter or focus
	 * loss either saves through commitEditing or, on an empty name, restores the old name and
	 * cancels.
	 */
	public void startEditing(final TreeItem item) {
		if (item == null) {
			return;
		}
		
		// The editor stretches to the row width and is at least 15 pixels wide.
		if (itemEditor == null) {
			itemEditor = new TreeEditor(typeTree);
			itemEditor.horizontalAlignment = SWT.LEFT;
			itemEditor.grabHorizontal = true;
			itemEditor.minimumWidth = 15;
		}
		// Only one editor exists at a time; starting a new edit discards the old Text without
		// saving it.
		Control oldEditor = itemEditor.getEditor();
		if (oldEditor != null)	{
			oldEditor.dispose();
		}

		// commitEditing saves whatever item is stored here.
		editingTypeItem = item;
		
		final Text text = projectGuiUtil.createText(typeTree, SWT.BORDER);
		text.setText(item.getText().trim()); //去掉新建常用语分类默认内容前后空格
		
		text.addModifyListener(new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent e) {
				// The item's text always matches the trimmed input, which is what commitEditing
				// reads.
				Text editor = (Text) itemEditor.getEditor();
				itemEditor.getItem().setText(editor.getText().trim());
			}
			
		});
		text.addKeyListener(new KeyAdapter() {
			public void keyReleased(KeyEvent e) {
				// Only the main Enter key commits here; the keypad Enter does not.
				if(e.keyCode == SWT.CR){
					
					String content = ((Text) itemEditor.getEditor()).getText().trim();
					
					if(saveEnabled){
						// An empty name shows the error, puts back the form's old content or the
						// default new-category text, and cancels. An unsaved new category is
						// removed.
						if (KSUtil.isEmpty(content)) {
							saveEnabled = false;
							
							//提示常用语分类名称不能为空
							showEmptyNameError();
							
							String oldContent = null;
							Object data = item.getData(KS.VALUE);
							PrintInfoUtil.print( "  type== " + data );
							if(data instanceof CcCommonLangTypeForm) {
								CcCommonLangTypeForm typeForm = (CcCommonLangTypeForm) data;
								oldContent = typeForm.getContent();
							}
							if (KSUtil.isEmpty(oldContent)) {
								oldContent = Messages.word_newtype;
							}
							item.setText(KSUtil.getString(oldContent));
							cancelEditing(item);
							saveEnabled = true;
							return;
						} else {
							// The trimmed name is written back before saving.
							item.setText(content);
						}
						
						commitEditing();
						// Remembered so finishNewType can place the saved category.
						editingItem = item;
						typeTree.setSelection(item);
					}
				}
			}
		});
		text.addFocusListener(new FocusAdapter() {
			public void focusLost(FocusEvent e) {
				
				// The same empty-name handling as Enter. When saveEnabled is already false, the
				// text is set and the handler returns without saving.
				String content = ((Text) itemEditor.getEditor()).getText().trim();
				
				if (KSUtil.isEmpty(content) && saveEnabled) {
					saveEnabled = false;
					
					//提示常用语分类名称不能为空
					showEmptyNameError();
					
					String oldContent = null;
					Object data = item.getData(KS.VALUE);
					PrintInfoUtil.print( "  type== " + data );
					if(data instanceof CcCommonLangTypeForm) {
						CcCommonLangTypeForm typeForm = (CcCommonLangTypeForm) data;
						oldContent = typeForm.getContent();
					}
					if (KSUtil.isEmpty(oldContent)) {
						oldContent = Messages.word_newtype;
					}
					item.setText(KSUtil.getString(oldContent));
					cancelEditing(item);
					saveEnabled = true;
					return;
				} else {
					item.setText(content);
				}
				
				if (saveEnabled == false) return;
				
				commitEditing();
				editingItem = item;
				typeTree.setSelection(item);
			}
		});
		
		// All text is selected so typing replaces the default name; the name is capped at 200
		// characters.
		text.selectAll();
		text.setFocus();
		text.setTextLimit(200);
		// The editor is attached last, after the listeners exist.
		itemEditor.setEditor(text, item);
	}

	/** 放弃编辑：关掉编辑框，什么都不保存；未保存过的新分类连节点一起去掉 */
	private void cancelEditing(TreeItem item) {
		// Only category rows reach this method, so the cast holds.
		itemEditor.getEditor().dispose();
		editingTypeItem = null;
		// createNewType leaves typeId null, so only never-saved categories are removed; an
		// existing one keeps its restored name.
		if (((CcCommonLangTypeForm) item.getData(KS.VALUE)).getTypeId() == null) {
			item.dispose();
		}
	}

	/**
	 * Copies the trimmed item text into the category form and hands it to saveWordType. If that
	 * throws, the row is disposed. The editor is closed and the edit state cleared either way.
	 */
	private void commitEditing() {
		try {
			// Returns early when there is no edit or the row is gone, leaving the editor open.
			if (editingTypeItem == null || editingTypeItem.isDisposed()) {
				return;
			}
			Object data = editingTypeItem.getData(KS.VALUE);
			
			String content = editingTypeItem.getText().trim(); //去掉新建常用语分类默认内容前后空格
			if(data!=null){
				CcCommonLangTypeForm wordType = (CcCommonLangTypeForm) data;
				// Only rows with a form are saved.
				wordType.setContent(content);
				
				shortcutCtrl.saveWordType(wordType);
			}
		} catch (Throwable t) {
			// A failed save removes the row from the tree.
			editingTypeItem.dispose();
			PrintInfoUtil.print("保存常用语分类错误!", t);
		}

		// Reached after both success and failure.
		Control oldEditor = itemEditor.getEditor();
		if (oldEditor != null) {
			oldEditor.dispose();
		}
		editingTypeItem = null;
	}

	/**
	 * 刷新指定实例
	 * @param form
	 */
	public void refreshSelectedItem(CcCommonLangForm form) {
		// Updates the selected row's title and data in place; its langItems entry still points at
		// the same item.
		TreeItem item = getSelectedItem();
		if (item == null) {
			return;
		}
		
		item.setText(form.getTitle());
		item.setData(KS.VALUE, form);
	}

	/**
	 * 删除选中节点
	 */
	public void deleteSelected() {
		// The row is captured before the asynchronous call, so the callback removes this row even
		// if the selection changes meanwhile.
		final TreeItem selected = getSelectedItem();
		if (selected == null || selected.isDisposed()) {
			return;
		}
		
		try {
			Object value = selected.getData(KS.VALUE);
			if (value == null) {
				return;
			}
			// The row and its cache entry are removed only in onSuccess; a failed delete leaves
			// the tree as it was.
			if(value instanceof CcCommonLangTypeForm) {
				final CcCommonLangTypeForm typeForm = (CcCommonLangTypeForm) value;
				shortcutCtrl.deleteWordType(typeForm, new KsCommCommandImpl(getShell()) {
					@Override
					public void onSuccess(Object data) {
						//移除缓存
						typeItems.remove(typeForm.getTypeId());
						selected.dispose();
						typeTree.redraw();
						typeTree.layout();
					}
				});
			} else if(value instanceof CcCommonLangForm) {
				final CcCommonLangForm langForm = (CcCommonLangForm) value;
				shortcutCtrl.deleteCommonWord(langForm, new KsCommCommandImpl(getShell()) {
					@Override
					public void onSuccess(Object data) {
						// A phrase delete also removes the phrase from the controller's local
						// store after the row is gone.
						langItems.remove(langForm.getId());
						selected.dispose();
						typeTree.redraw();
						typeTree.layout();
						
						//移除缓存
						shortcutCtrl.removeLocalWord(langForm);
					}
				});
			}
		} catch (Exception e) {
			PrintInfoUtil.print("界面删除常用语出错！",e);
		}
	}
	
	/* 新建一级分类时排到最后，取最后一个分类的序号+1
	 */
	public Integer nextTypeIndexNo() {
		// One more than the indexNo of the last root category. Example: last indexNo 4 gives 5. An
		// empty tree or a null indexNo gives 0.
		Integer nextIndex = 0;
		
		int count = typeTree.getItemCount();
		
		if (count > 0) {
			TreeItem item = typeTree.getItem(count - 1);
			CcCommonLangTypeForm form = (CcCommonLangTypeForm) item.getData(KS.VALUE);
			
			Integer indexNo = form.getIndexNo();
			if (indexNo != null) {
				nextIndex = indexNo + 1;
			}
		}
		return nextIndex;
	}
	
	/**
	 * 交换常用语
	 * @param langForm1
	 * @param langForm2
	 */
	public void swapLangs(CcCommonLangForm langForm1, CcCommonLangForm langForm2) {
		// Swaps the IDs between the two forms, then which form each row shows. Example: A (id 10)
		// in row 1 and B (id 11) in row 2 become B with id 10 in row 1 and A with id 11 in row 2.
		if (langForm1 == null || langForm2 == null) {
			return;
		}
		
		Long langId1 = langForm1.getId();
		Long langId2 = langForm2.getId();
		
		if (langId1 == null || langId2 == null) {
			return;
		}
		
		// Both phrases must be cached, or nothing changes.
		TreeItem item1 = langItems.get(langId1);
		TreeItem item2 = langItems.get(langId2);
		
		if (item1 == null || item2 == null) {
			return;
		}
		
		//交换id
		langForm1.setId(langId2);
		langForm2.setId(langId1);
		
		//交换节点内容
		item1.setText(langForm2.getTitle());
		// langItems stays valid: key 10 still maps to row 1, which now holds the form carrying id
		// 10.
		item1.setData(KS.VALUE, langForm2);
		item2.setText(langForm1.getTitle());
		item2.setData(KS.VALUE, langForm1);
		
		// Selects the row that now shows the first phrase, so the selection follows the moved
		// phrase.
		selectedId = langId2;  //让新的位置获得选中
		selectedIsType = false;
		selectPendingItem();
	}
	
	/**
	 * 获得指定分类下新子分类的序号
	 * @param parentItem
	 * @return
	 */
	public Integer nextChildIndexNo(TreeItem parentItem) {
		// Returns null without a parent.
		if (parentItem == null) {
			return null;
		}
		
		// Counts category children and reads the indexNo of the child at count minus 1. This
		// relies on categories coming before phrases, as finishNewType keeps them. Example: 3
		// categories, the last with indexNo 7, give 8.
		Integer nextIndex = 0;
		int i = 0;
		TreeItem[] items = parentItem.getItems();
		if (items != null && items.length > 0) {
			for (TreeItem it : items) {
				if (it != null && it.isDisposed() == false && (Character) it.getData("type") == 't') {
					i++;
				}
			}
		}
		
		if (i > 0) {
			TreeItem item = parentItem.getItem(i - 1);
			CcCommonLangTypeForm form = (CcCommonLangTypeForm) item.getData(KS.VALUE);
			
			Integer indexNo = form.getIndexNo();
			if (indexNo != null) {
				nextIndex = indexNo + 1;
			}
		}
		return nextIndex;
	}
	
	/**
	 * 获得下一可添加项的序号, 新加分类时，取的是当前树中已有的分类indexNo的最大值+1。</br>
	 * @param belongType
	 * @return
	 */
	public Integer nextIndexNo(Integer belongType) {
		// Highest indexNo among root categories with the same belongType, plus 1. Example: company
		// categories 2 and 5 and a personal one at 9 give 6 for belongType 1. With none, the
		// result is 1.
		Integer maxIndexNo = 0; //所有indexNo最大值
		
		if (0 < typeTree.getItemCount()) {
			for (TreeItem item: typeTree.getItems()) {
				if (item != null && item.isDisposed() == false) {
					Object value = item.getData(KS.VALUE);
					
					CcCommonLangTypeForm typeForm = (CcCommonLangTypeForm) value;
					Integer itemBelongType = typeForm.getBelongType();
					Integer indexNo = typeForm.getIndexNo();
					//如果是公有和公有比较，如果是私有和私有比较
					if (NumberUtils.isBoxedValueEqual(itemBelongType, belongType) && indexNo.compareTo(maxIndexNo) > 0) {
						// The comparison starts from 0, so negative indexNo values never raise the
						// maximum.
						maxIndexNo = indexNo;
					}
				}
			}
		}
		
		return maxIndexNo + 1;
	}
	
	/**
	 * 获得当前所选分类的下一级级别
	 * @return
	 */
	public Integer nextLevelNo() {
		// Level of the selected category plus 1, or null with no selection or no level.
		TreeItem parentItem = getSelectedItem();
		if(parentItem==null){
			return null;
		}
		
		Integer nextLevelNo = null;
		Object value = parentItem.getData(KS.VALUE);
		// Assumes the selected row is a category.
		CcCommonLangTypeForm parentForm = (CcCommonLangTypeForm) value;
		Integer levelNo = parentForm.getLevelNo();
		if (levelNo != null) {
			nextLevelNo = levelNo + 1;
		}
		
		return nextLevelNo;
	}
	
	/**
	 * First selected row, or null.
	 */
	public TreeItem getSelectedItem() {
		TreeItem[] selectedItems = typeTree.getSelection();
		if(selectedItems!=null && selectedItems.length>0){
			return selectedItems[0];
		}
		
		return null;
	}
	
	/**
	 * Returns the live cache itself, so callers' changes affect reselection and placement.
	 */
	public Map<Integer,TreeItem> getTypeItems(){
		return this.typeItems;
	}

	/**
	 * Also live: entries removed here are no longer found by swapLangs or preId ordering.
	 */
	public Map<Long,TreeItem> getLangItems(){
		return this.langItems;
	}
	
	/**
	 * 获得当前所选节点的所属类型
	 * @return
	 */
	public Integer getSelectedBelongType() {
		// Works for both row kinds; returns null for no selection or other data.
		TreeItem selectedItem = getSelectedItem();
		if(selectedItem==null){
			return null;
		}
		
		Integer belongType = null;
	
		Object value = selectedItem.getData(KS.VALUE);
		if(value instanceof CcCommonLangTypeForm) {
			belongType = ((CcCommonLangTypeForm) value).getBelongType();
		} else if(value instanceof CcCommonLangForm) {
			belongType = ((CcCommonLangForm) value).getBelongType();
		}
		
		return belongType;
	}
	
	/**
	 * 获得当前所选分类的id
	 * @return
	 */
	public Integer getSelectedTypeId() {
		// For a phrase row this is its category's ID. No selection, no data, another data type or
		// any exception gives null.
		Integer typeId;
		try {
			TreeItem selectedItem = getSelectedItem();
			
			if(selectedItem==null || selectedItem.isDisposed()){
				return null;
			}
		
			Object value = selectedItem.getData(KS.VALUE);
			if(value==null) {
				return null;
			}
			
			if(value instanceof CcCommonLangTypeForm) {
				typeId= ((CcCommonLangTypeForm) value).getTypeId();
			} else if(value instanceof CcCommonLangForm) {
				typeId= ((CcCommonLangForm) value).getTypeId();
			} else {
				return null;
			}
		} catch (Exception e) {
			return null;
		}
		
		return typeId;
	}
	
	//分类名称为空提示
	private void showEmptyNameError() {
		// Blocks until the user closes the dialog; focus moves to it during that time.
		KSPromptDialog.openSync(getShell(), Messages.err_title,
				Messages.err_base_thisnoempty, 4, false);
	}
	
	/**
	 * 复制节点的值
	 */
	public void copyItemValue(TreeItem selectedItem) {
		// Ignores a null row; any row data may be stored, but only phrase forms are pasted.
		if (selectedItem == null) {
			return;
		}
		
		copiedValue = selectedItem.getData(KS.VALUE);
	}

	/**
	 * 将已复制的常用语粘贴到当前节点所在分类
	 * @param curTreeItem 
	 */
	public void pasteCopiedValue(TreeItem curTreeItem) {
		// Needs a target row and something copied.
		if (curTreeItem == null || copiedValue == null) {
			return;
		}
		
		// Stays set until the resulting rebuild or addLangItem clears it, so getCopiedValue
		// returns null meanwhile.
		selectionSuppressed = true;
		
		Object data = curTreeItem.getData(KS.VALUE);

		Integer typeId = null;
		// For a phrase row, the category ID comes from the tree's own KS.VALUE data when that
		// holds a category form, otherwise from the phrase's typeId. For a category row it is that
		// category's ID.
		if(data instanceof CcCommonLangForm) {
			CcCommonLangForm form = (CcCommonLangForm) data;
			Object parentData = curTreeItem.getParent().getData(KS.VALUE);
			if (parentData == null) {
				typeId = form.getTypeId();
			} else if (parentData instanceof CcCommonLangTypeForm) {
				CcCommonLangTypeForm parentForm = (CcCommonLangTypeForm) parentData;
				typeId = parentForm.getTypeId();
			}
		} else if(data instanceof CcCommonLangTypeForm) {
			typeId = ((CcCommonLangTypeForm) data).getTypeId();
		}
		
		if (typeId != null) {
			CcCommonLangForm newLang = new CcCommonLangForm();
			newLang.setTypeId(typeId);
			// belongType comes from the current selection and the language from the language
			// combo, not from the copied phrase.
			newLang.setBelongType(getSelectedBelongType());
			newLang.setLanguageType(getSelectedLanguage());
			
			// Only a copied phrase is pasted; a copied category does nothing, and suppression
			// stays on.
			if (copiedValue instanceof CcCommonLangForm) {
				CcCommonLangForm copyLang = (CcCommonLangForm) copiedValue;
				newLang.setTitle(copyLang.getTitle());
				newLang.setContent(copyLang.getContent());
				
				// Title and content are copied into a new form without an ID and sent for saving.
				getShortcutCtrl().saveCommonWord(null, newLang);
			}
		}
	}
	
	/**
	 * 获得已复制的对象，抑制选中时返回空
	 * @return
	 */
	public Object getCopiedValue() {
		// Returns null while a paste is pending.
		if (selectionSuppressed) { //不处理copiedValue
			return null;
		} else {
			return copiedValue;
		}
	}
	
	//是否抑制选中树节点
	public void setSelectionSuppressed(boolean suppressed) {
		// Lets callers suppress or restore the copied value directly.
		selectionSuppressed = suppressed;
	}
	
	/*********************常用语临时修改查询范围始*************************/
	/**
	 * 获得点击次数最多的几个，记录下来
	 * @return
	 */
	private List<CcCommonLangForm> getTopLangForms(Map<Long, Long> map) {
		// Scans every phrase known to the message controller and keeps those with a positive
		// count, writing the count into each form. They are sorted by count, highest first, and
		// the first 7 kept. Example: counts 3, 9 and 1 come out as 9, 3, 1.
		final List<CcCommonLangForm> forms = new ArrayList<CcCommonLangForm>();
		
		// A null map gives an empty list.
		if (map == null) {
			return forms;
		}

		if (map.size() > 0) {
			// Phrases with no entry or a count of zero are left out.
			for (CcCommonLangForm form : MainCtrl.getInstance().getMessageCtrl().getCommonLangForms()) {
				Long id = form.getId();
				Long clickNum = map.get(id);
				if (clickNum != null && clickNum > 0) {
					form.setClickNum(clickNum);
					forms.add(form);
				}
			}
		}
		
		if (forms != null && forms.size() > 0) {
			// Collections.sort is stable, so equal counts keep the controller's order.
			Collections.sort(forms, new Comparator<CcCommonLangForm>() {
				@Override
				public int compare(CcCommonLangForm o1, CcCommonLangForm o2) {
					Long d1 = KSUtil.getLong(o1.getClickNum());
					Long d2 = KSUtil.getLong(o2.getClickNum());
					return (int) (d2 - d1);
				}
			});
		}
		
		// subList returns a view of the sorted list, not a new list.
		if (forms.size() > 7) {
			return forms.subList(0, 7);
		}
		
		return forms;
	}
	
	//双击常用语后按点击次数更新最近常用列表
	public void recordRecentUse(CcCommonLangForm langForm) {
		// Moves the clicked phrase at most one place up the recent list, or adds it, and redraws.
		// Example: [A:9, B:5, C:4] with C now at 6 becomes [A, C, B].
		try {
			if (langForm == null) {
				return;
			}
			
			// The list may still be null if the common tab was never shown.
			if (recentLangForms == null) {
				recentLangForms = new ArrayList<CcCommonLangForm>();
			}
			
			Long id = langForm.getId();
			Long clickNum = clickCounts.get(id);
			// A phrase without a recorded count leaves the list unchanged and does not redraw.
			if (clickNum == null) {
				return;
			}
			langForm.setClickNum(clickNum);
			
			// An empty list just takes the phrase.
			int recentSize = recentLangForms.size();
			if (recentSize >= 1) {
				
				// -1 means the phrase is not in the list yet.
				int index = -1; //是否能在已存列表中找到项目
				for (int i = 0; i < recentLangForms.size(); i++) {
					CcCommonLangForm item = recentLangForms.get(i);
					if (NumberUtils.isLongValueEqual(item.getId(), id)) {
						index = i;
						break;
					}
				}
				PrintInfoUtil.print( " 常用语临时修改 index: " + index );
				// Already first: nothing moves and nothing is redrawn.
				if (index == 0) {
					return; //如果当前点击的就是记录中的第一个，不需要操作了
				}
				
				//未找到时与最后一个比较，找到时与前一个比较
				int compareIndex = 0;
				// A new phrase is compared with the last entry, a listed one with the entry just
				// above it.
				if (index < 0) {
					compareIndex = recentSize - 1;
				} else {
					compareIndex = (index == 0) ? 0 : (index - 1);
				}
				Long compareClick = KSUtil.getLong(recentLangForms.get(compareIndex).getClickNum());
				// Example: [A:9, B:5, C:4] and a new D at 5 gives [A, B, D, C]. An equal count
				// still moves the phrase up.
				if (clickNum >= compareClick) {
					if (index > 0) { //定位到了以前的位置，需要删除
						recentLangForms.remove(index);
					}
					recentLangForms.add(compareIndex, langForm);
				} else {
					// A lower count only appends a new phrase while fewer than 7 are listed. D at
					// 2 makes [A, B, C, D], and a listed phrase stays where it is.
					if (index == -1 && recentSize< 7) //既没找到存放的位置，又没达到容量上限
						recentLangForms.add(langForm);
				}
			} else {
				// First entry of an empty list.
				recentLangForms.add(langForm);
			}
			
			// Keeps at most 7 entries through a subList view.
			if (recentLangForms.size() > 7) {
				recentLangForms = recentLangForms.subList(0, 7);
			}
			// Rows are rebuilt only while the common tab is active.
			showRecentLangs(recentLangForms);
		} catch (Exception e) {
			PrintInfoUtil.print("常用语临时修改", e);
		}
	}
	/*********************常用语临时修改查询范围结束*************************/

	public List<CcCommonLangForm> getRecentLangForms() {
		// Returns the live list, or null before anything was shown.
		return recentLangForms;
	}

	/**
	 * Creates the map when called before initData, and overwrites any earlier count for the same
	 * ID.
	 */
	public void putClickCount(Long id, Long clickCount) {
		if (clickCounts == null) {
			clickCounts = new HashMap<Long, Long>();
		}

		clickCounts.put(id, clickCount);
	}

}
