/*
 * Tree of recently contacted visitors, one row per dialog record, loaded a page at a time through
 * the controller. One reused query form carries the page, agent and name. changePage and
 * searchByName edit that form and call loadContacts, whose asynchronous result updates the page
 * bar and rebuilds the rows through setContacts. Rows are indexed by last record ID, so a single
 * row can be re-rendered in place. The selected visitor's ID is kept across reloads: if the
 * matching row returns it is selected again and its dialog shown, and otherwise the dialog view is
 * cleared.
 */
package cn.jalsavel.cs.micro;

import cn.jalsavel.comm.QueryResult;
import cn.jalsavel.cs.controller.KSMicroCtrl;
import cn.jalsavel.cs.util.KSUtil;
import cn.jalsavel.cs.util.PrintInfoUtil;
import cn.jalsavel.frame.contents.KsCommCommandImpl;
import cn.jalsavel.frame.widgets.CSashForm;
import cn.jalsavel.main.MainCtrl;
import cn.jalsavel.main.MainShell;
import cn.jalsavel.main.dialoglist.KTree.KItem;
import cn.jalsavel.main.dialoglist.KTree.KVItem;
import cn.jalsavel.main.dialoglist.Micro.KSMTree;
import cn.jalsavel.main.dialoglist.Micro.KSMicroMenu;
import cn.jalsavel.main.dialoglist.VTree.KTreeConstant;
import cn.jalsavel.main.dialoglist.tree.KSTree;
import cn.jalsavel.resource.Messages;
import cn.jalsavel.web.form.individual.PcCustomerInfo;
import cn.jalsavel.web.form.query.WxLastLinkQueryForm;
import cn.jalsavel.web.form.weixin.WxVisitorDialogForm;

import java.util.List;
import java.util.Map;

import org.apache.commons.collections.BeanMap;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Shell;
import org.jboss.netty.util.internal.ConcurrentHashMap;

/**最近浏览的访客列表
 */
public class KSMicroRContactList extends KSMTree{
	private KSMicroCtrl ctrl ;
	
	
	
	/**联系人条目的高度*/
	int itemHeight = 40;
	/**按最后会话记录ID索引的条目*/
	private Map<Long,KVItem> itemMap;
	
	private KSMicroMessage messageService;
	/**
	 * Visitor ID of the last selected row, kept across reloads so the row can be reselected.
	 */
	private String selectedWxId = null;
	
	private WxLastLinkQueryForm queryForm;
	private KSMicroMenu contextMenu;
	/**
	 * The row currently highlighted; its colours are reset when another row is selected.
	 */
	private KVItem selectedItem;
	private KSMicroPageLast pageBar;
	
	public KSMicroRContactList(Composite parent, int style) {
		super(parent, style);
		ctrl = KSMicroCtrl.getInstance();
	}
	
	public void loadContacts(){
		// Sends the shared query form as a bean map. The result carries the current page, the
		// total pages and this page's rows. The page bar is updated only once it has been set.
		ctrl.request("wx_queryLastLinks", new BeanMap(getQueryForm()), new KsCommCommandImpl(getShell()){
			@Override
			public void onResult(Object obj) {
				QueryResult qResult = (QueryResult)obj;
				Integer curPage = qResult.getCurPage();
				Integer totalPage = qResult.getTotalPage();
				if(pageBar != null){
					pageBar.setPageInfo(curPage, totalPage);
				}
				
				List<?> list = qResult.getResultlist();
				// A null or empty list still goes through setContacts, which the panel's override
				// uses to show its empty view.
				setContacts((List<WxVisitorDialogForm>)list);
			}
		});
	}
	
	/**
	 * Created once and then reused. Page, agent and name filter carry over between calls; a new
	 * search starts again at page 1.
	 */
	private WxLastLinkQueryForm getQueryForm() {
		if (queryForm == null) {
			queryForm = new WxLastLinkQueryForm();
			queryForm.setCurPage(1);
			queryForm.setPageSize(20);
			queryForm.setCusId(ctrl.getCusId());
		}
		return queryForm;
	}
	
