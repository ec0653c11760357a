/*
 * Draws the visitor list as KSTree items. Fixed groups are created first, colleague rows from
 * local memory sit between my group and the reading group, and visitorItems tracks each visitor's
 * single row by recId. Updates remove a visitor's row and place a new one in the group groupOf
 * picks; refresh then recounts the groups and redraws. A self-rescheduling one-second clock
 * advances row timers, toggles flashing and, with filters on, re-checks reading visitors.
 * DialogListCtrl runs its updates here through its ui helper on the UI thread.
 */
package cn.jalsavel.main.dialoglist;

import cn.jalsavel.cs.controller.LocalSourceCtrl;
import cn.jalsavel.cs.util.KSUtil;
import cn.jalsavel.cs.util.PrintInfoUtil;
import cn.jalsavel.enums.IncrementServices;
import cn.jalsavel.main.MainCtrl;
import cn.jalsavel.main.dialoglist.VTree.KSCItem;
import cn.jalsavel.main.dialoglist.VTree.KSItem;
import cn.jalsavel.main.dialoglist.VTree.KSTree;
import cn.jalsavel.main.dialoglist.VTree.KSVItem;
import cn.jalsavel.main.dialoglist.VTree.KTreeConstant;
import cn.jalsavel.resource.Messages;
import cn.jalsavel.resource.SWTResourceManager;
import cn.jalsavel.service.local.LocalMemoryService;
import cn.jalsavel.web.form.individual.PcCustomerInfo;
import cn.jalsavel.web.form.onlinecs.TdVisitorInfoForm;

import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.widgets.Composite;

/**
 * 自绘的访客列表（KSTree）：与旧版列表（KSVisitorListOld）同样的分组，显示同样的访客：
 * 等待接入；我的访客（对话中、转接中、邀请中）；每位同事一行，下面是他的访客；浏览中；已离开。
 * 单击访客显示其对话，双击接入/邀请/接受转接，右键弹出访客菜单；双击同事行与他对话。
 */
public class KSVisitorList extends KSTree {

	private final DialogListCtrl ctrl = DialogListCtrl.getInstance();
	private final KSItem waitingItem;
	private final KSItem myGroupItem;
	private final KSItem dialogingItem;
	private final KSItem turnningItem;
	private final KSItem invitingItem;
	private final KSItem readingItem;
	private final KSItem leaveItem;
	/** 同事行，按客服 id */
	private final Map<Integer, KSCItem> colleagueItems = new LinkedHashMap<Integer, KSCItem>();
	/** 访客行，按 recId */
	private final Map<Long, KSVItem> visitorItems = new HashMap<Long, KSVItem>();
	/** 闪烁的访客行（等待接入、新对话、有未读消息），按 recId；选中时停止 */
	private final Set<Long> flashing = new HashSet<Long>();
	/**
	 * Phase of the flash, flipped on every tick.
	 */
	private boolean flashOn;
	/**
	 * The highlighted row; cleared when that row is removed.
	 */
	private KSVItem selectedItem;
	/**
	 * Created on the first right-click and reused after that.
	 */
	private KSVisitorMenu contextMenu;
	/**
	 * Counts clock runs, so the filter re-check happens on every second run.
	 */
	private int ticks;

	/** 每秒：访客的等待/对话时间加一秒，闪烁的行和分组换颜色；开启筛选时每两秒重新筛选浏览中的访客 */
	private final Runnable clock = new Runnable() {
		public void run() {
			// Stops rescheduling once the tree is disposed.
			if (isDisposed()) {
				return;
			}
			try {
				tick();
			} catch (Throwable x) {
				PrintInfoUtil.print("新版对话列表计时", x);
			}
			// Rescheduled after the try, so a failed tick does not stop the clock.
			getDisplay().timerExec(1000, this);
		}
	};

