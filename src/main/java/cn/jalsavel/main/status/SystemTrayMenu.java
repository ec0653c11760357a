/*
 * Builds the pop-up menu shown from the system tray and turns each click into a call on MainCtrl
 * or SocketCtrl, or into a browser launch. The constructor creates the fixed items. It reads
 * privileges from the local memory service to decide whether the visitor-history and newbie-guide
 * items exist at all. All push items share one listener that tells them apart by event source. The
 * auto-reply submenu starts empty and is filled only by refreshAutoAnswerMenu, and
 * hideUnauthorizedItems removes items afterwards, so callers choose when to run these and when to
 * show the menu.
 */
package cn.jalsavel.main.status;

import cn.jalsavel.cs.controller.LocalSourceCtrl;
import cn.jalsavel.cs.controller.SocketCtrl;
import cn.jalsavel.cs.setup.hiccup.HiccupShell;
import cn.jalsavel.cs.util.Httptools;
import cn.jalsavel.cs.util.KSUtil;
import cn.jalsavel.cs.util.PrintInfoUtil;
import cn.jalsavel.cs.util.SWTUtil;
import cn.jalsavel.cs.view.AboutKSShell;
import cn.jalsavel.enums.IncrementServices;
import cn.jalsavel.enums.Privileges;
import cn.jalsavel.frame.ResourceInterface;
import cn.jalsavel.frame.exception.ClientException;
import cn.jalsavel.main.MainCtrl;
import cn.jalsavel.resource.Messages;
import cn.jalsavel.service.local.LocalMemoryService;
import cn.jalsavel.web.form.individual.PcStatusResponseForm;

import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;

/**
 * 系统托盘菜单。
 */
public class SystemTrayMenu implements ResourceInterface {
	
	/**
	 * Parent of the root menu and of every drop-down, and the owner handed to the feedback and
	 * about dialogs.
	 */
	private Shell trayShell;
	
	private Menu rootMenu;
	
	private MenuItem onlineItem;
	private MenuItem busyItem;
	private MenuItem leaveItem;
	private MenuItem logoutItem;
	private MenuItem autoAnswerItem;
	private Menu autoAnswerMenu;
	private MenuItem showItem;
	private MenuItem hideItem;
	private MenuItem cardItem;
	private MenuItem findLeaveWordItem;
	private MenuItem historyItem;
	private Menu historyMenu;
	private MenuItem visitorHistoryItem;
	private MenuItem colleagueRecordItem;
	private MenuItem helpItem;
	private Menu helpMenu;
	private MenuItem onlineHelpItem;
	private MenuItem feedbackItem;
	private MenuItem aboutItem;
	private MenuItem websiteItem;
	private MenuItem checkUpdateItem;
	private MenuItem exitItem;
	
	/**
	 * Assigned at the start of buildMenu because buildHistoryMenu and buildHelpMenu read
	 * privileges from it; refreshAutoAnswerMenu and hideUnauthorizedItems fetch the service again
	 * into locals instead.
	 */
	private LocalMemoryService memoryService;
	
	
	/**
	 * Everything is built here, so the shell must already exist; the pop-up stays hidden until
	 * setMenuVisible(true).
	 */
	public SystemTrayMenu(Shell trayShell) {
		this.trayShell = trayShell;
		buildMenu();
	}
	
