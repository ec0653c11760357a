/*
 * Shows online-service visitors in an SWT tree with fixed groups. The top-level rows are waiting,
 * my group (with dialoging, transferring and inviting subgroups), one row per monitored colleague
 * (with the same three subgroups), reading and left. setVisitors, onVisitorUpdated and the filter
 * task pass TdVisitorInfoForm records to addVisitor, which picks a group from curCsId and
 * curStatus and records the row in visitorItemMap by recId; removeVisitor and clearLeftVisitors
 * take rows out and refresh the group counts. Per-row state lives in TreeItem data keys such as
 * recId, curStatus, color, count and the flickering flags, which the selection, flicker, waiting,
 * tip and timeout code read and write. Those tasks share one static java.util.Timer, and the ones
 * defined here touch widgets only through Display.asyncExec. setDialogListCtrl must be called
 * before visitors are added, selected or refreshed, because those paths call dialogListCtrl.
 */
package cn.jalsavel.main.dialoglist;

import cn.jalsavel.cs.controller.LocalSourceCtrl;
import cn.jalsavel.cs.controller.SocketCtrl;
import cn.jalsavel.cs.util.KSUtil;
import cn.jalsavel.cs.util.PrintInfoUtil;
import cn.jalsavel.cs.util.SWTUtil;
import cn.jalsavel.enums.IncrementServices;
import cn.jalsavel.enums.Privileges;
import cn.jalsavel.frame.ResourceInterface;
import cn.jalsavel.frame.contents.KsCommCommandImpl;
import cn.jalsavel.frame.exception.ClientException;
import cn.jalsavel.frame.widgets.CSashForm;
import cn.jalsavel.main.KSDialogList;
import cn.jalsavel.main.KSMessage;
import cn.jalsavel.main.MainCtrl;
import cn.jalsavel.main.dialoglist.timer.FlickingDialogItemBgColorTask;
import cn.jalsavel.main.dialoglist.timer.FlickingGroupItemTextColorTask;
import cn.jalsavel.main.dialoglist.timer.VisitorWaitingTask;
import cn.jalsavel.main.message.MessageCtrl;
import cn.jalsavel.resource.Messages;
import cn.jalsavel.resource.SWTResourceManager;
import cn.jalsavel.service.local.LocalMemoryService;
import cn.jalsavel.socket.client.MainClient;
import cn.jalsavel.utils.NumberUtils;
import cn.jalsavel.web.form.individual.PcCustomerInfo;
import cn.jalsavel.web.form.onlinecs.TdVisitorInfoForm;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.jboss.netty.util.internal.ConcurrentHashMap;

/**
 * 旧版对话列表。
 */
public class KSVisitorListOld extends Tree implements ResourceInterface {
	
	/**
	 * Colleague rows keyed by customer id; loadColleagueItems rebuilds it, and
	 * refreshColleagueItemById swaps in a new row when a colleague's status moves them to another
	 * position.
	 */
	private Map<Integer, TreeItem> colleagueItemMap = new HashMap<Integer, TreeItem>();					// 同事分组项集合
	/**
	 * Visitor rows keyed by recId. addVisitor and addColleagueGroup write to it, and
	 * clearVisitorItems empties it. Selection, message counts, renaming and flicker all find rows
	 * here, so a row created without an entry cannot be reached by recId.
	 */
	private Map<Long, TreeItem> visitorItemMap = new HashMap<Long, TreeItem>();								// 访客对话列表项集合
	
	/**
	 * Visitor type codes 1 (my visitor) and 2 (monitored colleague's visitor), set in the
	 * constructor and matched by getVisitorColorValue and applyStatusColors when choosing a row
	 * color.
	 */
	protected Integer myVisitorType;
	protected String myVisitorColor;
	protected String monitorVisitorColor;
	protected Integer monitorVisitorType;
	
	/**
	 * Stripe colors filled by loadStripeColors; they stay null until refreshStripedRows has run
	 * once.
	 */
	protected Color evenRowBackground;			// 偶数行
	protected Color oddRowBackground;			// 奇数行
	
	/**
	 * Static, so every instance reassigns it in its constructor. Waiting, flicker, tip, filter and
	 * timeout tasks are all queued on this single timer thread.
	 */
	protected static Timer timer;						// 定时任务
	
	private TimerTask refreshTask;
	private TimerTask inviteTimeoutTask;							// 邀请超时任务
	/**
	 * Remaining seconds per inviting recId, counted down once per second by the invite timeout
	 * task on a job thread while the UI thread adds entries, hence a concurrent map.
	 */
	Map<Long, Integer> invitingTimeouts = new ConcurrentHashMap<Long, Integer>();		// 邀请中，超时时间
	private TimerTask turnTimeoutTask;								// 转接超时任务
	Map<Long, Integer> turnningTimeouts = new ConcurrentHashMap<Long, Integer>();	// 转接中，超时时间
	private TimerTask filterTask;										// 筛选访客任务
	/**
	 * recIds removed with isSave true. The filter task will not re-add them, until addVisitor
	 * places the same recId as a public visitor again and drops it from this set.
	 */
	private Set<Long> removeRecIds = new HashSet<Long>();		// 刚移除的访客
	
	/**
	 * recId of the last visitor resolved by selectVisitorItem. addVisitor re-selects a row when
	 * its recId matches, and background flicker is suppressed for it.
	 */
	private Long selectedRecId;											// 当前选中的访客recId
	private TreeItem selectedItem;										// 当前选中的对话列表项
	private KSMessage pendingMessage;
	private TimerTask tipTask = null;	// 访客tip提示 任务
	private KSVistorOldTip tip = null;	// 访客提示
	private TreeItem hoverItem;			// 悬浮的item
	private TreeItem tipItem = null;		// 当前显示的访客
	
	private KSDialogList dialogList;
	private TreeItem myGroupItem;
	private TreeItem waitingItem;
	private TreeItem dialogingItem;
	private TreeItem turnningItem;
	private TreeItem invitingItem;
	private TreeItem readingItem;
	private TreeItem leaveItem;
	private List<TdVisitorInfoForm> visitorForms;
	private KSVisitorMenu contextMenu;
	
	/**
	 * Last row passed to the selection listener; the delayed refresh runnable restarts text
	 * flicker on it.
	 */
	private TreeItem clickedItem;
	private Runnable refreshRunnable;
	
	/**
	 * Injected after construction; initGroupItems and the listener setup do not use it, but nearly
	 * every later path does.
	 */
	DialogListCtrl dialogListCtrl;
	
	/**
	 * 构造函数。
	 * @param parent
	 * @param style
	 */
	public KSVisitorListOld(final Composite parent, final int style, KSDialogList dialogList) {
		// checkSubclass is overridden below so that this Tree subclass can be constructed.
		super(parent, style);
		this.dialogList = dialogList;
		// The color strings are loaded before any visitor is added, because addMyVisitor and
		// addMonitoredVisitor store them on rows.
		loadMyVisitorColor();
		myVisitorType = 1;
		loadMonitorVisitorColor();
		monitorVisitorType = 2;
		// The timer must be assigned before addAllListeners runs, because the hover tip schedules
		// on it.
		timer = KSUtil.getVisitorTime();	// 获取当前公用的计时器实例
		
		// 初始化创建分组项
		initGroupItems();
		
		// 添加各种事件监听
		addAllListeners();
		
	}
	
	// 初始化创建分组项
	public void initGroupItems() {
		// When the AF_OC_JBZDFP service is configured, the waiting group is labelled as a line-up
		// instead.
		boolean waitLineUp = LocalSourceCtrl.getInstance().getLocalMemoryService().isConfigSet(IncrementServices.AF_OC_JBZDFP.name());
		String waitingTxt = Messages.dl_visitor_waiting;
		if(waitLineUp) {
			waitingTxt = Messages.dl_visitor_lineup;
		}
		// 主分组
		waitingItem = createGroupItem(this, waitingTxt, 111, R.DL_OLD_WAITING);
		// The top-level order is waiting (0), my group (1), colleagues inserted from index 2, then
		// reading and leave appended last. getChildIndex and loadColleagueItems depend on this
		// layout.
		myGroupItem = createGroupItem(this, Messages.dl_visitor_myitem, 110, R.status_dlOnline);
		// createChildItem inserts at index 0, so creating inviting, then transferring, then
		// dialoging leaves them ordered dialoging (0), transferring (1), inviting (2).
		invitingItem = createChildItem(myGroupItem, Messages.dl_visitor_inviting, 114, R.DL_OLD_INVITING);
		turnningItem = createChildItem(myGroupItem, Messages.dl_visitor_turnning, 113, R.DL_OLD_TURNNING);
		dialogingItem = createChildItem(myGroupItem, Messages.dl_visitor_dialoging, 112, R.DL_OLD_DIALOGING);
		// 同事集合
		loadColleagueItems(this);
		// Reading and leave are created after the colleagues, so they are appended below every
		// colleague row.
		readingItem = createGroupItem(this, Messages.dl_visitor_reading, 120, R.DL_OLD_READING);
		leaveItem = createGroupItem(this, Messages.dl_visitor_leave, 130, R.DL_OLD_LEAVE);
	}
	
	/**
	 * SWT throws from checkSubclass for subclasses outside its package; this empty override allows
	 * extending Tree.
	 */
	protected void checkSubclass () {
	}
	
	/**
	 * 获取要执行的刷新任务。
	 * @return
	 */
	private Runnable getRefreshRunnable() {
		// Cached, so the same Runnable instance is passed to timerExec and a later timerExec(-1,
		// ...) can cancel it.
		if(refreshRunnable == null) {
			refreshRunnable = new Runnable() {
				public void run() {
					if(clickedItem != null) {
						startTextFlicker(clickedItem);
					}
				}
			};
		}
		return refreshRunnable;
	}
	