	public KSVisitorList(Composite parent, int style) {
		super(parent, style);
		LocalMemoryService memory = LocalSourceCtrl.getInstance().getLocalMemoryService();
		// The waiting group's title depends on whether the AF_OC_JBZDFP service is set.
		boolean lineUp = memory.isConfigSet(IncrementServices.AF_OC_JBZDFP.name());
		waitingItem = addGroup(null, lineUp ? Messages.dl_visitor_lineup : Messages.dl_visitor_waiting);
		myGroupItem = addGroup(null, Messages.dl_visitor_myitem);
		dialogingItem = addGroup(myGroupItem, Messages.dl_visitor_dialoging);
		turnningItem = addGroup(myGroupItem, Messages.dl_visitor_turnning);
		invitingItem = addGroup(myGroupItem, Messages.dl_visitor_inviting);
		// Colleague rows come only from this list at construction; updateColleague ignores ids
		// that have no row.
		List<PcCustomerInfo> colleagues = memory.getRecentCustomers();
		if (colleagues != null) {
			for (PcCustomerInfo colleague : colleagues) {
				addColleague(colleague);
			}
		}
		// Added after the colleague rows, so reading and left visitors sit below them.
		readingItem = addGroup(null, Messages.dl_visitor_reading);
		leaveItem = addGroup(null, Messages.dl_visitor_leave);
		refresh();
		getDisplay().timerExec(1000, clock);
	}

	private KSItem addGroup(KSItem parent, String text) {
		KSItem item = createTextItem(this, text);
		item.setExpanded(true);
		item.setImage(swtResources.getImage(R.DL_NEX));
		if (parent == null) {
			addItem(item);
		} else {
			// Sub-groups are 26 high and indented 15 past their parent; top-level groups keep the
			// item defaults.
			item.setItemHeight(26);
			item.setIndent(parent.getIndent() + 15);
			parent.add(item);
		}
		return item;
	}

	private void addColleague(PcCustomerInfo colleague) {
		Integer csId = colleague.getCustomerId();
		if (csId == null) {
			return;
		}
		KSCItem item = new KSCItem(this, Integer.valueOf(210));
		item.setUserObject(colleague);
		// Falls back to the login name when the nickname is empty.
		item.setText(KSUtil.isEmpty(colleague.getNickName()) ? KSUtil.getString(colleague.getUserName()) : colleague.getNickName());
		item.setItemHeight(44);
		item.setIndent(5);
		item.setPreUrl(R.microImg_predialog);
		item.setAtUrl(R.colleage_enter);
		item.setExpanded(true);
		setColleagueStatus(item, ctrl.getColleagueStatus(csId));
		addItem(item);
		colleagueItems.put(csId, item);
	}

	private void setColleagueStatus(KSCItem item, Integer status) {
		item.setStatus(status);
		String image;
		// 1, 2 and 3 pick the online, busy and away icons; any other value, null included, shows
		// offline.
		switch (KSUtil.getInt(status)) {
			case 1: image = R.status_dlOnline; break;
			case 2: image = R.status_dlBusy; break;
			case 3: image = R.status_dlLeave; break;
			default: image = R.status_dlOffline; break;
		}
		item.setImage(swtResources.getImage(image));
	}

	// ---------------------------------------------------------------- 访客行

	/** 用这些访客重建列表的访客行 */
	public void setVisitors(List<TdVisitorInfoForm> forms) {
		// Keys are copied because removeRow changes the map.
		for (Long recId : new ArrayList<Long>(visitorItems.keySet())) {
			removeRow(recId);
		}
		if (forms != null) {
			for (TdVisitorInfoForm form : forms) {
				place(form);
			}
		}
		refresh();
	}

	/** 访客放到它现在的位置（先去掉原来的行）；对话区显示的是它时新行选中 */
	public void updateVisitor(TdVisitorInfoForm form) {
		Long recId = form.getRecId();
		TdVisitorInfoForm shown = MainCtrl.getInstance().getMessageCtrl().getCurrentVisitor();
		// Checked before removal, so the new row can be selected again.
		boolean showing = shown != null && recId.equals(shown.getRecId());
		removeRow(recId);
		KSVItem item = place(form);
		if (showing && item != null) {
			select(item);
		}
		refresh();
	}

	/** 去掉访客的行 */
	public void removeVisitor(Long recId) {
		// Refreshes only when a row was actually removed.
		if (recId != null && removeRow(recId)) {
			refresh();
		}
	}

	/** 本地资源中已没有的访客（如清理掉的已离开访客）去掉其行 */
	public void removeMissingVisitors() {
		boolean changed = false;
		for (Long recId : new ArrayList<Long>(visitorItems.keySet())) {
			if (ctrl.getVisitorForm(recId) == null) {
				changed |= removeRow(recId);
			}
		}
		if (changed) {
			refresh();
		}
	}