	public void changePage(Integer currentPage,Integer cusId){
		getQueryForm().setCurPage(currentPage);
		getQueryForm().setCusId(cusId);
		loadContacts();
	}
	public void searchByName(String queryName){
		getQueryForm().setQueryName(queryName);
		getQueryForm().setCurPage(1);
		loadContacts();
	}

	
	/**设置列表信息
	 * 
	 * @param list
	 */
	public void setContacts(List<WxVisitorDialogForm> list) {

		// The index and the rows are rebuilt from scratch on every load, so rows from the previous
		// page do not stay in the map.
		if (itemMap != null) {
			itemMap.clear();
		}
		clearItems();
		KVItem item = null;
		if (list != null) {
			PrintInfoUtil.print(" 初始化数据:" + list.size());
			for (WxVisitorDialogForm sitem : list) {
				String wxId = sitem.getWxId();
				KVItem ditem = createItem(this, sitem);
				// If several rows share the selected visitor ID, the last one is the one
				// reselected.
				if(wxId!=null && wxId.equals(selectedWxId)){
					item = ditem;
				}
			}
		}
		
		if(item != null){
			// Reselection goes through updateExpanded, so the dialog is shown again and the
			// current dialog is set to this row's record.
			updateExpanded(item, !item.isExpanded());
		}else{
			try {
				// No selected visitor is on this page, so the dialog view is cleared and the
				// current dialog set to none. A failure here is only printed, and the list is
				// still laid out.
				getMessageService().showDialog(null,false, "intitData");
				MainCtrl.getInstance().getMicroDialogCtrl().setCurrentDialog(null,null);
			} catch (Exception e) {
				PrintInfoUtil.print(e);
			}
			layoutItems();
			redraw();
		}
	}
	
	
	@Override
	public void onItemClick(MouseEvent e, KItem item) {
		// Button 3 is the right button. A visitor row opens the context menu. A right-click
		// elsewhere, or on a row without a visitor form, closes any open menu and drops it, so the
		// next one is created fresh.
		if(e.button == 3 ){//弹出鼠标右击菜单
			if(item != null){
				Object obj = item.getUserObject();
				if(obj instanceof WxVisitorDialogForm){
					WxVisitorDialogForm userObject = (WxVisitorDialogForm)obj;
					if(contextMenu == null){
						contextMenu = new KSMicroMenu(this);
					}
					contextMenu.showMenu(userObject,6,true);
				}else{
					if(contextMenu != null){
						contextMenu.showMenu(null,0,true);
						contextMenu=null;
					}
				}
			}else{
				if(contextMenu != null){
					contextMenu.showMenu(null,0,true);
					contextMenu=null;
				}
			}
		}
	}
	
	@Override
	public void updateExpanded(KItem item, boolean expanded) {
		// Switches the main shell to the sash-form panel and moves the highlight from the previous
		// row to this one. For a visitor row it also records the ID, shows the dialog and makes it
		// the current dialog, before the base class handles expansion.
		if(item == null) return;
		((MainShell)getShell()).showPanel(CSashForm.class);
		if (item instanceof KVItem) {
			KVItem vItem = (KVItem) item;
			if(selectedItem != null){
				selectedItem.setBackground(toColor(KTreeConstant.KTreeColor.WHITE.getValue()));
				selectedItem.setForeground(toColor(KTreeConstant.KTreeColor.BLACK.getValue()));
			}
			selectedItem = vItem;
			vItem.setForeground(toColor(KTreeConstant.KTreeColor.WHITE.getValue()));
			vItem.setBackground(toColor(KTreeConstant.KTreeColor.YELLOW_D9.getValue()));
			layoutItems();
			redraw();
			Object obj = item.getUserObject();
			if(obj instanceof WxVisitorDialogForm){
				WxVisitorDialogForm mObj = (WxVisitorDialogForm)obj;
				selectedWxId = mObj.getWxId();
				getMessageService().showDialog(mObj,false,"RContactList updateExpanded");
				MainCtrl.getInstance().getMicroDialogCtrl().setCurrentDialog(mObj.getWxId(), mObj.getLastRecId());
			}
		}
		super.updateExpanded(item, expanded);
	}
	