	/**
	 * 添加各种事件监听。
	 */
	private void addAllListeners() {
		// 渐变渲染颜色
		final Color gradientFrom = Display.getCurrent().getSystemColor(SWT.COLOR_LIST_SELECTION);
		final Color gradientTo = Display.getCurrent().getSystemColor(SWT.COLOR_LIST_SELECTION);
		// 设置item选中背景色
		addListener(SWT.EraseItem, new Listener() {
			public void handleEvent(Event event) {
				// Clearing BACKGROUND stops SWT from painting the default background over colors
				// set with setBackground. Unselected rows return right after this.
				event.detail &= ~SWT.BACKGROUND;
				
				if ((event.detail & SWT.SELECTED) == 0) {
					return;
				}
				// The selection color fills the full client width from x=0, so the highlight
				// covers the indentation as well as the cell.
				int clientWidth = getClientArea().width;
				
				GC gc = event.gc;
				Color oldForeground = Display.getCurrent().getSystemColor(SWT.COLOR_WHITE);
				Color oldBackground = gc.getBackground();
	
				gc.setForeground(gradientFrom);
				gc.setBackground(gradientTo);
				gc.fillGradientRectangle(0, event.y, clientWidth, event.height, false);
			
				gc.fillRectangle(0, event.y, clientWidth, event.height);
	
				gc.setForeground(oldForeground);
				gc.setBackground(oldBackground);
				// Clearing SELECTED keeps the native selection highlight from being drawn over the
				// fill.
				event.detail &= ~SWT.SELECTED;
			}
		});

		// 展开
		addListener(SWT.Expand, new Listener() {
			public void handleEvent(Event event) {
				TreeItem item = (TreeItem)event.item;
				if (item == null || item.isDisposed()) {
					return;
				}
				// Types 110 and 210 mark my group and colleague rows. Expanding one also expands
				// its three subgroups and re-evaluates their text flicker.
				Integer itemType = (Integer)item.getData("itemType");
				if(NumberUtils.isValueEqualTo(itemType, 110) || NumberUtils.isValueEqualTo(itemType, 210)) {
					for(TreeItem itemTmp : item.getItems()) {
						if(itemTmp == null || itemTmp.isDisposed()) {
							continue;
						}
						startTextFlicker(itemTmp);
						itemTmp.setExpanded(true);
					}
				}
				startTextFlicker(item);
			}
		});
		// 收起
		addListener(SWT.Collapse, new Listener() {
			public void handleEvent(Event event) {
				TreeItem item = (TreeItem)event.item;
				if (item == null || item.isDisposed()) {
					return;
				}
				// Collapsing mirrors the expand case: subgroups of a 110/210 row are collapsed
				// too, so reopening the row shows them folded.
				Integer itemType = (Integer)item.getData("itemType");
				if(NumberUtils.isValueEqualTo(itemType, 110) || NumberUtils.isValueEqualTo(itemType, 210)) {
					for (TreeItem itemTmp : item.getItems()) {
						if(itemTmp == null || itemTmp.isDisposed()) {
							continue;
						}
						startTextFlicker(itemTmp);
						itemTmp.setExpanded(false);
					}
				}
				startTextFlicker(item);
			}
		});
		// 键盘按键松开响应
		addKeyListener(new KeyListener() {
			public void keyReleased(KeyEvent e) {
				if(e.stateMask == (SWT.CTRL | SWT.SHIFT | SWT.ALT)) {
					e.doit = false;
				} else if(e.stateMask == (SWT.CTRL | SWT.SHIFT | SWT.ALT)) {
					e.doit = false;
				} else {
					// Any plain key release, including arrow keys, treats the first selected row
					// as the new selection and tells the visitor controller about it, just as a
					// mouse click does.
					TreeItem[] selection = KSVisitorListOld.this.getSelection();
					if(selection != null && selection.length > 0 ){
						TreeItem selectItem = selection[0];
						setSelectedItem(selectItem);
						Long recId = KSUtil.getLong(KSUtil.getString(selectItem.getData("recId")));
						String visitorId = KSUtil.getString(selectItem.getData("visitorId"));
						MainCtrl.getInstance().getVisitorCtrl().selectVisitor(visitorId, recId);
					}
				}
			}
			public void keyPressed(KeyEvent e) {
				if(e.stateMask == (SWT.CTRL | SWT.SHIFT | SWT.ALT)) {
					e.doit = false;
				} else if(e.stateMask == (SWT.CTRL | SWT.SHIFT | SWT.ALT)) {
					e.doit = false;
				}
			}
		});
		// 选中某个TreeItem
		addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent event) {
				TreeItem item = (TreeItem)event.item;
				if(item == null) {
					return;
				}
				// A selected 110/210 row forces its subgroups to match its own expansion state.
				boolean expanded = item.getExpanded();
				Integer itemType = (Integer)item.getData("itemType");
				if(NumberUtils.isValueEqualTo(itemType, 110) || NumberUtils.isValueEqualTo(itemType, 210)) {
					for(TreeItem itemTmp : item.getItems()) {
						if(itemTmp == null || itemTmp.isDisposed()) {
							continue;
						}
						startTextFlicker(itemTmp);
						itemTmp.setExpanded(expanded);
					}
				}
				TdVisitorInfoForm visitorForm = (TdVisitorInfoForm)item.getData("obj");
				
				// 将选中的访客底色置为null
				if(visitorForm != null) {
					// A row with a Color object in "color" keeps that background; otherwise it
					// drops to the default, and a dialoging visitor triggers a restripe so the
					// alternating rows stay consistent.
					Object color = item.getData("color");
					if(color instanceof Color) {
						item.setBackground((Color)color);
					} else {
						item.setBackground(null);
						if(NumberUtils.isValueEqualTo(visitorForm.getCurStatus(), 1)){
							refreshStripedRows();
						}
					}
				}
				clickedItem = item;
				// timerExec(-1) cancels the pending runnable before rescheduling, so rapid
				// selections run the flicker refresh only once, 200 ms after the last one.
				getDisplay().timerExec(-1, getRefreshRunnable());
				getDisplay().timerExec(200, getRefreshRunnable());
			}
		});
		// 鼠标单击响应
		addMouseListener(new MouseAdapter() {
			public void mouseDown(MouseEvent event) {
				TreeItem item = KSVisitorListOld.this.getItem(new Point(event.x, event.y));
				
				if(item == null || item.isDisposed()) {
					return;
				}
				// selectedItem is set before selectVisitorItem(null, ...) runs, so that method
				// uses the clicked row instead of searching for one.
				selectedItem = item;
				if(event.button == 1) {
					// A left click on a row that has children toggles it, so groups open on a
					// single click; a right click opens the context menu instead.
					if(item != null && item.getItemCount() > 0) {
						item.setExpanded(!item.getExpanded());
					}
				} else if(event.button == 3) {
					showContextMenu(item);
				}
				
				// 显示访客信息框
				MainCtrl.getInstance().getFrameCtrl().showPanel(CSashForm.class);
				// A null recId makes selectVisitorItem always hand the resolved row to the message
				// controller as the current visitor.
				selectVisitorItem(null, "访客单击");
				
				Long recId = KSUtil.getLong(KSUtil.getString(item.getData("recId")));
				String visitorId = KSUtil.getString(item.getData("visitorId"));
				MainCtrl.getInstance().getVisitorCtrl().selectVisitor(visitorId, recId);
			}
			public void mouseDoubleClick(MouseEvent event) {
				if(event.button != 1) {
					return;
				}
				final Point point = new Point(event.x, event.y);
				
				TreeItem item = KSVisitorListOld.this.getItem(point);
				if(item == null || item.isDisposed()) {
					return;
				}
				// Group rows carry no recId and are ignored. For visitors, the action depends on
				// curStatus and, for status 2, on the row's cs id.
				Long recId = (Long)item.getData("recId");
				Integer curStatus = (Integer)item.getData("curStatus");
				Integer curCsId = (Integer)item.getData("curCsId");
				if(recId == null) {	// 跳过分组item
					return;
				}
				// Status 5 opens a dialog or an invite depending on config and privileges, 4
				// accepts, and 2 with my cs id picks the visitor up.
				if(NumberUtils.isValueEqualTo(curStatus, 5)) {	// 浏览中
					// Only when a_dci_e is on: a_dci_v equal to 1 plus the direct-dialog privilege
					// starts a directed dialog; any other value falls back to an invite, which
					// still needs its own privilege.
					if(myDao.getBooleanConfigValue("a_dci_e")) {	// 双击访客，对话设置
						int valueConfig = myDao.getIntConfigValue("a_dci_v");
						PrintInfoUtil.print("系统设置 - 双击浏览中访客事件 value:" + valueConfig);
						// 定向  对话                                    权限：定向对话
						boolean directConversa = dialogListCtrl.privileges.hasPrivilege(Privileges.RE_DIRDIALOG.name());
						if(valueConfig == 1 && directConversa) {	// 定向对话
							SocketCtrl.getInstance().dirDialog(recId);
						} else {	// 邀请访客
							// 判断权限：邀请访客
							boolean invitePrivilege = dialogListCtrl.privileges.hasPrivilege(Privileges.RE_INVITEVISITOR.name());
							if(invitePrivilege) {
								SocketCtrl.getInstance().inviteVisitor(recId);
							}
						}
					}
				} else if(NumberUtils.isValueEqualTo(curStatus, 4)) {	// 等待中
					SocketCtrl.getInstance().acceptVisitor(recId);
				} else if(isMe(curCsId) && NumberUtils.isValueEqualTo(curStatus, 2)) {	// 转接中
					SocketCtrl.getInstance().pickupVisitor(recId);
				}
				
			}
		});
		// 渲染物件悬浮tip提示
		Listener tipListener = new Listener () {
		    public void handleEvent (Event event) {
		    	try {
			    	switch (event.type) {
			    	case SWT.MouseMove:
			    		// When a_mose_t is true, hover tips are disabled entirely and the hover
			    		// state is left untouched.
			    		if(myDao.getBooleanConfigValue("a_mose_t")) {
			    			return;
			    		}
			    		hoverItem = KSVisitorListOld.this.getItem(new Point (event.x, event.y));
			    		// Moving within the same row does nothing; entering a new row, or leaving
			    		// rows for null, hides the current tip and restarts the 500 ms delay.
			    		if(tipItem != hoverItem) {
			    			if(tip != null) {
			    				tip.hide();
			    			}
			    			tipItem = hoverItem;
			    			scheduleTip();
			    		}
			    		break;
			    	case SWT.MouseExit:
			    		// Cancelling and purging removes the pending tip, so leaving the tree
			    		// before 500 ms shows nothing.
			    		if(tipTask != null) {
			    			tipTask.cancel();
			    		}
			    		if(timer != null) {
			    			timer.purge();
			    		}
			    		if(tip != null) {
			    			tip.hide();
			    		}
			    		tipItem = null;
			    		break;
			    	}
		    	} catch(Exception e) {
		    		PrintInfoUtil.print("树的其它事件(提示访客信息)实现", new ClientException(9600,e));
		    	}
		    }
		    private void scheduleTip() {
		    	// Only one pending tip task exists at a time; each new hover cancels the previous
		    	// one.
		    	if(tipTask != null) {
	    			tipTask.cancel();
	    		}
		    	tipTask = new TimerTask() {
		    		public void run() {
		    			try {
		    				getDisplay().asyncExec(new Runnable() {
		    		    		public void run() {
		    		    			showTip();
		    		    		}
		    		    		private void showTip() {
		    		    			// hoverItem is read when the task fires, not when it was
		    		    			// scheduled, so the tip follows where the pointer is at that
		    		    			// moment. Group rows yield a null recId and show no tip.
		    		    			Long recId = getItemRecId(hoverItem);
		    		    			if(recId == null) {
		    		    				return;
		    		    			}
									if(!myDao.getBooleanConfigValue("a_si_e")) {
										return;
									}
									if(tip == null) {
										tip = new KSVistorOldTip(KSVisitorListOld.this.getShell());
									}
									// 显示提示信息
									tip.show(hoverItem, recId);
								}
		    				});
		    			} catch (Throwable u) {
		    				PrintInfoUtil.print(u);
		    			}
		    		}
	    		};
	    		// Runs once after 500 ms on the shared timer; the tip is created lazily and reused
	    		// on later hovers.
	    		timer.schedule(tipTask, 500);
		    }
		};
		addListener(SWT.MouseExit, tipListener);
		addListener(SWT.MouseMove, tipListener);
	}
	
	/**
	 * 显示右键菜单信息。
	 * @param item
	 */
	private void showContextMenu(TreeItem item) {
		// Visitor rows supply their status and ids to the menu; group rows have no curStatus and
		// are shown as status 0 with null ids.
		Integer curStatus = (Integer)item.getData("curStatus");
		Integer myId = (Integer)item.getData("myId");
		Integer curCsId = (Integer)item.getData("curCsId");
		TdVisitorInfoForm visitorForm = (TdVisitorInfoForm)item.getData("obj");
		if(contextMenu == null) {
			contextMenu = new KSVisitorMenu(this);
		}
		if(curStatus != null) {
			contextMenu.show(visitorForm, curStatus, myId, curCsId);
		} else {	// 分组项
			contextMenu.show(visitorForm, 0, null, null);
		}
	}
	
	/**
	 * 加载监控项。
	 * @param tree
	 */
	public void loadColleagueItems(Tree tree) {
		// A null list leaves any existing colleague rows in place and skips them; otherwise the
		// map is cleared and rebuilt.
		List<PcCustomerInfo> colleagueList = LocalSourceCtrl.getInstance().getLocalMemoryService().getRecentCustomers();
		if(colleagueList == null) {
			return;
		}
		try {
			// Index 2 places the first colleague just below the waiting and my-group rows. Entries
			// without a customer id are skipped and do not use an index.
			int groupIndex = 2;
			colleagueItemMap.clear();
			for(PcCustomerInfo pcCustomer : colleagueList) {
				Integer colleagueId = pcCustomer.getCustomerId();
				String colleagueName = pcCustomer.getNickName();
				if(colleagueId == null) {
					continue;
				}
				// 创建同事item
				TreeItem colleagueItem = createColleagueItem(tree, groupIndex, colleagueId, colleagueName);
				// colleagueId and status are stored on the row so that refreshColleagueItem and
				// getChildIndex can read them later.
				colleagueItem.setData("colleagueId", colleagueId);
				colleagueItem.setData("status", pcCustomer.getPCCustomerStatus());
				SWTUtil.setItemText(colleagueItem, 3);
				
				colleagueItemMap.put(colleagueId, colleagueItem);
				groupIndex++;
			}
		} catch (Throwable x) {
			PrintInfoUtil.print("初始化监控同事", x);
		}
	}
	
	private TreeItem createColleagueItem(Tree tree, int index, Integer colleagueId, String colleagueName) {
		// Inserted at an explicit index in the tree. Its subgroups end up ordered dialoging (0),
		// transferring (1), inviting (2), because each createChildItem inserts at 0.
		TreeItem item = new TreeItem(tree, 0, index);
		createChildItem(item, Messages.dl_visitor_inviting, 213, R.DL_OLD_INVITING);
		createChildItem(item, Messages.dl_visitor_turnning, 212, R.DL_OLD_TURNNING);
		createChildItem(item, Messages.dl_visitor_dialoging, 211, R.DL_OLD_DIALOGING);
		item.setData("text", colleagueName);
		item.setData("itemType", Integer.valueOf(110));
		item.setData("count", "0");
		item.setImage(swtResources.getImage(R.status_dlOnline));
		return item;
	}
	
	private TreeItem createChildItem(TreeItem parent, String text, int itemType, String imagePath) {
		// Inserting at 0 puts the newest child on top, for both subgroups and visitor rows.
		TreeItem item = new TreeItem(parent, 0, 0);
		item.setData("text", text);
		item.setData("itemType", itemType);
		item.setData("count", "0");
		item.setImage(swtResources.getImage(imagePath));
		SWTUtil.setItemText(item, 2);
		return item;
	}

	private TreeItem createGroupItem(Tree tree, String text, int itemType, String imagePath) {
		// Group rows are appended, so their order follows the call order in initGroupItems.
		TreeItem item = new TreeItem(tree, 0);
		item.setData("text", text);
		item.setData("itemType", itemType);
		item.setData("count", "0");
		item.setImage(swtResources.getImage(imagePath));
		SWTUtil.setItemText(item, 2);
		return item;
	}

	/**
	 * 设置访客列表。
	 * ①显示等待访客
	 * ②显示我的访客
	 * ③显示同事、我的访客
	 * 
	 * @param forms
	 */
	public void setVisitors(final List<TdVisitorInfoForm> forms) {
		// The list is kept even when null, and a null list then leaves the tree unchanged.
		this.visitorForms = forms;
		if(forms == null) {
			return;
		}
		// refreshDisplay posts its own runnable, so stripes and colors are applied before the
		// rebuild posted below runs.
		refreshDisplay();	// 刷新一次整体显示
		// 计算所有分组的数量
		Display.getDefault().asyncExec(new Runnable() {
			public void run() {
				try {
					// Clearing the flag lets startTextFlicker start a new flicker task on the
					// waiting group after the rebuild.
					waitingItem.setData("flickeringimg", null);
					// Every mapped visitor row is disposed and re-added from the forms. Forms that
					// fail addVisitor's checks simply disappear.
					clearVisitorItems();
					for(TdVisitorInfoForm visitorForm : forms) {
						addVisitor(visitorForm);
					}
					refreshMyGroupCount();	// 刷新“我的”访客
					// 更新同事项的统计数
					for(Integer colleagueId : colleagueItemMap.keySet()) {	// 维护分组同事项数量统计
						TreeItem colleagueItem = colleagueItemMap.get(colleagueId);
						refreshColleagueItem(colleagueItemMap.get(colleagueId));
						refreshItemCount(colleagueItem.getItem(0));
						refreshItemCount(colleagueItem.getItem(1));
						refreshItemCount(colleagueItem.getItem(2));
					}
					// 更新其它分组数量
					refreshItemCount(waitingItem);
					refreshItemCount(dialogingItem);
					refreshItemCount(turnningItem);
					refreshItemCount(invitingItem);
					refreshItemCount(readingItem);
					refreshItemCount(leaveItem);
					applyItemColors();
				} catch (Throwable x) {
					PrintInfoUtil.print("访客对话列表 - 初始化出错！", x);
				}
			}
		});
		
		// The filter task is re-evaluated on every full load, because filter settings can change
		// between loads.
		refreshFilterTask();
	}
	
	/**
	 * 新增对话列表项。
	 * @param visitorForm
	 * @return
	 */
	public TreeItem addVisitor(TdVisitorInfoForm visitorForm) {
		TreeItem treeItem = null;
		try {
			if(visitorForm == null) {
				return null;
			}
			
			Long recId = visitorForm.getRecId();
			Integer curStatus = visitorForm.getCurStatus();
			Integer curCsId = visitorForm.getCurCsId();
			String visitorId = visitorForm.getVisitorId();
			// Forms without recId or curStatus are dropped because every later step keys or
			// branches on them.
			if(recId == null || curStatus == null) {
				return null;
			}
			// Image priority comes from getAccessStatusImage: robot, then invited, then repeat
			// visit, then first visit.
			String accessStatus = this.getAccessStatusImage(visitorForm.getIsRobotReceive(), visitorForm.getOnceInvite(), visitorForm.getTotalVisitTime());
			String visitorColor = getVisitorColorValue(visitorId);
			// A null or 0 cs id marks a public visitor: it must pass canShowVisitor, reading
			// visitors (status 5) must also pass the filter, and the group must be visible.
			if(curCsId == null || curCsId == 0) {
				// 公有访客，需要符合过滤条件
				if(!dialogListCtrl.canShowVisitor(visitorForm)) {
					visitorForm = null;
				} else if(NumberUtils.isValueEqualTo(curStatus, 5)) {
					visitorForm = dialogListCtrl.matchesFilter("添加访客", visitorForm) ? visitorForm : null;
				}
				
				// 加入公共访客列表
				if(visitorForm != null && dialogListCtrl.isGroupVisible(curStatus, visitorForm.getGroupId())) {
					treeItem = addPublicVisitor(visitorForm, accessStatus);
					// A successful public placement lifts the removal block set by
					// removeVisitor(recId, true).
					removeRecIds.remove(visitorForm.getRecId());
				} else {
					treeItem = null;
				}
			} else {
				// The my-visitor branch is chosen when dialogListCtrl reports the visitor's cs id
				// as mine. Otherwise the visitor goes under that colleague's row.
				if(isMe(curCsId)) {	// 我的访客
					treeItem = addMyVisitor(visitorForm, accessStatus);
					if(treeItem == null || treeItem.isDisposed()) {
						return null;
					}
					// A dialoging visitor of mine with no stored type is recorded as type 1 and
					// gets my visitor color.
					if(KSUtil.isEmpty(visitorColor) && isMe(curCsId) && NumberUtils.isValueEqualTo(curStatus, 1)) {
						dialogListCtrl.setVisitorType(visitorId, myVisitorType);
						treeItem.setData("color", myVisitorColor);
					}
					// Any visitor placed in my branch becomes the active recId, whatever its
					// status.
					MainCtrl.getInstance().setActiveRecId(recId.longValue());
				} else {	// 监控同事访客
					treeItem = addMonitoredVisitor(visitorForm, accessStatus);
					if(treeItem == null || treeItem.isDisposed()) {
						return null;
					}
					// Same as my branch but records type 2 and the monitor color for a colleague's
					// dialoging visitor.
					if(KSUtil.isEmpty(visitorColor) && NumberUtils.isValueEqualTo(curStatus, 1)) {
						dialogListCtrl.setVisitorType(visitorForm.getVisitorId(), monitorVisitorType);
						treeItem.setData("color", monitorVisitorColor);
					}
				}
			}
			// These data keys are what the listeners, context menu, selection and
			// addColleagueGroup read back. A visitor color already on record overrides the color
			// set in the branches above.
			if(treeItem != null) {
				treeItem.setData("obj", visitorForm);
				if(!KSUtil.isEmpty(visitorColor)) treeItem.setData("color", visitorColor);
				treeItem.setData("myId", dialogListCtrl.getMyId());
				treeItem.setData("recId", visitorForm.getRecId());
				treeItem.setData("visitorId", visitorForm.getVisitorId());
				treeItem.setData("curCsId", visitorForm.getCurCsId());
				treeItem.setData("curStatus", visitorForm.getCurStatus());
				treeItem.setData("isRobotStatus", visitorForm.getIsRobotReceive());
				treeItem.setData("ifsearch", visitorForm.getIfKeyword());
				// Dialoging rows load their message count asynchronously; others render text
				// straight away.
				if(NumberUtils.isIntEqualToValue(1, curStatus)) {
					updateItemMessageCount(treeItem);
				} else {
					SWTUtil.setItemText(treeItem, 4);
				}
				// Refreshes the count on the parent subgroup so a new row shows at once.
				refreshItemCount(treeItem.getParentItem());
				
				if(visitorItemMap == null) {
					visitorItemMap = new HashMap<Long, TreeItem>();
				}
				// put replaces any earlier row for the same recId, so the map holds only the
				// latest placement.
				visitorItemMap.put(recId, treeItem);
				
				// 当前选择项就是刚刚刷新或添加的访客
				if(NumberUtils.isLongValueEqual(selectedRecId, recId)) {
					selectVisitorItem(recId, "新添加访客");
				}
			}
		} catch(Throwable x) {
			PrintInfoUtil.print("新添加访客出错!", x);
		}
		return treeItem;
	}
	
	/**
	 * 更新某访客。
	 * @param arrays
	 */
	public void onVisitorUpdated(final Long[] arrays) {
		Display.getDefault().asyncExec(new Runnable() {
			public void run() {
				try {
					// arrays[0] is the recId to re-place and arrays[1] an earlier recId whose row
					// is removed first. A null arrays[0] stops after that removal.
					Long recId = arrays[0];
					removeVisitor(arrays[1], false);		// 移除旧的放置位置
					
					if(recId == null) {
						return;
					}
					
					// 删除原有的列表记录
					removeVisitor(recId, false);
					
					// 重新加入列表记录
					TdVisitorInfoForm visitorForm = dialogListCtrl.getVisitorForm(recId);
					// The current form comes from dialogListCtrl, not from the caller. A visitor
					// that is no longer known stays removed.
					if(visitorForm == null) {
						return;
					}
					// addVisitor may return null when the visitor is filtered out or its group is
					// hidden; the row then stays removed.
					TreeItem addedItem = addVisitor(visitorForm);
					if(addedItem == null || addedItem.isDisposed()) {
						return;
					}
					Integer curStatus = visitorForm.getCurStatus();
					Integer curCsId = visitorForm.getCurCsId();
					// Only a dialoging visitor of mine makes dialogListCtrl sync the selection
					// between the old selected recId and this one.
					if(NumberUtils.isValueEqualTo(curStatus, 1) && isMe(curCsId)) {
						dialogListCtrl.syncSelection(selectedRecId, recId);
					}
					// Re-evaluates flicker on the waiting group, which may have gained or lost a
					// row.
					startTextFlicker(waitingItem);
					
					// Asks the owning dialog list to show KSVisitorList.
					if(dialogList != null) {
						dialogList.showList(KSVisitorList.class);
					}
				} catch (Throwable x) {
					PrintInfoUtil.print("访客对话列表 - 更新访客出错！", x);
				}
			}
		});
	}
	
	/**
	 * 添加公共的访客。
	 * @param visitorForm
	 * @param accessStatus
	 */
	public TreeItem addPublicVisitor(TdVisitorInfoForm visitorForm, String accessStatus) {
		TreeItem groupItem = null;
		try {
			Integer curStatus = visitorForm.getCurStatus();
			PrintInfoUtil.print("访客对话列表 - 添加对话列表[公共的]访客 curStatus:" + curStatus + "  removeRecIds:" + removeRecIds);
			// A null status yields no row, and addVisitor then returns null.
			if(curStatus == null) {
				return null;
			}
			String visitorName = KSUtil.getString(visitorForm.getVisitorName());
			// Statuses 4 (waiting), 5 (reading) and 6 (left) have public groups; any other value
			// returns null.
			switch(curStatus) {
				case 4:	// 等待接入
					// 创建分组子项
					groupItem = createChildItem(waitingItem, visitorName, 115, accessStatus);
					// Waiting rows flash their background, run a waiting clock and flash the
					// waiting group's text until they are seen.
					startItemFlicker(groupItem);	// 启动背景闪烁
					startWaitingTimer(groupItem);
					startTextFlicker(waitingItem);
					break;
				case 5:
					groupItem = createChildItem(readingItem, visitorName, 121, accessStatus);
					break;
				case 6:
					groupItem = createChildItem(leaveItem, visitorName, 131, accessStatus);
					break;
			}
		} catch (Throwable x) {
			PrintInfoUtil.print("新添加公共的访客出错！", x);
		}
		return groupItem;
	}

	/**
	 * 添加我的访客。
	 * @param visitorForm
	 * @param accessStatus
	 */
	public TreeItem addMyVisitor(TdVisitorInfoForm visitorForm, String accessStatus) {
		TreeItem groupItem = null;
		try {
			Long recId = visitorForm.getRecId();
			Integer curStatus = visitorForm.getCurStatus();
			String visitorName = KSUtil.getString(visitorForm.getVisitorName());
			PrintInfoUtil.print("访客对话列表 - 添加对话列表[我的]访客 curStatus:" + curStatus);
			if(curStatus == null) {
				return null;
			}
			switch(curStatus) {
				case 1:	// 对话中
					// The visitor type is stored before the row exists so that later color lookups
					// return my color.
					dialogListCtrl.setVisitorType(KSUtil.getString(visitorForm.getVisitorId()), myVisitorType);
					groupItem = createChildItem(dialogingItem, visitorName, 116, accessStatus);
					groupItem.setData("color", myVisitorColor);
					refreshMyGroupCount();
					myGroupItem.setExpanded(true);
					dialogingItem.setExpanded(true);
					startItemFlicker(groupItem);
					startWaitingTimer(groupItem);
					refreshMessageCountAsync(recId);
					updateStripedBackground(dialogingItem);
					frameUtil.addVisitorHistory(visitorForm);
					break;
				case 2:	// 转接中
					groupItem = createChildItem(turnningItem, visitorName, 117, accessStatus);
					myGroupItem.setExpanded(true);
					turnningItem.setExpanded(true);
					startWaitingTimer(groupItem);
					// Registers the recId with the transfer countdown, which hands the visitor
					// back when it runs out.
					startTurnTimeout(recId);
					break;
				case 3:	// 邀请中
					groupItem = createChildItem(invitingItem, visitorName, 118, accessStatus);
					startWaitingTimer(groupItem);
					// Registers the recId with the invite countdown.
					startInviteTimeout(recId);
					break;
			}
		} catch (Throwable x) {
			PrintInfoUtil.print("新添加我的访客出错!", x);
		}
		return groupItem;
	}
	
	/**
	 * 异步刷新访客消息数量。
	 * @param recId
	 */
	public void refreshMessageCountAsync(final Long recId) {
		Display.getDefault().asyncExec(new Runnable() {
			public void run() {
				// Posted to the UI thread, so by the time it runs the row may have been replaced;
				// the lookup uses the current map entry.
				if(recId == null) {
					return;
				}
				TreeItem item = visitorItemMap.get(recId);
				if(item == null) {
					return;
				}
				updateItemMessageCount(item);
			}
		});
	}
	
	/**
	 * 刷新我的对话消息数量。
	 * 
	 * @param item
	 */
	public void updateItemMessageCount(final TreeItem item) {
		if(item == null || item.isDisposed()) {
			return;
		}
		Long recId = (Long)item.getData("recId");
		// The count arrives later through the callback, so the row is checked again there for
		// disposal.
		dialogListCtrl.loadMessageCount(recId, new KsCommCommandImpl(KSVisitorListOld.this.getShell()){
			@Override
			public void onResult(Object data) {
				Integer[] arrays = (Integer[])data;
				if(item == null || item.isDisposed()) {
					return;
				}
				// The callback data is two integers shown as "(a/b)", e.g. [3, 5] becomes "(3/5)",
				// and the same text is mirrored to the dialog list's visitor list.
				item.setData("message", "("+arrays[0]+"/"+arrays[1]+")");
				SWTUtil.setItemText(item, 4);
				if(dialogList != null) dialogList.getVisitorList().setMessageCount(recId, (String)item.getData("message"));
			}
		});
	}
	
	/**
	 * 设置选中的item。
	 * 
	 * @param item
	 */
	public void setSelectedItem(TreeItem item) {
		// The field is set first so that selectVisitorItem uses this row instead of searching for
		// one.
		this.selectedItem = item;
		this.selectVisitorItem(null, "设置item选中");
		this.setSelection(selectedItem);
	}

	/**
	 * 启动TreeItem中列表项的等待计时器。
	 * @param item
	 */
	public void startWaitingTimer(final TreeItem item) {
		if(item == null || item.isDisposed() ) {
			return;
		}
		// purge drops cancelled tasks from the shared timer queue before new ones are added.
		timer.purge();
		Display.getDefault().asyncExec(new Runnable() {
			public void run() {
				try {
					if(item == null || item.isDisposed()) {
						return;
					}
					// 计时标识已启动
					if(item.getData("timing") == null) {
						// The "timing" flag makes this idempotent: a row gets at most one waiting
						// task, which starts after 500 ms and repeats every 1000 ms.
						item.setData("timing", "yes");
						TimerTask timerTask = new VisitorWaitingTask(item);
						timer.schedule(timerTask, 500, 1000);	// 每秒进行一次刷新
					}
				} catch (Throwable x) {
					PrintInfoUtil.print("访客等待时间", new ClientException(9600,x));
				}
			}
		});
	}

	/**
	 * 添加监控同事的访客。
	 * @param visitorForm
	 * @param accessStatus
	 */
	public TreeItem addMonitoredVisitor(TdVisitorInfoForm visitorForm, String accessStatus) {
		TreeItem groupItem = null;
		try {
			Integer curCsId = visitorForm.getCurCsId();
			Integer curStatus = visitorForm.getCurStatus();
			// showVisitor is called for a dialoging visitor even if the colleague row is missing
			// and no row is created.
			if(NumberUtils.isValueEqualTo(curStatus, 1)) {
				MainCtrl.getInstance().showVisitor(visitorForm.getRecId());
			}
			PrintInfoUtil.print("访客对话列表 - 添加对话列表[监控的]访客 curStatus:" + curStatus);
			if(curCsId == null || curStatus == null) {
				return null;
			}
			// A visitor of a colleague who is not in colleagueItemMap gets no row.
			TreeItem colleagueItem = colleagueItemMap.get(curCsId);
			if(colleagueItem == null || colleagueItem.isDisposed()) {
				return null;
			}
			String visitorName = KSUtil.getString(visitorForm.getVisitorName());
			switch(curStatus) {
				case 1:	// 对话中
					// Children 0, 1 and 2 are the dialoging, transferring and inviting subgroups,
					// in the order created by createColleagueItem.
					groupItem = createChildItem(colleagueItem.getItem(0), visitorName, 215, accessStatus);
					refreshColleagueItem(colleagueItem);
					updateStripedBackground(colleagueItem.getItem(0));
					break;
				case 2:	// 转接
					groupItem = createChildItem(colleagueItem.getItem(1), visitorName, 216, accessStatus);
					break;
				case 3:	// 邀请
					groupItem = createChildItem(colleagueItem.getItem(2), visitorName, 217, accessStatus);
					break;
			}
		} catch (Throwable x) {
			PrintInfoUtil.print("新添加监控同事的访客出错!", x);
		}
		return groupItem;
	}
	
	/**
	 * 刷新我的分组的统计数及状态图标。
	 */
	public void refreshMyGroupCount() {
		// Only the dialoging subgroup decides whether my header shows a visitor count;
		// transferring and inviting visitors do not count.
		Integer myStatus = dialogListCtrl.getCurrentStatus();
		// 判断我的分组是否有访客
		int count = countChildren(dialogingItem);
		// itemchange and itemvisitors are the inputs getGroupCountText reads, so they must be set
		// before it is called.
		if(count > 0) {
			myGroupItem.setData("itemchange", Boolean.valueOf(true));
		} else {
			myGroupItem.setData("itemchange", Boolean.valueOf(false));
		}
		myGroupItem.setData("itemvisitors", count);
		myGroupItem.setData("status", myStatus);
		String countText = getGroupCountText(myGroupItem, myStatus);
		myGroupItem.setData("count", countText);
		SWTUtil.setItemText(myGroupItem, 3);
	}
	
	/**
	 * 获取分组item显示的文本统计数
	 * @param item
	 * @param status
	 * @return
	 */
	private String getGroupCountText(TreeItem item, Integer status) {
		if(item == null) {
			return "";
		}
		// With itemchange true and a positive count, the text is the count plus base_pieces plus
		// the status-6 text, e.g. 3 visitors gives "3" + pieces + that text. Otherwise it is the
		// text for the given status.
		Boolean isChange = (Boolean)item.getData("itemchange");
		String countTxt = "";
		Integer itemCount = (Integer)item.getData("itemvisitors");
		if(KSUtil.isTrue(isChange)) {
			if(itemCount != null && itemCount > 0) {
				countTxt = itemCount + Messages.base_pieces;
				String statusText = frameUtil.getStatusTypeText(Integer.valueOf(6));
				countTxt += statusText;
			} else {	// 无访客
				countTxt = frameUtil.getStatusTypeText(status);
			}
		} else {
			countTxt = frameUtil.getStatusTypeText(status);
		}
		// As a side effect, the header icon is switched to the status image.
		item.setImage(getStatusImage(status));
		return countTxt;
	}
	
	private boolean isMe(Integer csId) {
		// Every "is this my cs id" decision in this class goes through dialogListCtrl.
		return dialogListCtrl.isMe(csId);
	}
	
	/**
	 * 刷新某个分组的数量。
	 * @param group
	 */
	public void refreshItemCount(TreeItem group) {
		if(group == null || group.isDisposed()) {
			return;
		}
		// The count is the number of direct children, stored as a string under "count".
		int count = countChildren(group);
		group.setData("count", KSUtil.getString(Integer.valueOf(count)));
		SWTUtil.setItemText(group, 2);
	}
	
	/**
	 * 刷新同事分组
	 * @param item
	 */
	public void refreshColleagueItem(TreeItem item) {
		if(item == null || item.isDisposed()) {
			return;
		}
		// Index 0 is the dialoging subgroup, and only its size decides itemchange and
		// itemvisitors.
		TreeItem dialogingItem = item.getItem(0);
		Integer colleagueId = (Integer)item.getData("colleagueId");
		int count = countChildren(dialogingItem);
		Integer status = dialogListCtrl.getColleagueStatus(colleagueId);
		if(count > 0) {
			item.setData("itemchange", Boolean.valueOf(true));
		} else {
			item.setData("itemchange", Boolean.valueOf(false));
		}
		item.setData("itemvisitors", count);
		item.setData("status", status);
		String countText = getGroupCountText(item, status);
		item.setData("count", countText);
		SWTUtil.setItemText(item, 3);
	}
	
	/**
	 * 获取接入访客状态图标。
	 * @param isRobotStatus
	 * @param onceInvite
	 * @param visitCount
	 * @return
	 */
	private String getAccessStatusImage(Boolean isRobotStatus, Boolean onceInvite, Integer visitCount) {
		// Example: robot false, invited false, visit count 3 selects the repeat image; a count of
		// 0 or 1 selects first visit.
		boolean isRobot = KSUtil.isTrue(isRobotStatus);
		boolean hasInvite = KSUtil.isTrue(onceInvite);
		int count = KSUtil.getInt(visitCount);
		String imgName = "";
		if(isRobot) {
			imgName = R.DL_OLD_ACCESSROBOT;	// 机器人
		} else if(hasInvite) {
			imgName = R.DL_OLD_ACCESSINVICE;
		} else if(count  > 1) {
			imgName = R.DL_OLD_ACCESSREPEAT;
		} else {
			imgName = R.DL_OLD_ACCESSFIRST;
		}
		return imgName;
	}
	
	/**
	 * 更新背景色。
	 * @param item
	 */
	public void updateStripedBackground(final TreeItem item) {
		if(item == null || item.isDisposed()) {
			return;
		}
		// Only children whose background differs from the default are striped, counting from 1.
		// For rows A (custom), B (default), C (custom), A gets the odd color and C the even one.
		int rowIdx = 1;
		TreeItem[] subitems = item.getItems();
		for (TreeItem subitem : subitems) {
			Color color = subitem.getBackground();
			if(subitem != null && !subitem.isDisposed() && !color.equals(getDefaultItemBackground())) {
				if(rowIdx % 2 == 0) {
					subitem.setBackground(evenRowBackground);
				} else {
					subitem.setBackground(oddRowBackground);
				}
				rowIdx++;
			}
		}
	}
	
	/**
	 * 获取访客类型对应的颜色值。
	 *
	 * @param visitorId
	 * @return
	 */
	public String getVisitorColorValue(String visitorId) {
		// Type 1 maps to my color, 2 to the monitor color; any other type, or none, returns null
		// so the caller leaves the color unset.
		Integer visitorType = dialogListCtrl.getVisitorType(visitorId);
		if(NumberUtils.isValueEqualTo(visitorType, 1)) {
			return myVisitorColor;
		} else if(NumberUtils.isValueEqualTo(visitorType, 2)) {
			return monitorVisitorColor;
		}
		return null;
	}
	
	private int countChildren(TreeItem item) {
		if(item == null || item.isDisposed()) {
			return 0;
		}
		TreeItem[] childrenArray = item.getItems();
		return childrenArray.length;
	}
	
	/**
	 * 删除所有列表项。
	 */
	private void clearVisitorItems() {
		if(visitorItemMap == null) {
			return;
		}
		// Disposing a visitor row here does not touch group counts; the caller recounts after
		// re-adding.
		for(Long recId : visitorItemMap.keySet()) {
			TreeItem item = visitorItemMap.get(recId);
			if(item != null && !item.isDisposed()) {
				item.dispose();
			}
		}
		visitorItemMap.clear();
	}

	public void startItemFlicker(TreeItem item) {
		// Waiting and new-dialog rows flash without marking their parents as flickering.
		startBackgroundFlicker(item, false);
	}
	
	/**
	 * 启动项闪烁背景。
	 * @param item
	 */
	public void startBackgroundFlicker(final TreeItem item, final boolean flickerParents) {
		timer.purge();
		Display.getDefault().asyncExec(new Runnable() {
			public void run() {
				try {
					if(item == null || item.isDisposed()) {
						return;
					}
					Long itemRecId = getItemRecId(item);
					// The currently selected visitor is never flashed, because selecting it is
					// what clears the flags.
					if(NumberUtils.isLongValueEqual(selectedRecId, itemRecId)) {
						return;
					}
					PrintInfoUtil.print("闪动访客树项背景色 item:"+ item + "  flickerParents:" + flickerParents);
					// flickerParents also marks the item for text flicker, so hasFlickeringChild counts it for
					// its parent groups.
					if(flickerParents) {
						item.setData("flickeringimg", "yes");
					}
					
					// The "flickeringcolor" flag guards against starting a second 400 ms
					// background task on the same row; selectVisitorItem clears it.
					if(item.getData("flickeringcolor") == null) {
						item.setData("flickeringcolor", "yes");
						FlickingDialogItemBgColorTask timerTask = new FlickingDialogItemBgColorTask(item);
						timer.schedule(timerTask, 10, 400);
					}
				} catch (Throwable x) {
					PrintInfoUtil.print("闪动某树项背景色", new ClientException(9600,x));
				}
			}
		});
	}
	
	/**
	 * 启动项闪动文字。
	 * @param item
	 */
	public void startTextFlicker(final TreeItem item) {
		timer.purge();
		Display.getDefault().asyncExec(new Runnable() {
			public void run() {
				try {
					if(item == null || item.isDisposed()) {
						return;
					}
					// 分组已展开不需要闪烁
					if(item.getExpanded()) {
						// An expanded group shows its rows directly, so its flag is cleared and no
						// task starts.
						item.setData("flickeringimg", null);
						return;
					}
					// 已开启闪烁任务，不需要重新开启
					if(hasFlickeringChild(item) && item.getData("flickeringimg") == null) {
						// A collapsed group starts one 400 ms text task when some child needs
						// attention, and only if no task is already flagged.
						item.setData("flickeringimg", "yes");
						FlickingGroupItemTextColorTask timerTask = new FlickingGroupItemTextColorTask(item);
						timer.schedule(timerTask, 10, 400);
					}
				} catch (Throwable x) {
					PrintInfoUtil.print("闪动分组列表树项text前景色", new ClientException(9600,x));
				}
			}
		});
	}

	/**
	 * 选择对话列表项。
	 * @param recId
	 */
	public void selectVisitorItem(Long recId, String from ) {
		// Resolves which row is selected, tells the message controller about it and clears that
		// row's flicker. When the caller passes a recId that differs from the resolved one,
		// setCurrentVisitor is skipped.
		final MessageCtrl mCtrl = MainCtrl.getInstance().getMessageCtrl();
		// If selectedItem is gone, the row for selectedRecId is tried, then the tree's own
		// selection; if none is found, the message controller shows its fallback tip and nothing
		// else changes.
		if(selectedItem == null || selectedItem.isDisposed()) {
			TreeItem item = null;
			// 重新刷新对话列表时，也未选择过访客
			if(selectedRecId == null) {
				item = getSelectedTreeItem();
			} else {
				// A row inside a collapsed group other than waiting (111), dialoging (112) or
				// transferring (113) is not used; the tree selection is taken instead.
				item = visitorItemMap.get(selectedRecId);
				// 当前选中的item不属于被折叠的访客分组项
				if(item != null && !item.isDisposed())  {
					TreeItem parentItem = item.getParentItem();
					Integer itemType = (Integer)parentItem.getData("itemType");
					if(!NumberUtils.isValueEqualTo(itemType, 111) && !NumberUtils.isValueEqualTo(itemType, 112)
							 && !NumberUtils.isValueEqualTo(itemType, 113) && !parentItem.getExpanded() ) {
						item = getSelectedTreeItem();
					}
				} else {
					item = getSelectedTreeItem();
				}
			}
			if(item == null || item.isDisposed()) {
				mCtrl.showTip(Composite.class, "旧版鼠标跟随");
				return;
			}
			selectedItem = item;
			setSelection(selectedItem);
		}
		// The previous recId is kept so the message controller can clear that visitor after the
		// switch.
		Long oldRecId = selectedRecId;
		selectedRecId = (Long)selectedItem.getData("recId");
		Integer curStatus = (Integer)selectedItem.getData("curStatus");
		if(selectedRecId == null || recId == null || NumberUtils.isLongValueEqual(recId, selectedRecId)) {
			mCtrl.setCurrentVisitor(selectedRecId, 1);
		}
		mCtrl.setVisitorStatus(curStatus);
		// The old visitor is cleared after the new status is set.
		mCtrl.clearVisitor(oldRecId);
		if(selectedRecId != null) {
			// Selecting a row clears both flicker flags; the flicker tasks are expected to stop
			// once their flags are null.
			selectedItem.setData("flickeringimg", null);
			selectedItem.setData("flickeringcolor", null);
			Object color = selectedItem.getData("color");
			if(color instanceof Color) {
				Color selectedColor = (Color)color;
				selectedItem.setBackground(selectedColor);
			} else {
				selectedItem.setBackground(null);
				if(NumberUtils.isValueEqualTo(curStatus, 1)) {
					refreshStripedRows();
				}
			}
		}
		Integer itemType = (Integer)selectedItem.getData("itemType");
		// An expanded 110/210 header also expands its subgroups and re-evaluates their flicker.
		if((NumberUtils.isValueEqualTo(itemType, 110) || NumberUtils.isValueEqualTo(itemType, 210)) && selectedItem.getExpanded()) {
			for(TreeItem itemTmp : selectedItem.getItems()) {
				if(itemTmp == null || itemTmp.isDisposed()) {
					continue;
				}
				startTextFlicker(itemTmp);
				itemTmp.setExpanded(true);
			}
		}
		// The selected row's parent flicker is not touched here; startTextFlicker only re-checks
		// the row itself.
		startTextFlicker(selectedItem);
	}

	/**
	 * 选择相邻项。
	 */
	public void selectAdjacentItem(int keyCode) {
		// Arrow navigation needs a live selected row; it moves within dialogingItem only.
		if(selectedItem == null || selectedItem.isDisposed()) {
			return;
		}
		Integer curStatus = (Integer)selectedItem.getData("curStatus");
		Integer curCsId = (Integer)selectedItem.getData("curCsId");
		// Arrow navigation works only for a dialoging visitor whose cs id is mine, and
		// only inside dialogingItem.
		if(!NumberUtils.isValueEqualTo(curStatus, 1) || !isMe(curCsId)) {	// 只有我的客服才能进行上下快捷破
			return;
		}
		TreeItem toItem = null;
		int index = 0;
		// Any keyCode other than up or down leaves index at 0 and selects the first dialoging row.
		if(keyCode == SWT.ARROW_UP) {
			index = dialogingItem.indexOf(selectedItem) - 1;
			PrintInfoUtil.print("---------上一个-------------index:"+index);
		} else if(keyCode == SWT.ARROW_DOWN) {
			index = dialogingItem.indexOf(selectedItem) + 1;
			PrintInfoUtil.print("---------下一个-------------index:"+index);
		}
		// Example: at index 0, up gives -1 and returns; at the last of 4 rows, down gives 4 and
		// returns.
		if(index == -1 || index >=  dialogingItem.getItemCount()) {
			return;
		}
		toItem = dialogingItem.getItem(index);
		setSelectedItem(toItem);
	}
	
	/**
	 * 检查项下是否有子项需要闪动。
	 * @param item
	 * @return
	 */
	public boolean hasFlickeringChild(TreeItem item){
		// A child needs flicker when it carries "flickeringimg" or its background is null or equal
		// to the default. Otherwise its own children are searched, and the first match returns
		// true.
		boolean needFlicker = false;
		TreeItem[] children = item.getItems();
		if(children != null && children.length > 0) {
			for(TreeItem child : children) {
				if(!child.isDisposed()) {
					// Background colors are compared with Color.equals against a color rebuilt
					// from config on each call, so a configured value change alters the result.
					needFlicker = child.getData("flickeringimg") != null;
					Color bgColor = child.getBackground();
					if(!needFlicker && (bgColor == null || bgColor.equals(getDefaultItemBackground())))  {
						needFlicker = true;
					}
				}
				if(!needFlicker) {
					// The search goes depth-first, so a flagged visitor two levels down
					// (colleague, subgroup, visitor) makes the colleague row flicker.
					needFlicker = hasFlickeringChild(child);
					if(!needFlicker) {
						continue;
					}
				}
				return needFlicker;
			}
		}
		return needFlicker;
	}

	/**
	 * 判断是否有分组项需要闪动。
	 * @return
	 */
	public boolean hasFlickeringGroupItems(){
		// True as soon as any top-level group has a child needing flicker; an empty tree gives
		// false.
		boolean needFlicker = false;
		TreeItem[] groupImtes = this.getItems();
		if(groupImtes != null && groupImtes.length > 0) {
			for(TreeItem groupItem : groupImtes) {
				needFlicker = hasFlickeringChild(groupItem);
				if(needFlicker) {
					break;
				}
			}
		}
		return needFlicker;
	}
	
	/**
	 * 判断是否有访客列表项在闪烁。
	 */
	public boolean hasFlickeringVisitors() {
		// Checks only the "flickeringimg" flag on mapped visitor rows, so background-only flicker
		// is not counted.
		boolean needFlicker = false;
		for(Iterator<Entry<Long, TreeItem>> it = visitorItemMap.entrySet().iterator(); it.hasNext();) {
			Map.Entry<Long, TreeItem> entry = it.next();
			TreeItem item = entry.getValue();
			if(!item.isDisposed()) {
				needFlicker = item.getData("flickeringimg") != null;
				if(needFlicker) {
					break;
				}
			}
		}
		return needFlicker;
	}
	
	/**
	 * 刷新条纹渲染背景色。
	 */
	public void refreshStripedRows() {
		// Colors are reloaded first so that config changes take effect; then my dialoging rows and
		// each colleague's dialoging subgroup are restriped.
		this.loadStripeColors();
		updateStripedBackground(dialogingItem);
		for(Integer colleagueId : colleagueItemMap.keySet()) {
			TreeItem item = colleagueItemMap.get(colleagueId);
			// Index 0 of a colleague row is its dialoging subgroup.
			if(item != null && !item.isDisposed() && item.getItemCount() > 0 ) {
				TreeItem itemTmp = item.getItem(0);
				updateStripedBackground(itemTmp);
			}
		}
	}

	/**
	 * 应用item项的背景、前景色等。
	 */
	public void applyItemColors() {
		// When a_dcc_e is on, each configured color string goes through value16ToRgb; an empty
		// string leaves that color null, which resets those rows to the default background.
		Color waiting_dialog_item_color = null;
		Color dialoging_item_color = null;
		if(myDao.getBooleanConfigValue("a_dcc_e")) {
			String bItemColor = KSUtil.getString(myDao.getStringConfigValue("a_dcc_b"));
			if(!KSUtil.isEmpty(bItemColor)) {
				waiting_dialog_item_color = swtResources.getColor(SWTResourceManager.value16ToRgb(bItemColor));
			}
			String sbItemColor = KSUtil.getString(myDao.getStringConfigValue("a_dcc_sb"));
			if(!KSUtil.isEmpty(sbItemColor)) {
				dialoging_item_color = swtResources.getColor(SWTResourceManager.value16ToRgb(sbItemColor));
			}
		} else {
			// Without custom colors, both group levels use the skin colors.
			waiting_dialog_item_color = swtResources.getSkinColor(SKINR.dvlisColor_adccb);
			dialoging_item_color = swtResources.getSkinColor(SKINR.dvlisColor_adcsub);
		}
		
		// Level-1
		waitingItem.setBackground(waiting_dialog_item_color);
		
		// Level-2
		myGroupItem.setBackground(waiting_dialog_item_color);
		dialogingItem.setBackground(dialoging_item_color);
		turnningItem.setBackground(dialoging_item_color);
		invitingItem.setBackground(dialoging_item_color);
		
		// Level-1
		readingItem.setBackground(waiting_dialog_item_color);
		leaveItem.setBackground(waiting_dialog_item_color);
		
		// Level-2
		for(Iterator<Entry<Integer, TreeItem>> it = colleagueItemMap.entrySet().iterator(); it.hasNext();) {
			Map.Entry<Integer, TreeItem> entry = it.next();
			TreeItem colleagueItem = entry.getValue();
			if(colleagueItem != null && !colleagueItem.isDisposed()) {
				colleagueItem.setBackground(waiting_dialog_item_color);
				TreeItem[] items = colleagueItem.getItems();
				if (items == null || items.length <= 0 ) {
					continue;
				}
				// Level-3
				for(TreeItem item : items) {
					item.setBackground(dialoging_item_color);
				}
			}
		}
	}
	
	/**
	 * 获取当前选择项。
	 * 
	 * @return
	 */
	private TreeItem getSelectedTreeItem() {
		// Only the first selected row is used.
		TreeItem[] selectedItems = this.getSelection();
		if(selectedItems == null || selectedItems.length == 0) {
			return null;
		}
		return selectedItems[0];
	}
	
	/**
	 * Group rows return null, which callers use to tell groups from visitors.
	 */
	private Long getItemRecId(TreeItem item) {
		if(item == null || item.isDisposed()) {
			return null;
		}
		return (Long)item.getData("recId");
	}
	
	/**
	 * 添加转接中的访客进行轮询。
	 * @param recId
	 */
	public void startTurnTimeout(Long recId) {
		// The countdown is armed only when a_sw_e is on and a_sw_v is positive; otherwise the
		// visitor stays in the transferring group with no timeout.
		timer.purge();
		if(recId == null) {
			return;
		}
		boolean isOpen = myDao.getBooleanConfigValue("a_sw_e");
		int second = myDao.getIntConfigValue("a_sw_v");
		PrintInfoUtil.print("系统设置 - 添加转接中的访客超时任务 isOpen:"+isOpen + "  second:"+second);
		if(!isOpen || second <= 0) {
			return;
		}
		// Re-adding the same recId restarts its countdown from the configured value.
		turnningTimeouts.put(recId, second);
		// One repeating task serves all transferring visitors; it is created on first use and
		// kept, firing every second from now.
		if(turnTimeoutTask == null) {
			turnTimeoutTask = new TimerTask() {
				public void run() {
					try {
						// Each tick hands the work to an Eclipse Job, so the check runs off the
						// timer thread.
						new Job("addMyTurnningVisitorToWaitingTask") {
							protected IStatus run(IProgressMonitor monitor) {
								try {
									checkTurnTimeouts();
								} catch (Exception e) {
									PrintInfoUtil.print(e);
								}
								return Status.OK_STATUS;
							}
						}.schedule();
					} catch (Throwable x ) {
						PrintInfoUtil.print(x);
					}
				}
				
				/**
				 * 判断转接中的访客，是否超过转接超时时间，超过则自动变更为等待中。
				 */
				private void checkTurnTimeouts() {
					// Each timer tick schedules one job, which decrements every entry once.
					// Hand-off happens when an entry reaches -1. Example: a configured value of 30
					// triggers after 31 decrements, about 31 s.
					for(Iterator<Entry<Long, Integer>> it = turnningTimeouts.entrySet().iterator(); it.hasNext();) {
						Map.Entry<Long, Integer> entry = it.next();
						Long recId = entry.getKey();
						Integer seconds = entry.getValue();
						seconds--;
						turnningTimeouts.put(recId, seconds);
						TdVisitorInfoForm tempVisitor = dialogListCtrl.getVisitorForm(recId);
						PrintInfoUtil.printTask("转接超时访客信息  recId:" + recId + "  curStatus:" + (tempVisitor == null ? null : tempVisitor.getCurStatus()) + "  seconds:"+seconds);
						// Visitors that are gone or lack status or cs id are dropped from the
						// countdown. Entries whose status is not 2 or whose cs id is not mine stay
						// and keep counting down.
						if(tempVisitor == null || tempVisitor.getCurStatus() == null || tempVisitor.getCurCsId() == null ) {
							turnningTimeouts.remove(recId);
							continue;
						}
						// 转接中的访客
						if(tempVisitor.getCurStatus().intValue() == 2 && isMe(tempVisitor.getCurCsId())) {
							try {
								if(seconds <= -1 ) {
									SocketCtrl.getInstance().giveUpTurn(recId);
									turnningTimeouts.remove(recId);
								}
							} catch (Exception x) {
								PrintInfoUtil.print("自动将【转接中】的访客更改为【等待中】", x);
							}
						}
					}
				}
			};
			timer.schedule(turnTimeoutTask, new Date(), 1000);
		}
	}
	
	/**
	 * 添加邀请中的访客进行轮询。
	 * @param recId
	 */
	public void startInviteTimeout(Long recId) {
		// Same arming rules as the transfer countdown, using a_iot_e and a_iot_v.
		timer.purge();
		if(recId == null) {
			return;
		}
		boolean isOpen = myDao.getBooleanConfigValue("a_iot_e");
		int second = myDao.getIntConfigValue("a_iot_v");
		PrintInfoUtil.print("系统设置 - 添加邀请中的访客超时任务 isOpen:"+isOpen + "  second:"+second);
		if(!isOpen || second <= 0) {
			return;
		}
		invitingTimeouts.put(recId, second);
		// Shared by all inviting visitors and created once; resetInviteTime can restore a running
		// entry's seconds.
		if(inviteTimeoutTask == null) {
			inviteTimeoutTask = new TimerTask() {
				public void run() {
					try {
						new Job("addMyInvitingVisitorToLeaveTask") {
							protected IStatus run(IProgressMonitor monitor) {
								try {
									checkInviteTimeouts();
								} catch (Exception e) {
									PrintInfoUtil.print(e);
								}
								return Status.OK_STATUS;
							}
						}.schedule();
					} catch (Throwable x ) {
						PrintInfoUtil.print(x);
					}
				}
				private void checkInviteTimeouts() {
					try {
						// Example: a_iot_v of 20 reaches -1 after 21 ticks, about 21 s. The invite
						// is then dropped only if connect state is 2; otherwise the entry stays
						// and is retried next tick.
						for(Iterator<Entry<Long, Integer>> it = invitingTimeouts.entrySet().iterator(); it.hasNext();) {
							Map.Entry<Long, Integer> entry = it.next();
							Long recId = entry.getKey();
							Integer seconds = entry.getValue();
							seconds--;
							invitingTimeouts.put(recId, seconds);
							TdVisitorInfoForm tempVisitor = dialogListCtrl.getVisitorForm(recId);
							PrintInfoUtil.printTask("邀请超时访客信息  recId:" + recId + "  curStatus:" + (tempVisitor == null ? null : tempVisitor.getCurStatus()) + "  seconds:"+seconds);
							if(tempVisitor == null || tempVisitor.getCurStatus() == null || tempVisitor.getCurCsId() == null ) {
								invitingTimeouts.remove(recId);
								continue;
							}
							if(tempVisitor.getCurStatus().intValue() == 3) {	// 邀请中的访客
								if(isMe(tempVisitor.getCurCsId())) {
									try {
										if(seconds <= -1 && MainClient.getInstance().getConnectState() == 2) {
											SocketCtrl.getInstance().leaveInvite(recId);
											invitingTimeouts.remove(recId);
										}
									} catch (Exception x) {
										PrintInfoUtil.print("自动将【邀请中】的访客更改为【等待中】", x);
									}
								}
							} else {	// 不再是邀请中，不需要进行进一步判断
								// A visitor that is no longer inviting leaves the countdown, so a
								// later invite starts fresh.
								invitingTimeouts.remove(recId);
							}
						}
					} catch (Throwable x) {
						PrintInfoUtil.print(x);
					}
				}
			};
			timer.schedule(inviteTimeoutTask, new Date(), 1000);
		}
	}

	/**
	 * 获取状态对应的图标。
	 * @param status
	 * @return
	 */
	protected final Image getStatusImage(Integer status) {
		// A null status is treated as 4, the offline icon.
		if(status == null) {
			status = 4;
		}
		Image img = null;
		// Statuses outside 1 to 4 return null, and setImage then clears the icon.
		switch(status) {
			case 1:
				img = swtResources.getImage(R.status_dlOnline);
				break;
			case 2:
				img = swtResources.getImage(R.status_dlBusy);
				break;
			case 3:
				img = swtResources.getImage(R.status_dlLeave);
				break;
			case 4:
				img = swtResources.getImage(R.status_dlOffline);
				break;
		}
		return img;
	}

	/**
	 * 加载条纹渲染颜色。
	 */
	public void loadStripeColors() {
		// When a_dl_vb_e is on, an empty configured color falls back to white; otherwise the two
		// skin colors are used.
		if(myDao.getBooleanConfigValue("a_dl_vb_e") ) {
			String displayDoubleLineColor = myDao.getStringConfigValue("a_dl_vb_d");
			String displaySingleLineColor = myDao.getStringConfigValue("a_dl_vb_s");
			if(KSUtil.isEmpty(displayDoubleLineColor)) {
				evenRowBackground = swtResources.getColor(R.color_white);
			} else {
				evenRowBackground = swtResources.getColor(SWTResourceManager.value16ToRgb(displayDoubleLineColor));
			}
			if(KSUtil.isEmpty(displaySingleLineColor)) {
				oddRowBackground = swtResources.getColor(R.color_white);
			} else {
				oddRowBackground = swtResources.getColor(SWTResourceManager.value16ToRgb(displaySingleLineColor));
			}
		} else {
			evenRowBackground = swtResources.getSkinColor(SKINR.dvlisColor_adlvbs);
			oddRowBackground = swtResources.getSkinColor(SKINR.dvlisColor_adlvbd);
		}
	}
	
	// 获取我的访客前景色
	private void loadMyVisitorColor() {
		// The color is a string value, not a Color; rows store it under "color".
		if(myDao.getBooleanConfigValue("a_dsn_my_e")) {
			myVisitorColor = myDao.getStringConfigValue("a_dsn_my");
		} else {
			myVisitorColor = swtResources.getColorValue(SKINR.dvlisColor_adsnmy);
		}
	}
	
	// 获取监控访客前景色
	private void loadMonitorVisitorColor() {
		// Same choice as loadMyVisitorColor, for colleagues' visitors.
		if(myDao.getBooleanConfigValue("a_dsn_co_e")) {
			monitorVisitorColor = myDao.getStringConfigValue("a_dsn_co");
		} else {
			monitorVisitorColor = swtResources.getColorValue(SKINR.dvlisColor_adsnco);
		}
	}

	/**
	 * 清空离开超过X分钟的访客。
	 * @param minutes
	 */
	public void clearLeftVisitors(final int minutes) {
		// Only the left group is scanned. Items whose form is found, has a recId and qualifies are
		// disposed, and the form is evicted from local memory.
		Display.getDefault().asyncExec(new Runnable() {
			public void run() {
				try {
					// 清空离开且超过X分钟的访客
					TreeItem[] items = leaveItem.getItems();
					if(items == null || items.length < 1) {
						return;
					}
					// Removals are collected first and disposed after the scan, so the item array
					// is not changed while it is read.
					List<TreeItem> removeItems = new ArrayList<TreeItem>(); 
					Date currentDate = new Date();
					LocalMemoryService localMemoryService = LocalSourceCtrl.getInstance().getLocalMemoryService();
					for(TreeItem item :items) {
						Long recId = (Long)item.getData("recId");
						TdVisitorInfoForm tdVisitorForm = dialogListCtrl.getVisitorForm(recId);
						if(tdVisitorForm != null) {
							Date leaveTime = tdVisitorForm.getLeaveTime();
							long duration = 0;
							// minutes is multiplied by 60 to compare with seconds. Example:
							// minutes = 5 gives 300 s, so a visitor who left 301 s ago is removed.
							// A null leaveTime removes the visitor at once. Items whose form is no
							// longer found are kept.
							if(((leaveTime == null) || ((duration = (currentDate.getTime() - leaveTime.getTime())/1000) >= minutes * 60)) && recId != null) {
								removeItems.add(item);
								localMemoryService.evictTdVisitor(recId);
							}
							PrintInfoUtil.printTask("删除离开的访客 recId:" + recId + " 当前时间:" + currentDate 
									+ " 离开时间:" + leaveTime + " 差值：" + duration + " 设置值：" + minutes * 60);
						}
					}
					boolean needRefresh = false;
					// If the selected visitor was removed, selection is resolved again afterwards.
					for(TreeItem item : removeItems) {
						if(NumberUtils.isLongValueEqual(selectedRecId, getItemRecId(item))) {
							needRefresh = true;
						}
						item.dispose();
					}
					if(needRefresh) {
						selectVisitorItem(null, "清空已离开的访客");
					}
					// The left group count is refreshed. Disposed rows are not removed from
					// visitorItemMap here; callers check isDisposed.
					refreshItemCount(leaveItem);
				} catch (Exception x) {
					PrintInfoUtil.print("清空已离开X分钟的访客", x);
				}
			}
		});
	}
	
	/**
	 * 移除一个访客。
	 * 
	 * @param recId
	 * @param isSave
	 */
	public void removeVisitor(Long recId, boolean isSave) {
		PrintInfoUtil.print("移除访客 recId:"+recId + "  isSave:" + isSave);
		// isSave records the recId so the filter task will not bring it back.
		if(isSave) {
			removeRecIds.add(recId);
			PrintInfoUtil.print("移除访客 recId:"+recId + "  removeRecIds:" + removeRecIds);
		}
		try {
			// Only the row is disposed; the map keeps the recId until it is replaced or cleared.
			TreeItem item = visitorItemMap.get(recId);
			if(item == null || item.isDisposed()) {
				return;
			}
			TreeItem parentItem = item.getParentItem();
			Integer curStatus = (Integer)item.getData("curStatus");
			Integer curCsId = (Integer)item.getData("curCsId");
			// The background is reset first so that hasFlickeringChild no longer counts this row
			// for its parent.
			item.setBackground(null);
			// A parent with no remaining flickering child has its flag cleared, so its text task
			// can stop.
			if(!hasFlickeringChild(parentItem)) {
				parentItem.setData("flickeringimg", null);
			}
			item.dispose();
			// A removed dialoging visitor also refreshes the header and stripes of whichever group
			// it was in.
			if(NumberUtils.isValueEqualTo(curStatus, 1)) {
				if(isMe(curCsId)) {
					refreshMyGroupCount();
					updateStripedBackground(dialogingItem);
				} else {
					refreshColleagueItem(colleagueItemMap.get(curCsId));
					updateStripedBackground(parentItem);
				}
			}
			// The subgroup count is refreshed last, after the row is gone.
			refreshItemCount(parentItem);
		} catch (Throwable x) {
			PrintInfoUtil.print("访客对话列表 - 移除访客", x);
		}
	}
	
	/**
	 * 更新访客名称。
	 * 
	 * @param recId 访客recId
	 * @param visitorName 新的访客名称
	 */
	public void updateVisitorName(Long recId, final String visitorName) {
		try {
			if(recId == null) {
				return;
			}
			// The lookup runs on the calling thread; only the text change is posted to the UI
			// thread.
			final TreeItem item = visitorItemMap.get(recId);
			if(item == null || item.isDisposed()) {
				return;
			}
			Display.getDefault().asyncExec(new Runnable() {
				public void run() {
					item.setData("text", visitorName);
					SWTUtil.setItemText(item, 4);
				}
			});
		} catch (Exception x) {
			PrintInfoUtil.print("修改访客名称出错！", x);
		}
	}
	
	/**
	 * 更新访客状态图标。
	 * 
	 * @param recId
	 */
	public void updateRobotStatusImage(Long recId) {
		// The form is read before posting, and its fields are evaluated when the runnable runs.
		final TreeItem item = getVisitorItem(recId);
		if(item == null || item.isDisposed()) {
			return;
		}
		final TdVisitorInfoForm tdVisitorForm = dialogListCtrl.getVisitorForm(recId);
		if(tdVisitorForm == null) {
			return;
		}
		Display.getDefault().asyncExec(new Runnable() {
			public void run() {
				if(item.isDisposed()) {
					return;
				}
				Boolean isRobotStatus = tdVisitorForm.getIsRobotReceive();
				// The flag is stored as "yes" or null, then the image is recomputed from the
				// robot, invite and visit-count fields.
				if(isRobotStatus != null && isRobotStatus) {
					item.setData("isRobotStatus", "yes");
				} else {
					item.setData("isRobotStatus", null);
				}
				Boolean hasInvite = tdVisitorForm.getOnceInvite();
				Integer visitCount = tdVisitorForm.getTotalVisitTime();
				String accessStatus = getAccessStatusImage(isRobotStatus, hasInvite, visitCount);
				item.setImage(swtResources.getImage(accessStatus));
			}
		});
	}
	
	/**
	 * 刷新同事分组
	 */
	public void refreshColleagueItems() {
		// Checks every colleague row; only those whose status changed are rebuilt.
		if(colleagueItemMap == null || colleagueItemMap.size() <= 0) {
			return;
		}
		for(Integer colleagueId : colleagueItemMap.keySet()) {
			refreshColleagueItemById(colleagueId);
		}
	}
	
	/**
	 * 刷新同事分组
	 * @param colleagueId
	 */
	public void refreshColleagueItemById(Integer colleagueId) {
		// 监控同事状态有变化，更新组项的位置(根据状态而定)
		try {
			// Compares the status stored on the row with the current one from dialogListCtrl.
			Integer status = dialogListCtrl.getColleagueStatus(colleagueId);
			final TreeItem oldColleagueItem = colleagueItemMap.get(colleagueId);
			if(oldColleagueItem == null || oldColleagueItem.isDisposed()) {
				return;
			}
			String colleagueName = (String)oldColleagueItem.getData("text");
			Integer oldStatus = (Integer)oldColleagueItem.getData("status");
			// An old status of null makes this throw; the catch logs it and the row stays where it
			// is.
			if(!oldStatus.equals(status)) {
				// The target index is computed while the old row is still in the tree.
				int groupIndex = getChildIndex(this, status);
				Boolean isChanged = (Boolean)oldColleagueItem.getData("itemchange");
				Integer itemCount = (Integer)oldColleagueItem.getData("itemvisitors");
				// A new row is built at the new index with copies of all subgroups and visitor
				// rows; the old row is disposed only after the copy.
				final TreeItem newColleagueItem = addColleagueGroup(oldColleagueItem, colleagueName, groupIndex);
				// Moved rows are typed 210, which the listeners treat the same as 110.
				newColleagueItem.setData("itemType", Integer.valueOf(210));
				newColleagueItem.setData("status", status);
				newColleagueItem.setData("colleagueId", colleagueId);
				newColleagueItem.setData("itemchange", isChanged);
				newColleagueItem.setData("itemvisitors", itemCount);
				// The map is repointed before refreshColleagueItem, so later lookups find the new
				// row.
				colleagueItemMap.put(colleagueId, newColleagueItem);
				updateStripedBackground(newColleagueItem.getItem(0));
				refreshColleagueItem(newColleagueItem);
				// Disposing the old row also disposes the original visitor rows, but
				// visitorItemMap already points at the copies.
				oldColleagueItem.dispose();
			}
		} catch (Exception x) {
			PrintInfoUtil.print("监控对话列表-改变同事状态", x);
		}
	}
	
	/**
	 * 获取该树项下，新的树项index
	 * @param item
	 * @param status
	 * @return
	 */
	private int getChildIndex(Tree item, Integer status) {
		// Counts the top-level rows per status, then offsets by 2 for the waiting and my-group
		// rows. Example: 2 online and 1 busy colleague, target status 3, gives 2 + 1 + 2 = 5.
		int groupIndex = 0;
		// 获取我的状态对应的index
		try {
			Integer currentMyStatus = dialogListCtrl.getCurrentStatus();
			TreeItem[] items = item.getItems();
			int onlineGroupCount = 0;
			int busyGroupCount = 0;
			int leaveGroupCount = 0;
			// My own status is subtracted once to cancel my group row, which also carries a
			// "status". A null status makes this switch throw, the catch runs, and 2 is returned.
			switch(currentMyStatus) {
				case 1: onlineGroupCount--; break;
				case 2: busyGroupCount--; break;
				case 3: leaveGroupCount--; break;
			}
			// Rows without a "status" (waiting, reading, left, subgroups) are not counted.
			for(TreeItem itemTmp :items) {
				Integer itemStatus = (Integer)itemTmp.getData("status");
				if(itemStatus == null) {
					continue;
				}
				switch(itemStatus) {
					case 1: onlineGroupCount++; break;
					case 2: busyGroupCount++; break;
					case 3: leaveGroupCount++; break;
				}
			}
			// Online colleagues go first (index 2), busy after online, away after busy, and any
			// other status after all three.
			switch(status) {
				case 1: break;
				case 2: groupIndex = onlineGroupCount; break;
				case 3: groupIndex = onlineGroupCount + busyGroupCount; break;
				default: groupIndex = onlineGroupCount + busyGroupCount + leaveGroupCount; break;
			}
		} catch (Exception x) {
			PrintInfoUtil.print("获取该树项下，新的树项index出错", x);
		}
		return groupIndex + 2;
	}
	
	/**
	 * 添加监控同事分组项。
	 * @param oldColleagItem
	 * @param name
	 * @param groupIndex
	 * @return
	 */
	public TreeItem addColleagueGroup(TreeItem oldColleagItem, String name, Integer groupIndex) {
		// Copies expansion state, texts, images and data keys from the old row; "count",
		// backgrounds and the "obj" form are not copied.
		boolean isExpanded = oldColleagItem.getExpanded();
		TreeItem newColleagItem = new TreeItem(this, 0, groupIndex.intValue());
		newColleagItem.setData("text", name);
		// Children are appended in order, so index 0 stays the dialoging subgroup.
		for(TreeItem oldDialogItem : oldColleagItem.getItems()) {
			TreeItem dialogItem = new TreeItem(newColleagItem, 0);
			Integer colleagueId = (Integer)oldDialogItem.getData("colleagueId");
			Integer itemType = (Integer)oldDialogItem.getData("itemType");
			boolean isexpand = oldDialogItem.getExpanded();
			// The copied text is trimmed before setting.
			dialogItem.setText(oldDialogItem.getText().trim());
			dialogItem.setImage(oldDialogItem.getImage());
			dialogItem.setData("colleagueId", colleagueId);
			dialogItem.setData("itemType", itemType);
			dialogItem.setData("text", oldDialogItem.getData("text"));
			dialogItem.setData("isexpand", Boolean.valueOf(isexpand));
			for(TreeItem oldVisitorItem : oldDialogItem.getItems()) {
				TreeItem item = new TreeItem(dialogItem, 0);
				Long recId = (Long)oldVisitorItem.getData("recId");
				item.setImage(oldVisitorItem.getImage());
				item.setText(oldVisitorItem.getText().trim());
				item.setData("isRobotStatus", oldVisitorItem.getData("isRobotStatus"));
				item.setData("text", oldVisitorItem.getData("text"));
				item.setData("visitorId", oldVisitorItem.getData("visitorId"));
				item.setData("recId", recId);
				item.setData("curCsId", oldVisitorItem.getData("curCsId"));
				item.setData("curStatus", oldVisitorItem.getData("curStatus"));
				item.setData("itemType", oldVisitorItem.getData("itemType"));
				item.setData("time", oldVisitorItem.getData("time"));
				item.setData("color", oldVisitorItem.getData("color"));
				item.setData("ifsearch", oldVisitorItem.getData("ifsearch"));
				item.setData("message", oldVisitorItem.getData("message"));
				item.setData("waittext", oldVisitorItem.getData("waittext"));
				// Each copied visitor row replaces its old entry in visitorItemMap.
				visitorItemMap.put((Long)oldVisitorItem.getData("recId"), item);
				SWTUtil.setItemText(item, 4);
			}
			// A subgroup is expanded only after its children exist, because SWT cannot expand an
			// empty item.
			dialogItem.setExpanded(isexpand);
		}
		newColleagItem.setExpanded(isExpanded);
		return newColleagItem;
	}
	
	/**
	 * 选择访客。
	 * 
	 * @param recId
	 */
	public void selectItemByRecId(Long recId) {
		// Does nothing for an unknown or disposed recId.
		TreeItem item = visitorItemMap.get(recId);
		if(item == null || item.isDisposed()) {
			return;
		}
		selectedItem = item;
		selectVisitorItem(null, "设置item选中");
		this.setSelection(selectedItem);
	}
	
	/**
	 * 给item设置關鍵字搜索的标志。
	 * 
	 * @param recId
	 * @param ifSearch
	 */
	public void setSearchFlag(final Long recId, final Boolean ifSearch) {
		// The flag is stored and the row redrawn on the UI thread; a later check skips a row
		// disposed meanwhile.
		final TreeItem item = visitorItemMap.get(recId);
		if(item == null || item.isDisposed()) {
			return;
		}
		Display.getDefault().asyncExec(new Runnable() {
			public void run() {
				if(item != null && !item.isDisposed()) {
					item.setData("ifsearch", ifSearch);
					SWTUtil.setItemText(item, 4);
				}
			}
		});
	}
	
	/**
	 * 闪动访客及访客的所属分组直至最外层分组。
	 * @param recId
	 */
	public void flickerVisitorAndParents(final Long recId) {
		// Flashes the visitor's background and marks it with "flickeringimg", then flashes its
		// subgroup and the header above it.
		Display.getDefault().asyncExec(new Runnable() {
			public void run() {
				TreeItem item = visitorItemMap.get(recId);
				if(item == null || item.isDisposed()) {
					return;
				}
				// With flickerParents true, the row counts in hasFlickeringChild, so the parent
				// text tasks below find a flickering child.
				startBackgroundFlicker(item, true);
				TreeItem parentItem = item.getParentItem();
				startTextFlicker(parentItem);
				// For a visitor under a top-level group, the grandparent is null and
				// startTextFlicker returns without doing anything.
				parentItem = parentItem.getParentItem();
				startTextFlicker(parentItem);
			}
		});
	}
	
	/**
	 * 刷新对话列表显示内容。
	 */
	public void refreshDisplay() {
		// Restripes, reapplies group colors, then recolors visitor rows by type, all on the UI
		// thread.
		Display.getDefault().asyncExec(new Runnable() {
			public void run() {
				refreshStripedRows();
				applyItemColors();
				applyStatusColors(dialogListCtrl.privileges.getVisitorTypes());
			}
		});
	}
	
	/**
	 * 应用访客类型对应的颜色。
	 * @param visitorTypes
	 */
	public void applyStatusColors(final Map<Long, Integer> visitorTypes) {
		// Reloads both color strings, as the load methods do, so config changes take effect.
		Display.getDefault().asyncExec(new Runnable() {
			public void run() {
				// 我的访客颜色
				if(myDao.getBooleanConfigValue("a_dsn_my_e")) {
					myVisitorColor = myDao.getStringConfigValue("a_dsn_my");
				} else {
					myVisitorColor = swtResources.getColorValue(SKINR.dvlisColor_adsnmy);
				}
				// 监控同事的访客颜色
				if(myDao.getBooleanConfigValue("a_dsn_co_e")) {
					monitorVisitorColor = myDao.getStringConfigValue("a_dsn_co");
				} else {
					monitorVisitorColor = swtResources.getColorValue(SKINR.dvlisColor_adsnco);
				}
				// 刷新列表中的访客颜色
				for(Long recId : visitorTypes.keySet()) {
					// Only recIds present in visitorTypes and still mapped are recolored; types
					// other than 1 or 2 keep their old color.
					TreeItem item = visitorItemMap.get(recId);
					if(item == null || item.isDisposed()) {
						continue;
					}
					Integer visitorType = visitorTypes.get(recId);
					if(NumberUtils.isValueEqualTo(visitorType, 1)) {
						item.setData("color", myVisitorColor);
					} else if(NumberUtils.isValueEqualTo(visitorType, 2)) {
						item.setData("color", monitorVisitorColor);
					}
					SWTUtil.setItemText(item, 4);
				}
			}
		});
	}
	
	/**
	 * 依据访客编号获取其对应的TreeItem。
	 * @param recId
	 * @return
	 */
	public TreeItem getVisitorItem(Long recId) {
		// A null recId returns null without touching the map.
		if(recId == null) {
			return null;
		}
		return visitorItemMap.get(recId);
	}
	
	/**
	 * 清空访客已存在的时间。
	 * @param recId
	 */
	public void resetVisitorTime(final Long recId) {
		Display.getDefault().asyncExec(new Runnable() {
			public void run() {
				TreeItem item = visitorItemMap.get(recId);
				if(item == null || item.isDisposed()) {
					return;
				}
				// Resetting "time" to 0 restarts the elapsed time shown for the visitor.
				item.setData("time", 0);
			}
		});
	}
	
	/**
	 * 启用或关闭 “对话列表-访客筛选”定时任务。
	 * 
	 * @param status true：启用  false：关闭
	 */
	public void setFilterTaskEnabled(boolean status) {
		// Enabling always replaces any existing task, so repeated calls never stack tasks. The
		// task runs every 2000 ms after a 2000 ms delay.
		if(status) {
			if(filterTask != null) {
				filterTask.cancel();
				filterTask = null;
			}
			timer.purge();
			filterTask = new TimerTask() {
				public void run() {
					Display.getDefault().asyncExec(new Runnable() {
						public void run() {
							showFilteredVisitors();
						}
						
						/**
						 * 显示筛选的访客
						 */
						private void showFilteredVisitors() {
							try {
								// Each tick re-checks the reading group against the filter: rows
								// that fail are removed, and reading visitors that pass but are
								// not shown are added.
								List<TdVisitorInfoForm> readingVisitors = dialogListCtrl.getVisitorsByStatus(Integer.valueOf(5));
								List<Long> visibleRecIds = new ArrayList<Long>();
								// This local list shadows the field, so the field is reached as
								// KSVisitorListOld.this.removeRecIds below.
								List<Long> removeRecIds = new ArrayList<Long>();
								// 判断在界面上，是否已存在
								TreeItem[] items = readingItem.getItems();
								for(TreeItem item : items) {
									Long recId = (Long)item.getData("recId");
									// Rows are tested with their current form from dialogListCtrl.
									if(dialogListCtrl.matchesFilter("筛选任务", dialogListCtrl.getVisitorForm(recId))) {
										visibleRecIds.add(recId);
									} else {
										removeRecIds.add(recId);
									}
								}
								for(final Long removeRecId : removeRecIds) {
									// Each removal is posted again, so it runs after this pass has
									// finished.
									Display.getDefault().asyncExec(new Runnable() {
										public void run() {
											removeVisitor(removeRecId, false);
										}
									});
								}
								// 若不在界面上，则筛选后加进去
								for(TdVisitorInfoForm visitorForm : readingVisitors) {
									Long recId = visitorForm.getRecId();
									// Skips rows shown this pass, rows about to be removed and
									// visitors removed with isSave, so nothing is added twice in
									// one tick.
									if(!visibleRecIds.contains(recId) && !removeRecIds.contains(recId) && !KSVisitorListOld.this.removeRecIds.contains(recId)) {
										addVisitor(visitorForm);
									}
								}
								
							} catch(Throwable x) {
								PrintInfoUtil.print("对话列表访客筛选 - 筛选时间", x);
							}
						}
					});
				}
			};
			timer.schedule(filterTask, 2000, 2000);
		} else {
			// Disabling cancels and forgets the task; a later enable builds a new one.
			if(filterTask != null) {
				filterTask.cancel();
				filterTask = null;
			}
		}
	}

	/**
	 * 依据筛选设置启用或关闭对话列表访客筛选定时任务。
	 */
	public void refreshFilterTask() {
		// The task runs only when filtering is on and f_t_e is set.
		boolean isFilter = dialogListCtrl.isFilterOn();
		boolean isOpen = myDao.getBooleanConfigValue("f_t_e");
		PrintInfoUtil.print("对话列表访客筛选 - 筛选时间任务 addValue:"+ isFilter +"  enabled:"+ isOpen);
		if(isFilter && isOpen) {
			setFilterTaskEnabled(true);
		} else {
			setFilterTaskEnabled(false);
		}
		// The group labels are updated on the UI thread after the task state is set.
		Display.getDefault().asyncExec(new Runnable() {
			public void run() {
				updateFilterLabels();
			}
		});
	}

	/**
	 * 选择访客。
	 * @param visitorForm
	 */
	public void selectVisitorForm(TdVisitorInfoForm visitorForm) {
		// Works only for visitors already shown; others are ignored.
		if(visitorForm == null) {
			return;
		}
		Long recId = visitorForm.getRecId();
		TreeItem item = visitorItemMap.get(recId);
		if(item == null || item.isDisposed()) {
			return;
		}
		// showItem scrolls the row into view before the selection is applied.
		this.setSelection(item);
		this.showItem(item);
		setSelectedItem(item);
		String visitorId = KSUtil.getString(item.getData("visitorId"));
		MainCtrl.getInstance().getVisitorCtrl().selectVisitor(visitorId, recId);
		// Fires SWT.Selection so the selection listener runs its subgroup, color and flicker
		// updates.
		SWTUtil.doSwtEvent(this, SWT.Selection);
	}
	
	/**
	 * 修改筛选标签。
	 */
	public void updateFilterLabels() {
		String blueColor = swtResources.getColorValue(R.color_blue);
		String filterIcon = Messages.bar_filter_filter;
		// 对话列表项：筛选标签
		if(isFilterActive()) {	// 有筛选功能开启
			// When any of the f_i_e, f_s_e or f_so_e filters is active, the waiting, reading and
			// left groups get the filter icon and blue text.
			waitingItem.setData("filter", filterIcon);			// 等待中
			waitingItem.setData("color", blueColor);
			readingItem.setData("filter", filterIcon);			// 浏览中
			readingItem.setData("color", blueColor);
			leaveItem.setData("filter", filterIcon);			// 离开
			leaveItem.setData("color", blueColor);
		} else {
			waitingItem.setData("filter", null);
			waitingItem.setData("color", null);
			leaveItem.setData("filter", null);
			leaveItem.setData("color", null);
			
			// With only the time filter on, just the reading group is marked, because only reading
			// visitors are re-filtered by the task.
			if(isTurnFilterOn()) {
				readingItem.setData("filter", filterIcon);			// 浏览中
				readingItem.setData("color", blueColor);
			} else {
				readingItem.setData("filter", null);
				readingItem.setData("color", null);
			}
		}
		SWTUtil.setItemText(waitingItem, 2);
		SWTUtil.setItemText(readingItem, 2);
		SWTUtil.setItemText(leaveItem, 2);
	}
	
	/**
	 * 判断是否开启了筛选访客功能。
	 * @return
	 */
	public boolean isFilterActive() {
		// Filtering must be on overall; then any one of the three flags turns it on.
		if(!dialogListCtrl.isFilterOn()) {
			return false;
		}
		if(myDao.getBooleanConfigValue("f_i_e")) {
			return true;
		}
		if(myDao.getBooleanConfigValue("f_s_e")) {
			return true;
		}
		return myDao.getBooleanConfigValue("f_so_e");
	}
	
	/**
	 * 是否开启了筛选时间。
	 * @return
	 */
	public boolean isTurnFilterOn() {
		// True only when filtering is on and the time filter flag f_t_e is set.
		if(!dialogListCtrl.isFilterOn()) {
			return false;
		}
		return myDao.getBooleanConfigValue("f_t_e");
	}


	/**
	 * 邀请中 刚切回 则 重置超时时间。
	 * @param recId
	 */
	public void resetInviteTime(final Long recId) {
		// A null recId is ignored.
		if(recId == null) {
			return;
		}
		int inviteOvertimeValue = myDao.getIntConfigValue("a_iot_v");
		// Only a recId already counting down is reset, and only when a_iot_v is positive.
		if(invitingTimeouts.containsKey(recId) && inviteOvertimeValue > 0) {
			// Example: with a_iot_v of 30, a row at 5 seconds left goes back to 30.
			invitingTimeouts.put(recId, inviteOvertimeValue);
			// The row's "time" is reset on the UI thread, so the elapsed time restarts with the
			// countdown.
			Display.getDefault().asyncExec(new Runnable() {
				public void run() {
					TreeItem item = visitorItemMap.get(recId);
					if(item != null && !item.isDisposed()) {
						item.setData("time", 0);
					}
				}
			});
		}
	}
	
	/**
	 * 获取默认背景色。
	 * @return
	 */
	private Color getDefaultItemBackground() {
		Color bgColor;
		
		// With a_dsc_b_e on, the configured string is converted by value16ToRgb; otherwise the
		// skin color is used. The color is rebuilt on every call.
		if(myDao.getBooleanConfigValue("a_dsc_b_e")) {
			String bColor = myDao.getStringConfigValue("a_dsc_b");
			bgColor = swtResources.getColor(SWTResourceManager.value16ToRgb(bColor));
		} else {
			bgColor = swtResources.getSkinColor(SKINR.dvlisColor_adscb);
		}
		return bgColor;
	}

	/**
	 * Must be called before visitors are added, selected or refreshed, since those paths call
	 * dialogListCtrl.
	 */
	public void setDialogListCtrl(DialogListCtrl dialogListCtrl) {
		this.dialogListCtrl = dialogListCtrl;
	}

	/**
	 * May be null before any visitor has been selected.
	 */
	public Long getSelectedRecId() {
		return selectedRecId;
	}
	
	public TreeItem getSelectedItemValue() {
		return selectedItem;
	}
}