	/** 访客的名称、图标等变了：重新显示它的行 */
	public void refreshVisitor(TdVisitorInfoForm form) {
		KSVItem item = visitorItems.get(form.getRecId());
		if (item != null) {
			item.setUserObject(form);
			fill(item, form);
			redraw();
		}
	}

	/** 重新计访客的时间 */
	public void resetTime(Long recId) {
		KSVItem item = visitorItems.get(recId);
		if (item != null) {
			item.setSeconds(0);
			// The shown text is reset too, since tick only writes it when formatDuration returns
			// something.
			item.setTimeText(formatDuration(0));
			redraw();
		}
	}

	/** 选中访客的行（不打开对话） */
	public void selectVisitor(Long recId) {
		KSVItem item = recId == null ? null : visitorItems.get(recId);
		if (item != null) {
			select(item);
		}
	}

	/** 访客的消息数（如 "(3/5)"），接在名称后 */
	public void setMessageCount(Long recId, String count) {
		KSVItem item = visitorItems.get(recId);
		if (item != null) {
			item.setMessageCount(count);
			// fill rebuilds the title as the name followed by the count.
			fill(item, (TdVisitorInfoForm) item.getUserObject());
			redraw();
		}
	}

	/** 访客有未读消息：没有选中时它的行（收起时连同分组）闪烁 */
	public void flashVisitor(Long recId) {
		KSVItem item = visitorItems.get(recId);
		// The selected row never starts flashing here.
		if (item != null && item != selectedItem) {
			flashing.add(recId);
		}
	}

	/** 同事的状态变了 */
	public void updateColleague(Integer csId) {
		KSCItem item = colleagueItems.get(csId);
		if (item != null) {
			setColleagueStatus(item, ctrl.getColleagueStatus(csId));
			redraw();
		}
	}

	/** 访客所在的分组，不显示时为 null；规则同旧版列表的 addVisitor */
	private KSItem groupOf(TdVisitorInfoForm form) {
		int status = KSUtil.getInt(form.getCurStatus());
		Integer csId = form.getCurCsId();
		// Example: status 5 with csId 0 goes to reading only if it is not blocked and it passes
		// the filter. Status 1 with my id goes to dialoging. Status 1 with a colleague's id goes
		// under that colleague's row, or nowhere if there is no such row.
		if (csId == null || csId.intValue() == 0) {
			if (!ctrl.canShowVisitor(form) || (status == 5 && !ctrl.matchesFilter("新版列表", form))
					|| !ctrl.isGroupVisible(form.getCurStatus(), form.getGroupId())) {
				return null;
			}
			switch (status) {
				case 4: return waitingItem;
				case 5: return readingItem;
				case 6: return leaveItem;
				default: return null;
			}
		}
		if (ctrl.isMe(csId)) {
			switch (status) {
				case 1: return dialogingItem;
				case 2: return turnningItem;
				case 3: return invitingItem;
				default: return null;
			}
		}
		return status >= 1 && status <= 3 ? colleagueItems.get(csId) : null;
	}

	/** 新建访客的行，放在所在分组的最上面 */
	private KSVItem place(TdVisitorInfoForm form) {
		KSItem group = groupOf(form);
		// Visitors without a group or a recId get no row, and null is returned.
		if (group == null || form.getRecId() == null) {
			return null;
		}
		KSVItem item = new KSVItem(this, form.getCurStatus());
		item.setUserObject(form);
		item.setItemHeight(26);
		item.setIndent(group.getIndent() + 12);
		item.setTimeText(formatDuration(0));
		fill(item, form);
		// Index 0 puts the newest row at the top of its group.
		group.insert(item, 0);
		visitorItems.put(form.getRecId(), item);
		// New waiting and new dialoging rows start flashing.
		if (group == waitingItem || group == dialogingItem) {
			flashing.add(form.getRecId());
		}
		return item;
	}