	/**
	 * 构建托盘菜单。
	 */
	private void buildMenu() {
		// Must run before buildHistoryMenu and buildHelpMenu, which would otherwise hit a null
		// memoryService.
		memoryService = LocalSourceCtrl.getInstance().getLocalMemoryService();
		
		rootMenu = new Menu(trayShell, SWT.POP_UP);
		
		onlineItem = new MenuItem(rootMenu, SWT.PUSH);
		onlineItem.setText(Messages.statustype_online);
		onlineItem.setImage(swtResources.getImage(R.status_meunOnline));
		busyItem =  new MenuItem(rootMenu , SWT.PUSH);
		busyItem.setText(Messages.statustype_busy);
		busyItem.setImage(swtResources.getImage(R.status_menuBusy));
		leaveItem = new MenuItem(rootMenu , SWT.PUSH);
		leaveItem.setText(Messages.statustype_leave);
		leaveItem.setImage(swtResources.getImage(R.status_mennLeave));
		logoutItem = new MenuItem(rootMenu, SWT.PUSH);
		logoutItem.setText(Messages.statustype_logout);
		logoutItem.setImage(swtResources.getImage(R.status_menuOffline));
		new MenuItem(rootMenu, SWT.SEPARATOR);
		
		autoAnswerItem = new MenuItem(rootMenu, SWT.CASCADE);//自动回复菜单
		autoAnswerItem.setText(Messages.statustype_autoanswer);
 		// Left empty here; it holds nothing until refreshAutoAnswerMenu is called.
 		autoAnswerMenu = new Menu(trayShell, SWT.DROP_DOWN);
		autoAnswerItem.setMenu(autoAnswerMenu);
		
		showItem = new MenuItem(rootMenu, SWT.PUSH);//显示窗口菜单
		showItem.setText(Messages.main_show);
		hideItem = new MenuItem(rootMenu, SWT.PUSH);//隐藏窗口
		hideItem.setText(Messages.main_hide);
		new MenuItem(rootMenu, SWT.SEPARATOR);
		
		cardItem = new MenuItem(rootMenu , SWT.PUSH);
		cardItem.setText(Messages.main_card);
		
		historyItem = new MenuItem(rootMenu, SWT.CASCADE);//查看历史记录菜单
		historyItem.setText(Messages.main_history);
		historyMenu = buildHistoryMenu();
		historyItem.setMenu(historyMenu);//设置查看历史记录的菜单
		
		findLeaveWordItem = new MenuItem(rootMenu, SWT.PUSH);
		findLeaveWordItem.setText(Messages.leaveword_find);
		new MenuItem(rootMenu, SWT.SEPARATOR);
		helpItem = new MenuItem(rootMenu, SWT.CASCADE);//帮助菜单
		helpItem.setText(Messages.base_help);
		helpMenu = buildHelpMenu();
		helpItem.setMenu(helpMenu);
		
		new MenuItem(rootMenu,SWT.SEPARATOR);
		exitItem = new MenuItem(rootMenu, SWT.PUSH);
		exitItem.setText(Messages.statustype_exit);
		exitItem.setImage(swtResources.getImage(R.status_menuExit));
		
		// Bound last so every item field is either assigned or still null by the time listeners
		// are attached.
		bindListeners();
	}
	
	/**
	 * 构建历史记录菜单
	 */
	private Menu buildHistoryMenu(){
		Menu menu = new Menu(trayShell, SWT.DROP_DOWN);
		// The visitor-history item exists only when the query privilege is enabled and the
		// increment service is set; otherwise the field stays null and bindListeners skips it.
		if(memoryService.isConfigEnabled(Privileges.RE_OCHDHISTORY_QUERY.name()) && memoryService.isConfigSet(IncrementServices.AF_RO_REC.name())){
			visitorHistoryItem = new MenuItem(menu, SWT.PUSH);
			visitorHistoryItem.setText(Messages.dialog_history_visitor);//查看访客接待记录菜单
		}
		colleagueRecordItem = new MenuItem(menu, SWT.PUSH);//查看在线协作记录菜单
		colleagueRecordItem.setText(Messages.history_colleaguerecord);
		return menu;
	}
	