	/**创建条目
	 * @param tree
	 * @param dialogInfo
	 * @return
	 */
	private KVItem createItem(KSTree tree,WxVisitorDialogForm dialogInfo) {
		KVItem item = new KVItem(tree, dialogInfo);
		item.setHeight(itemHeight);
		item.setSelectable(true);
		renderItem(item, dialogInfo, ctrl, new Rectangle(0,0,32,32));
		Integer assginedCusId = dialogInfo.getCurCusId();
		String mark = "";
		String tip="";
		// A dialog not yet in history gets the green micro_dialoguec tip when an agent is
		// assigned. Its mark then names either the current user or the assigned agent, and an
		// agent unknown locally leaves the mark unset. An unassigned one gets micro_await. A
		// dialog in history gets micro_pencil in the offline colour.
		if(!KSUtil.isTrue(dialogInfo.getHasInHis())){
			if(assginedCusId != null ){//已经分配座席
				if(ctrl.localMemoryService.getCustomerInfo().getCustomerId().equals(assginedCusId)){//已经分配给我
					item.setMark(KSUtil.getPromptingString(Messages.micro_give,Messages.base_me));
				}else{//已经分配给其他坐席
					PcCustomerInfo pcCustomerInfo= ctrl.localMemoryService.getCustomerById(assginedCusId);
					if(pcCustomerInfo != null){
						item.setMark(KSUtil.getPromptingString(Messages.micro_offer,pcCustomerInfo.getNickName()));
					}
				}
				tip = Messages.micro_dialoguec;
				item.setTipColor(swtResources.getColor(R.color_green0));
				item.setTip(tip);
			}else{//还没有分配座席
				tip = Messages.micro_await;
				item.setTipColor(swtResources.getColor(R.color_green0));
				item.setTip(tip);
				item.setMark(mark);
			}
		}else{
			tip = Messages.micro_pencil;
			item.setTipColor(swtResources.getColor(R.dvListColor_offline));
			item.setTip(tip);
			item.setMark(mark);
		}
		Long lastRecId = dialogInfo.getLastRecId();
		if(itemMap == null){
			itemMap = new ConcurrentHashMap<Long,KVItem>();
		}
		// A later row with the same record ID replaces the earlier one in the index.
		itemMap.put(lastRecId, item);
		return item;
	}
	
	public void setPageBar(KSMicroPageLast pageBar){
		this.pageBar = pageBar;
	}

	/**
	 * Looked up lazily from the main shell; it stays null when the shell is of another type.
	 */
	public KSMicroMessage getMessageService() {
		if(messageService == null){
			Shell shell = this.getShell();
			if(shell instanceof MainShell){
				messageService = ((MainShell)shell).getMicroMessage();
			}
		}
		return messageService;
	}
	
	public void updateItem(WxVisitorDialogForm dialogForm){
		if(dialogForm == null) return;
		Long lastRecId = dialogForm.getLastRecId();
		// Rows not on the current page are ignored. The new form replaces the row's user object,
		// so later clicks and menus use it.
		if(itemMap != null && lastRecId != null){
			KVItem item = itemMap.get(lastRecId);
			if(item!=null){
				item.setUserObject(dialogForm);
				renderItem(item, dialogForm, ctrl, new Rectangle(0,0,32,32));
			}
		}
		
	}
	
	public void refreshItem(Long recId){
		if(itemMap == null) return;
		// The whole current page is reloaded, not just this row.
		KVItem item = itemMap.get(recId);
		if(item != null){
			loadContacts();
		}
	}
}