	private void fill(KSVItem item, TdVisitorInfoForm form) {
		item.setText(KSUtil.getString(form.getVisitorName()) + KSUtil.getString(item.getMessageCount()));
		item.setImage(swtResources.getImage(accessImage(form)));
		try {
			item.setIconsFroms(frameUtil.buildVisitorIcons(form));
		} catch (RuntimeException x) {
			PrintInfoUtil.print("访客图标", x);
		}
		LocalMemoryService memory = LocalSourceCtrl.getInstance().getLocalMemoryService();
		// Percent is -1 when there is no marketing index; otherwise it is the first value
		// calculateMarketingIndex returns.
		item.setPercent(memory.getMarketingIndex() == null ? -1 : KSUtil.getInt(frameUtil.calculateMarketingIndex(form, memory)[0]));
		String url = form.getSourceUrl();
		item.setRefPageUrl(url);
		item.setRefPageText(KSUtil.isEmpty(url) ? null : hostOf(url));
		Integer csId = form.getCurCsId();
		String colorHex = null;
		// Only dialoging visitors with an agent get a title color: mine from a_dsn_my, colleagues'
		// from a_dsn_co.
		if (csId != null && csId.intValue() != 0 && KSUtil.getInt(form.getCurStatus()) == 1) {
			colorHex = ctrl.isMe(csId) ? visitorColor("a_dsn_my", SKINR.dvlisColor_adsnmy) : visitorColor("a_dsn_co", SKINR.dvlisColor_adsnco);
		}
		item.setTitleColor(KSUtil.isEmpty(colorHex) ? null : getColorByHex(colorHex));
	}

	/** 设置的访客颜色（key_e 开启时为 key 的值），否则为皮肤颜色 */
	private String visitorColor(String key, String skinKey) {
		// Example: with a_dsn_my_e on, the a_dsn_my value is used; with it off, the skin color is
		// used.
		return myDao.getBooleanConfigValue(key + "_e") ? myDao.getStringConfigValue(key) : swtResources.getColorValue(skinKey);
	}

	private static String hostOf(String url) {
		try {
			String host = new URI(url).getHost();
			// A URL without a host and one that fails to parse both fall back to showing the full
			// URL.
			return host == null ? url : host;
		} catch (Exception e) {
			return url;
		}
	}

	/** 接入方式的图标：机器人、邀请、多次访问、首次访问 */
	private String accessImage(TdVisitorInfoForm form) {
		// Checked in order, so a robot-received visitor shows the robot icon even if it was also
		// invited.
		if (KSUtil.isTrue(form.getIsRobotReceive())) return R.DL_OLD_ACCESSROBOT;
		if (KSUtil.isTrue(form.getOnceInvite())) return R.DL_OLD_ACCESSINVICE;
		// The repeat icon is shown when total visits exceed 1.
		if (KSUtil.getInt(form.getTotalVisitTime()) > 1) return R.DL_OLD_ACCESSREPEAT;
		return R.DL_OLD_ACCESSFIRST;
	}

	private boolean removeRow(Long recId) {
		KSVItem item = visitorItems.remove(recId);
		// Removed from flashing even when there is no row, so flash never looks up a missing row.
		flashing.remove(recId);
		if (item == null) {
			return false;
		}
		if (item == selectedItem) {
			// Clears the selection so it does not point at a detached row.
			selectedItem = null;
		}
		item.removeFromParent();
		return true;
	}

	private static Long recIdOf(KSVItem item) {
		Object form = item.getUserObject();
		return form instanceof TdVisitorInfoForm ? ((TdVisitorInfoForm) form).getRecId() : null;
	}

	private void select(KSVItem item) {
		if (selectedItem != null) {
			selectedItem.setSelected(false);
			selectedItem.setBackgroundColor(null);
		}
		selectedItem = item;
		// Selecting a row stops its flashing.
		flashing.remove(recIdOf(item));
		item.setSelected(true);
		item.setBackgroundColor(getColorByHex(KTreeConstant.KTreeColor.YELLOW_D9.getHex()));
		updateScrollBar();
		redraw();
	}

	/** 分组的数目、同事行的转接信息，然后重画 */
	private void refresh() {
		for (KSItem group : new KSItem[] {waitingItem, dialogingItem, turnningItem, invitingItem, readingItem, leaveItem}) {
			// Each group's shown count is its current number of child rows.
			group.setChildCount(group.getChildCount());
		}
		// My group counts the rows of its three sub-groups, not the sub-groups themselves.
		myGroupItem.setChildCount(dialogingItem.getChildCount() + turnningItem.getChildCount() + invitingItem.getChildCount());
		for (KSCItem colleague : colleagueItems.values()) {
			StringBuilder tip = new StringBuilder();
			for (int i = 0; i < colleague.getChildCount(); i++) {
				KSVItem item = (KSVItem) colleague.getChildAt(i);
				TdVisitorInfoForm form = (TdVisitorInfoForm) item.getUserObject();
				if (KSUtil.getInt(form.getCurStatus()) == 2) {
					// Example: two transferring visitors A and B give the dl_visitor_turnning
					// text, a full-width colon, then "A、B"; with no transfers the tip is empty.
					tip.append(tip.length() == 0 ? Messages.dl_visitor_turnning + "：" : "、").append(item.getText());
				}
			}
			colleague.setTransferTip(tip.toString());
		}
		updateScrollBar();
		redraw();
	}