	/**
	 * Can be called repeatedly: the custom-settings item is created once, and the other entries
	 * are disposed and re-created. Each reply is inserted at index 0, so the order is reversed.
	 * For responses [A, B] the menu reads B, A, separator, then the custom item at the bottom.
	 */
	public void refreshAutoAnswerMenu(){
		if (defineItem==null){
			defineItem = new MenuItem(autoAnswerMenu, SWT.PUSH);//自定义菜单
			defineItem.setText(Messages.tray_define);
			defineItem.addSelectionListener(
				new SelectionAdapter() {
					public void widgetSelected(SelectionEvent event){
						MainCtrl.getInstance().getSetupCtrl().openSetupShell(HiccupShell.AUTO_ANSWER_TAB);
					}
				} 
			);
		}
		
		// getItems returns a fresh array, so disposing during the loop skips nothing; this removes
		// the earlier replies and separator but keeps defineItem.
		MenuItem[] items = autoAnswerMenu.getItems();
		for (MenuItem menuItem : items) {
			if(menuItem != defineItem){
				menuItem.dispose();
			}
		}
		try{
			LocalMemoryService memoryService = LocalSourceCtrl.getInstance().getLocalMemoryService();
			List<PcStatusResponseForm> statusResponseFormList = memoryService.getStatusResponses();
			// With no responses only the custom item remains, and no separator is added.
			if(statusResponseFormList==null || statusResponseFormList.size()<1){
				return;
			}
			// Inserted before any reply, so the replies pushed on top leave it directly above
			// defineItem.
			new MenuItem(autoAnswerMenu, SWT.SEPARATOR, 0);//分隔菜单
			
			//读取保存的系统托盘的当前选中自动回复ID
			Integer savedRId = myDao.getIntConfigValue("sr_s");
			for (PcStatusResponseForm f : statusResponseFormList) {
				// Null entries and entries without a usable title or id are skipped rather than
				// aborting the rebuild.
				if(f==null){
					continue;
				}
				String replyTitle = KSUtil.getString(f.getReplyTitle()).trim();
				final Integer replyId = KSUtil.getInteger(f.getReplyId()+"");
				if(replyTitle==null || replyId==null){
					continue;
				}
				final MenuItem replyItem = new MenuItem(autoAnswerMenu, SWT.RADIO, 0);//自动回复菜单
				replyItem.setText(replyTitle);
				if(replyId.equals(savedRId)){
					replyItem.setSelection(true);
				}
				replyItem.setData("id", replyId);
				replyItem.addSelectionListener(
					new SelectionAdapter() {
						public void widgetSelected(SelectionEvent event){
							// SWT sends selection to both the radio item being cleared and the one
							// being checked, so this test lets only the newly chosen id be stored.
							if(replyItem.getSelection()){
								myDao.updateConfigValue("sr_s", replyId+"");
							}
						}
					}
				);
			}
		}catch(Exception e){
			// Failures are logged, not rethrown; items added before the failure stay in the menu.
			PrintInfoUtil.print("系统托盘-初始化自动回复菜单", new ClientException(9600, e));
		}
	}
	
	/**
	 * 构建帮助菜单。
	 */
	private Menu buildHelpMenu(){
		Menu menu = new Menu(trayShell, SWT.DROP_DOWN);
		onlineHelpItem = new MenuItem(menu, SWT.PUSH);
		onlineHelpItem.setText(Messages.online_help);
		feedbackItem = new MenuItem(menu, SWT.PUSH);
		feedbackItem.setText(Messages.feedback);
		// The newbie-guide item is created only with this privilege; without it newbieItem stays
		// null.
		if(memoryService.isConfigEnabled(Privileges.RE_CCGENERATECODEMGR_LIST.name())){
			newbieItem = new MenuItem(menu, SWT.PUSH);
			newbieItem.setText(Messages.newbie);
		}
		websiteItem = new MenuItem(menu, SWT.PUSH);
		websiteItem.setText(Messages.web_site);
		new MenuItem(menu, SWT.SEPARATOR);
		checkUpdateItem = new MenuItem(menu, SWT.PUSH);
		checkUpdateItem.setText(Messages.tray_checknewversion);
		new MenuItem(menu, SWT.SEPARATOR);
		aboutItem = new MenuItem(menu, SWT.PUSH);
		aboutItem.setText(Messages.about_kst);
		return menu;
	}
	
	/**
	 * Declared without initializers, so values set during construction are kept; both stay null
	 * until created, which refreshAutoAnswerMenu and bindListeners test for.
	 */
	private MenuItem defineItem;
	private MenuItem newbieItem;//小白模式
	
	/**
	 * 绑定监听器
	 */
	private void bindListeners(){
		final MainCtrl mainCtrl = MainCtrl.getInstance();
		
		// One adapter compares event.getSource() by identity; a null field such as an absent
		// visitorHistoryItem never matches the clicked item.
		SelectionAdapter selectionAdapter = new SelectionAdapter() {
			
			public void widgetSelected(SelectionEvent event){
				if(event.getSource() == onlineItem){//联机状态
					// The status items send 1, 2 and 3 and only while connected; otherwise the
					// click does nothing.
					if(mainCtrl.isConnected()){
						SocketCtrl.getInstance().changeStatus(Integer.valueOf(1));
					}
				}else if(event.getSource() == busyItem){//繁忙状态
					if(mainCtrl.isConnected()){
						SocketCtrl.getInstance().changeStatus(Integer.valueOf(2));
					}
				}else if(event.getSource() == leaveItem){//离开状态
					if(mainCtrl.isConnected()){
						SocketCtrl.getInstance().changeStatus(Integer.valueOf(3));
					}
				}else if(event.getSource() == logoutItem){//离线状态
					// Unlike the status items, logout runs without checking the connection.
					mainCtrl.logout();
				}else if(event.getSource() == showItem){//显示主界面
					mainCtrl.getMainShell().setShellVisible(true);
				}else if(event.getSource() == hideItem){//隐藏主界面
					mainCtrl.getMainShell().setShellVisible(false);
				}else if(event.getSource() == cardItem){//快捷访客名片
					mainCtrl.getCardCtrl().openQuickCard();
				}else if(event.getSource() == findLeaveWordItem){//查找留言
					mainCtrl.getLeaveWordCtrl().openFindLeaveWord();
				}else if(event.getSource() == visitorHistoryItem){//访客接待记录
					mainCtrl.getHistoryCtrl().openVisitorHistory();
				}else if(event.getSource() == colleagueRecordItem){
					mainCtrl.openColleagueRecord(null);
				}else if(event.getSource() == onlineHelpItem){//在线帮助
					SWTUtil.programLaunchByIE(Httptools.getString("online_help"));
				}else if(event.getSource() == feedbackItem){//意见反馈
					mainCtrl.openFeedback(trayShell);
				}else if(event.getSource() == newbieItem){
					mainCtrl.getMainShell().openNewbieGuide();
				}else if(event.getSource() == aboutItem){//关于
					new AboutKSShell(trayShell).open();
				}else if(event.getSource() == websiteItem){//公司网址
					SWTUtil.programLaunchByIE("http://www.vendor.example");
				}else if(event.getSource() == checkUpdateItem){//检查新版本
					mainCtrl.checkNewVersion(null);
				}else if(event.getSource() == exitItem){//退出
					mainCtrl.exit();
				}
				
			}
		};
		
		onlineItem.addSelectionListener(selectionAdapter);
		busyItem.addSelectionListener(selectionAdapter);
		leaveItem.addSelectionListener(selectionAdapter);
		logoutItem.addSelectionListener(selectionAdapter);
		showItem.addSelectionListener(selectionAdapter);
		hideItem.addSelectionListener(selectionAdapter);
		if(cardItem!=null){
			cardItem.addSelectionListener(selectionAdapter);
		}
		findLeaveWordItem.addSelectionListener(selectionAdapter);
		if(visitorHistoryItem!=null){
			visitorHistoryItem.addSelectionListener(selectionAdapter);
		}
		colleagueRecordItem.addSelectionListener(selectionAdapter);
		onlineHelpItem.addSelectionListener(selectionAdapter);
		feedbackItem.addSelectionListener(selectionAdapter);
		if(newbieItem!=null)
			newbieItem.addSelectionListener(selectionAdapter);
		aboutItem.addSelectionListener(selectionAdapter);
		websiteItem.addSelectionListener(selectionAdapter);
		checkUpdateItem.addSelectionListener(selectionAdapter);
		exitItem.addSelectionListener(selectionAdapter);
	}
	
	/**
	 * 根据权限列表隐藏部分菜单项。
	 */
	public void hideUnauthorizedItems(){ 
		LocalMemoryService memoryService = LocalSourceCtrl.getInstance().getLocalMemoryService();//取得公用数据操作服务类对象
		//查看历史记录的功能定制+权限判断
		if(!memoryService.isConfigEnabled(Privileges.RE_OCHDHISTORY_QUERY.name()) && visitorHistoryItem != null){//访客接待记录权限
			visitorHistoryItem.dispose();
		}
		
		if(!memoryService.isConfigEnabled(Privileges.RE_OCLEAVEWORD_QUERY.name())){//无查找留言权限
			// buildMenu always creates this item, so no null check is needed.
			findLeaveWordItem.dispose();
		}
		
		// Disposed whatever the privileges, so the feedback entry never remains after this call.
		feedbackItem.dispose();//屏蔽意见反馈菜单
	}
	
	
	/**
	 * 显示或隐藏菜单。
	 * @param visible 是否可见
	 */
	public void setMenuVisible(boolean visible){
		// Call after construction to pop the menu up; passing false hides it.
		rootMenu.setVisible(visible);
	}
	
}