	private void tick() {
		for (KSVItem item : visitorItems.values()) {
			item.setSeconds(item.getSeconds() + 1);
			String text = formatDuration(item.getSeconds());
			// An empty duration text leaves the previous text in place.
			if (text.length() > 0) {
				item.setTimeText(text);
			}
		}
		// ticks rises every second, so with a filter on, the reading group is re-checked every two
		// seconds.
		if (++ticks % 2 == 0 && ctrl.isFilterOn()) {
			refilterReading();
		}
		flash();
		redraw();
	}

	/** 闪烁的行在提醒色（设置 a_dsc_b）与默认背景间切换，收起的上级分组文字在红色与默认间切换 */
	private void flash() {
		flashOn = !flashOn;
		Color background = flashOn ? swtResources.getColor(SWTResourceManager.value16ToRgb(myDao.getStringConfigValue("a_dsc_b"))) : null;
		Color text = flashOn ? swtResources.getColor(R.color_red) : null;
		for (KSItem group : new KSItem[] {waitingItem, myGroupItem, dialogingItem, turnningItem, invitingItem, readingItem, leaveItem}) {
			// Group colors are cleared first, so a group whose flashing rows have gone stops
			// showing red.
			group.setTextColor(null);
		}
		for (Long recId : flashing) {
			KSVItem item = visitorItems.get(recId);
			// On the off phase the background goes back to null.
			item.setBackgroundColor(background);
			for (KSItem parent = item.getParentItem(); parent != null; parent = parent.getParentItem()) {
				// Only collapsed ancestors turn red, since an expanded one already shows the
				// flashing row itself.
				if (!parent.isExpanded()) parent.setTextColor(text);
			}
		}
	}

	/** 按筛选重新决定哪些浏览中的访客显示 */
	private void refilterReading() {
		boolean changed = false;
		for (TdVisitorInfoForm form : ctrl.getVisitorsByStatus(5)) {
			// Only visitors without an agent are re-filtered; the others keep their rows.
			if (form.getCurCsId() != null && form.getCurCsId().intValue() != 0) {
				continue;
			}
			boolean shown = visitorItems.containsKey(form.getRecId());
			// Rows change only when shown and should-show differ; for example, a visitor whose
			// stay now meets f_t_s_o_s_i gets a row.
			if (shown != (groupOf(form) != null)) {
				removeRow(form.getRecId());
				place(form);
				changed = true;
			}
		}
		if (changed) {
			refresh();
		}
	}

	// ---------------------------------------------------------------- 鼠标

	@Override
	public void onItemPress(MouseEvent e, KSItem item) {
		if (item instanceof KSVItem) {
			KSVItem visitorItem = (KSVItem) item;
			TdVisitorInfoForm form = (TdVisitorInfoForm) visitorItem.getUserObject();
			// Pressing the already selected row skips selecting it again.
			if (visitorItem != selectedItem) {
				select(visitorItem);
			}
			// Every press on a visitor row tells the visitor controller, whatever the button.
			MainCtrl.getInstance().getVisitorCtrl().selectVisitor(form.getVisitorId(), form.getRecId());
			// Button 3 opens the menu; a left double-click runs the controller's double-click
			// action.
			if (e.button == 3) {
				if (contextMenu == null) {
					contextMenu = new KSVisitorMenu(this);
				}
				contextMenu.show(form, form.getCurStatus(), ctrl.getMyId(), form.getCurCsId());
			} else if (e.button == 1 && e.count == 2) {
				ctrl.onVisitorDoubleClick(form);
			}
		} else if (item instanceof KSCItem && e.button == 1 && e.count == 2) {
			// Passes the row's stored PcCustomerInfo to the visitor controller.
			MainCtrl.getInstance().getVisitorCtrl().selectColleague((PcCustomerInfo) item.getUserObject());
		}
	}
}
