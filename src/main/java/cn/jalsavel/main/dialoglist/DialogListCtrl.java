/*
 * Keeps visitor and colleague state for the two visitor lists. Notice handlers update
 * LocalMemoryService and three concurrent maps (visitor types, first-seen times, blocked ids) on
 * the calling thread. They call the old list directly and queue new-list and message-area updates
 * on the UI thread through ui. Until setDialogList registers the panel, notices only change stored
 * state and list updates are skipped. The same singleton answers the lists' queries for filtering,
 * group visibility and colleague status, and runs a one-minute timer that clears long-gone
 * visitors.
 */
package cn.jalsavel.main.dialoglist;

import cn.jalsavel.cs.controller.LocalSourceCtrl;
import cn.jalsavel.cs.controller.SocketCtrl;
import cn.jalsavel.cs.util.KSUtil;
import cn.jalsavel.cs.util.PrintInfoUtil;
import cn.jalsavel.enums.Privileges;
import cn.jalsavel.frame.ResourceInterface;
import cn.jalsavel.frame.contents.KsCommCommandImpl;
import cn.jalsavel.main.KSDialogList;
import cn.jalsavel.main.MainCtrl;
import cn.jalsavel.main.MainShell;
import cn.jalsavel.service.local.LocalMemoryService;
import cn.jalsavel.socket.common.MessageBean;
import cn.jalsavel.web.form.individual.PcCustomerInfo;
import cn.jalsavel.web.form.managecenter.McDepartmentInfoForm;
import cn.jalsavel.web.form.onlinecs.TdVisitorInfoForm;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;

import org.eclipse.swt.widgets.Display;

/**
 * 对话列表控制：访客都存在本地资源（LocalMemoryService）里，服务器的访客通知（2/9 等，由 SocketCtrl
 * 在 Netty 线程上转来）更新它们，再让两个列表（KSVisitorListOld 和 KSVisitorList，见 KSDialogList）
 * 在界面线程上移动访客行；同事的状态（1/1-4 等）也由这里记下并让列表更新同事行。
 * <p>
 * 与替身服务器的约定：访客的通知 2/9 的内容为 TdVisitorInfoForm；2/35（内容 Boolean 机器人接待中）、
 * 3/45（内容为新名称）、5/103 的 receiverIds 为访客的 recId；3/452 的内容为改过的 TdVisitorInfoForm；
 * 3/46 的内容为被屏蔽访客的 recId。核心服务 oc_dialog_count {recId} 回 Integer[]{访客的消息数, 访客与客服的消息数}。
 */
public class DialogListCtrl implements ResourceInterface {

	/**
	 * Eager singleton; the constructor is private, so every caller shares these maps.
	 */
	private static final DialogListCtrl instance = new DialogListCtrl();

	/** 清理已离开访客的检查间隔（毫秒） */
	private static final long CLEAR_LEFT_PERIOD = 60 * 1000L;

	/** 账号的权限与列表中访客的类型（1 我的，2 监控同事的），供列表着色 */
	public final ListRights privileges = new ListRights();

	/** 访客类型：recId -> 1 我的访客，2 监控同事的访客 */
	private final Map<Long, Integer> visitorTypes = new ConcurrentHashMap<Long, Integer>();
	/** 第一次收到访客通知的时间（毫秒），按 recId；停留时间的筛选用它 */
	private final Map<Long, Long> firstSeen = new ConcurrentHashMap<Long, Long>();
	/** 被屏蔽（3/46）的访客 recId */
	private final Set<Long> blocked = Collections.newSetFromMap(new ConcurrentHashMap<Long, Boolean>());

	/**
	 * Volatile because the timer and notice threads read it while the UI side registers it;
	 * readers copy it to a local before use.
	 */
	private volatile KSDialogList dialogList;
	/**
	 * Guarded by the synchronized setDialogList, so only one cleanup task is ever scheduled.
	 */
	private TimerTask clearLeftTask;

	public static DialogListCtrl getInstance() {
		return instance;
	}

	private DialogListCtrl() {
	}

	/** 本地资源里的权限，和访客的类型 */
	public class ListRights {

		/** 账号有该权限（Privileges 名） */
		public boolean hasPrivilege(String privilege) {
			return memory().isConfigEnabled(privilege);
		}

		/** recId -> 访客类型（1 我的访客，2 监控同事的访客） */
		public Map<Long, Integer> getVisitorTypes() {
			// Returns a snapshot copy, so the caller can iterate while notices keep changing the
			// map.
			return new HashMap<Long, Integer>(visitorTypes);
		}
	}

	private static LocalMemoryService memory() {
		return LocalSourceCtrl.getInstance().getLocalMemoryService();
	}

	/**
	 * 访客列表面板建好后登记，并开始定时清理离开已久的访客（设置 a_ad_e，a_ad_v 分钟）。
	 */
	public synchronized void setDialogList(KSDialogList dialogList) {
		this.dialogList = dialogList;
		// Only the first registration schedules the task; later calls just replace the panel.
		if (clearLeftTask == null) {
			clearLeftTask = new TimerTask() {
				public void run() {
					clearLeftVisitors();
				}
			};
			// First run after 60 000 ms, then again every 60 000 ms on the shared visitor timer.
			KSUtil.getVisitorTime().schedule(clearLeftTask, CLEAR_LEFT_PERIOD, CLEAR_LEFT_PERIOD);
		}
	}

	private void clearLeftVisitors() {
		final KSDialogList list = dialogList;
		// Runs on the timer thread; nothing happens before a panel is registered or while a_ad_e
		// is off.
		if (list == null || !myDao.getBooleanConfigValue("a_ad_e")) {
			return;
		}
		// The old list is cleaned directly on this thread with the a_ad_v value; then, on the UI
		// thread, the new list drops rows whose recId is no longer in local memory.
		list.getVisitorListOld().clearLeftVisitors(myDao.getIntConfigValue("a_ad_v"));
		ui(new Runnable() {
			public void run() {
				list.getVisitorList().removeMissingVisitors();
			}
		});
	}

	/** 在界面线程上执行；列表面板还没有或已关闭时不执行 */
	private void ui(final Runnable r) {
		final KSDialogList list = dialogList;
		// Disposal is checked now and again when the runnable runs, since the panel can be
		// disposed in between.
		if (list == null || list.isDisposed()) {
			return;
		}
		list.getDisplay().asyncExec(new Runnable() {
			public void run() {
				if (!list.isDisposed()) {
					// Throwables are logged here instead of escaping from the display's event
					// processing.
					try {
						r.run();
					} catch (Throwable x) {
						PrintInfoUtil.print("访客对话列表", x);
					}
				}
			}
		});
	}

	// ---------------------------------------------------------------- 查询

	/** 本地的全部访客 */
	public List<TdVisitorInfoForm> getVisitors() {
		return memory().getTdVisitors();
	}

	public TdVisitorInfoForm getVisitorForm(Long recId) {
		// A null recId returns null without a memory lookup.
		return recId == null ? null : memory().getTdVisitorById(recId);
	}

	/** 该状态的访客 */
	public List<TdVisitorInfoForm> getVisitorsByStatus(Integer status) {
		List<TdVisitorInfoForm> list = new ArrayList<TdVisitorInfoForm>();
		for (TdVisitorInfoForm form : memory().getTdVisitors()) {
			// A null status matches nothing and gives an empty list; forms with a null status
			// never match either.
			if (status != null && status.equals(form.getCurStatus())) {
				list.add(form);
			}
		}
		return list;
	}

	/** 这个客服 id 是不是我 */
	public boolean isMe(Integer csId) {
		return SocketCtrl.getInstance().isMe(csId);
	}

	/** 我的客服 id */
	public Integer getMyId() {
		PcCustomerInfo me = memory().getCustomerInfo();
		return me == null ? null : me.getCustomerId();
	}

	/** 我的状态（1 在线 2 忙碌 3 离开 4 离线） */
	public Integer getCurrentStatus() {
		return SocketCtrl.getInstance().getCurrentStatus();
	}

	/** 同事的状态，不认识的同事为离线（4） */
	public Integer getColleagueStatus(Integer csId) {
		PcCustomerInfo colleague = memory().getCustomerById(csId);
		// Example: an id with no stored colleague, or a colleague whose status is null, yields 4.
		return colleague == null || colleague.getPCCustomerStatus() == null ? Integer.valueOf(4) : colleague.getPCCustomerStatus();
	}

	/** 访客的类型（1 我的访客，2 监控同事的访客），没有为 null */
	public Integer getVisitorType(String visitorId) {
		// Types are stored by recId, so the visitorId is mapped through local memory first; an
		// unknown visitorId gives null.
		Long recId = memory().getIdByKey(visitorId);
		return recId == null ? null : visitorTypes.get(recId);
	}

	/** 记下访客的类型（1 我的访客，2 监控同事的访客），列表按它给访客着色 */
	public void setVisitorType(String visitorId, Integer type) {
		Long recId = memory().getIdByKey(visitorId);
		// A null type is ignored, so this cannot clear an entry; entries are removed in
		// onVisitorNotice and removeVisitors.
		if (recId != null && type != null) {
			visitorTypes.put(recId, type);
		}
	}

	/** 没有客服的访客（等待、浏览、离开）能否显示：被屏蔽的不显示 */
	public boolean canShowVisitor(TdVisitorInfoForm form) {
		// Nothing in this class removes ids from blocked, so a blocked visitor stays hidden for
		// the life of this singleton.
		return form != null && !blocked.contains(form.getRecId());
	}

	/**
	 * 访客所在的分组能否显示：指定了部门（groupId）的等待访客，只在该部门是我所在的部门之一时显示。
	 */
	public boolean isGroupVisible(Integer status, Integer groupId) {
		// Only waiting visitors (status 4) that have a group are checked, and every other case is
		// visible. Example: status 4 with groupId 7 shows only if a stored department has deptId
		// 7; a null department list hides it.
		if (groupId == null || status == null || status.intValue() != 4) {
			return true;
		}
		List<McDepartmentInfoForm> departments = memory().getDepartments();
		if (departments != null) {
			for (McDepartmentInfoForm dept : departments) {
				if (groupId.equals(dept.getDeptId())) {
					return true;
				}
			}
		}
		return false;
	}

	/** 是否开启了浏览访客的筛选（任一 f_*_e 设置） */
	public boolean isFilterOn() {
		return myDao.getBooleanConfigValue("f_t_e") || myDao.getBooleanConfigValue("f_i_e")
				|| myDao.getBooleanConfigValue("f_u_e") || myDao.getBooleanConfigValue("f_s_e");
	}

	/**
	 * 浏览中的访客是否符合筛选；开启的每项都要符合：
	 * <ul>
	 * <li>f_t_e：到达后已停留至少 f_t_s_o_s_i 秒；</li>
	 * <li>f_i_e：名称包含 f_i_c_t、不包含 f_i_nc_t（空的不比较）；</li>
	 * <li>f_u_e：来源地址包含 f_u_c；</li>
	 * <li>f_s_e：搜索引擎是 f_s_c（逗号分隔）之一。</li>
	 * </ul>
	 * 名称、地址与搜索引擎三项的 f_*_k 为 "1" 时反过来：符合的不显示。
	 * @param from 调用处，记入日志
	 */
	public boolean matchesFilter(String from, TdVisitorInfoForm form) {
		if (form == null) {
			return false;
		}
		// With every filter off, all non-null forms pass.
		if (!isFilterOn()) {
			return true;
		}
		boolean pass = true;
		if (myDao.getBooleanConfigValue("f_t_e")) {
			// Stay time counts from firstSeen, and a visitor not seen yet counts as 0 s. Example:
			// first seen 90 s ago with f_t_s_o_s_i at 60 gives 90 >= 60, so it passes.
			Long seen = firstSeen.get(form.getRecId());
			long stayed = seen == null ? 0 : (System.currentTimeMillis() - seen) / 1000;
			pass = stayed >= myDao.getIntConfigValue("f_t_s_o_s_i");
		}
		// Each later check runs only while pass is still true, so the first failed check decides
		// the result.
		if (pass && myDao.getBooleanConfigValue("f_i_e")) {
			String name = KSUtil.getString(form.getVisitorName());
			String with = myDao.getStringConfigValue("f_i_c_t");
			String without = myDao.getStringConfigValue("f_i_nc_t");
			// An empty include or exclude text skips that half of the test.
			boolean match = (with.isEmpty() || name.contains(with)) && (without.isEmpty() || !name.contains(without));
			// XOR with the f_i_k flag: match true with f_i_k "1" gives false, so matching visitors
			// are hidden.
			pass = match != "1".equals(myDao.getStringConfigValue("f_i_k"));
		}
		if (pass && myDao.getBooleanConfigValue("f_u_e")) {
			boolean match = KSUtil.getString(form.getSourceUrl()).contains(myDao.getStringConfigValue("f_u_c"));
			pass = match != "1".equals(myDao.getStringConfigValue("f_u_k"));
		}
		if (pass && myDao.getBooleanConfigValue("f_s_e")) {
			boolean match = false;
			String engine = KSUtil.getString(form.getSearchEngine());
			// Entries are trimmed, blank ones skipped and compared ignoring case, so "a, B"
			// matches an engine of "b".
			for (String s : myDao.getStringConfigValue("f_s_c").split(",")) {
				if (s.trim().length() > 0 && s.trim().equalsIgnoreCase(engine)) match = true;
			}
			pass = match != "1".equals(myDao.getStringConfigValue("f_s_k"));
		}
		PrintInfoUtil.printTask("访客筛选（" + from + "）recId:" + form.getRecId() + " 显示:" + pass);
		return pass;
	}

	/** 向核心服务要访客对话的消息数，回调得到 Integer[]{访客的消息数, 访客与客服的消息数} */
	public void loadMessageCount(Long recId, KsCommCommandImpl command) {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("recId", recId);
		// The counts reach the caller only through command.
		MainCtrl.request("oc_dialog_count", params, command);
	}

	/**
	 * 旧版列表中访客 recId 成为我的对话后，新版列表选中对话区显示的访客，没有时为这个新对话
	 * （旧版列表的选中项 selectedRecId 可能已不是显示的访客，不用它）。
	 */
	public void syncSelection(Long selectedRecId, Long recId) {
		KSDialogList list = dialogList;
		TdVisitorInfoForm shown = MainCtrl.getInstance().getMessageCtrl().getCurrentVisitor();
		if (list != null && !list.isDisposed()) {
			// Prefers the visitor shown in the message area; recId is used only when nothing is
			// shown.
			list.getVisitorList().selectVisitor(shown != null ? shown.getRecId() : recId);
		}
	}

	/**
	 * 双击访客：浏览中的按设置（a_dci_e，a_dci_v 1 为直接对话）和权限直接对话或邀请，
	 * 等待中的接入，转给我的接受转接。
	 */
	public void onVisitorDoubleClick(TdVisitorInfoForm form) {
		Long recId = form.getRecId();
		// Statuses other than 5, 4 and 2 do nothing.
		int status = KSUtil.getInt(form.getCurStatus());
		if (status == 5) {
			if (myDao.getBooleanConfigValue("a_dci_e")) {
				// A direct dialog needs a_dci_v 1 and RE_DIRDIALOG; otherwise an invite is sent if
				// RE_INVITEVISITOR is granted, and with neither privilege nothing is sent.
				if (myDao.getIntConfigValue("a_dci_v") == 1 && privileges.hasPrivilege(Privileges.RE_DIRDIALOG.name())) {
					SocketCtrl.getInstance().dirDialog(recId);
				} else if (privileges.hasPrivilege(Privileges.RE_INVITEVISITOR.name())) {
					SocketCtrl.getInstance().inviteVisitor(recId);
				}
			}
		} else if (status == 4) {
			SocketCtrl.getInstance().acceptVisitor(recId);
		} else if (status == 2 && isMe(form.getCurCsId())) {
			// Only a transfer whose current agent is me is picked up.
			SocketCtrl.getInstance().pickupVisitor(recId);
		}
	}

	/** 邀请中的访客收到我的消息：重新计邀请超时 */
	public void resetInviteTime(Long recId) {
		KSDialogList list = dialogList;
		if (list != null) {
			// Only the old list keeps an invite timer here.
			list.getVisitorListOld().resetInviteTime(recId);
		}
	}

	// ---------------------------------------------------------------- 服务器的通知

	/** 2/9 访客通知：新来的访客或状态、接待客服变了的访客在列表中移到新位置，其余只更新显示 */
	public void onVisitorNotice(MessageBean bean) {
		if (!(bean.getMsgContent() instanceof TdVisitorInfoForm)) {
			return;
		}
		final TdVisitorInfoForm form = (TdVisitorInfoForm) bean.getMsgContent();
		final Long recId = form.getRecId();
		// Notices without a form as content, or without a recId, are dropped.
		if (recId == null) {
			return;
		}
		TdVisitorInfoForm old = memory().getTdVisitorById(recId);
		// 同一访客换了新的 recId（再次到访），旧的行去掉；较早一次访问的通知（如同步重发的已结束访问）不替换较新的
		Long sameVisitor = memory().getIdByKey(form.getVisitorId());
		// Example: memory maps the visitorId to 120 and a notice for 100 arrives; 120 > 100, so
		// the older visit is ignored.
		if (sameVisitor != null && sameVisitor.longValue() > recId.longValue()) {
			return;
		}
		// Example: 100 is stored and a notice for 120 arrives; 100 becomes previous, and its
		// memory entry, type and first-seen time are removed.
		final Long previous = sameVisitor != null && !sameVisitor.equals(recId) ? sameVisitor : null;
		if (previous != null) {
			memory().evictTdVisitor(previous);
			visitorTypes.remove(previous);
			firstSeen.remove(previous);
		}
		memory().addTdVisitor(form);
		// Keeps only the first time, so repeated notices do not restart the stay time that the
		// filter measures.
		if (!firstSeen.containsKey(recId)) {
			firstSeen.put(recId, System.currentTimeMillis());
		}
		// A row moves when the visitor is new, is a revisit, or has a changed status or serving
		// agent; anything else gets an in-place refresh.
		boolean moved = old == null || previous != null || !KSUtil.eq(old.getCurStatus(), form.getCurStatus())
				|| !KSUtil.eq(old.getCurCsId(), form.getCurCsId());
		if (moved) {
			if (KSUtil.getInt(form.getCurStatus()) != 1) {
				// Types are kept only while the visitor is in status 1, so a moved visitor in any
				// other status loses its color tag.
				visitorTypes.remove(recId);
			}
			KSDialogList list = dialogList;
			if (list != null) {
				// The old list is called on this thread with the new and previous recIds; previous
				// may be null.
				list.getVisitorListOld().onVisitorUpdated(new Long[] {recId, previous});
			}
			ui(new Runnable() {
				public void run() {
					// The previous visit's row and conversation are cleared before the new row is
					// placed, so one visitor does not get two rows.
					if (previous != null) {
						dialogList.getVisitorList().removeVisitor(previous);
						MainCtrl.getInstance().getMessageCtrl().clearVisitor(previous);
					}
					dialogList.getVisitorList().updateVisitor(form);
					MainCtrl.getInstance().getMessageCtrl().setVisitorStatus(recId, form.getCurStatus());
				}
			});
		} else {
			refreshVisitor(old, form);
		}
	}

	/** 访客的名称、机器人接待、关键字有变时更新两个列表中它的行；改了名称的访客正在对话区显示时重新显示它 */
	private void refreshVisitor(final TdVisitorInfoForm old, final TdVisitorInfoForm form) {
		ui(new Runnable() {
			public void run() {
				KSVisitorListOld oldList = dialogList.getVisitorListOld();
				Long recId = form.getRecId();
				// With no earlier form, every part is refreshed.
				if (old == null || !KSUtil.eq(old.getVisitorName(), form.getVisitorName())) {
					oldList.updateVisitorName(recId, form.getVisitorName());
					TdVisitorInfoForm shown = MainCtrl.getInstance().getMessageCtrl().getCurrentVisitor();
					if (shown != null && recId.equals(shown.getRecId())) {
						MainCtrl.getInstance().getMessageCtrl().setCurrentVisitor(recId, 1);
					}
				}
				if (old == null || !KSUtil.eq(old.getIsRobotReceive(), form.getIsRobotReceive())) {
					oldList.updateRobotStatusImage(recId);
				}
				if (old == null || !KSUtil.eq(old.getIfKeyword(), form.getIfKeyword())) {
					oldList.setSearchFlag(recId, form.getIfKeyword());
				}
				// The row in the new list is redrawn every time, whether or not anything changed.
				dialogList.getVisitorList().refreshVisitor(form);
			}
		});
	}

	/** 2/35 访客的机器人接待开始（true）或结束 */
	public void onRobotStatusChanged(MessageBean bean) {
		TdVisitorInfoForm form = getVisitorForm(recIdOf(bean));
		if (form == null) {
			return;
		}
		// The copy holds just the fields refreshVisitor compares, taken before the stored form is
		// changed in place.
		TdVisitorInfoForm old = copy(form);
		// Any content other than Boolean.TRUE counts as false.
		form.setIsRobotReceive(Boolean.TRUE.equals(bean.getMsgContent()));
		refreshVisitor(old, form);
	}

	/** 3/45 访客改了名称 */
	public void onVisitorNameChanged(MessageBean bean) {
		TdVisitorInfoForm form = getVisitorForm(recIdOf(bean));
		if (form == null || bean.getMsgContent() == null) {
			return;
		}
		TdVisitorInfoForm old = copy(form);
		// Non-string content is stored through String.valueOf.
		form.setVisitorName(String.valueOf(bean.getMsgContent()));
		refreshVisitor(old, form);
	}

	/** 3/452 访客信息（来源等）改了：同 2/9 */
	public void onVisitorInfoChanged(MessageBean bean) {
		onVisitorNotice(bean);
	}

	/** 3/46 访客被屏蔽：从列表去掉，不再显示 */
	public void onVisitorBlocked(Long recId) {
		if (recId == null) {
			return;
		}
		// Recorded before removal, so later notices for this recId fail canShowVisitor while it
		// has no agent.
		blocked.add(recId);
		removeVisitors(Collections.singleton(recId));
	}

	/** 3/47 IP 被屏蔽：提示 */
	public void onIpBlocked(final String ip) {
		ui(new Runnable() {
			public void run() {
				MainShell shell = MainCtrl.getInstance().getMainView();
				if (shell != null && !shell.isDisposed()) {
					shell.showMessage("IP地址 " + KSUtil.getString(ip) + " 已被屏蔽。");
				}
			}
		});
	}

	/** 3/48 访客转入历史：记下离开时间，访客栏的历史访客中有它时换成最后的信息（随后 removeVisitors） */
	public void moveVisitorsToHistory(Date time, Set<Long> recIds) {
		for (Long recId : recIds) {
			TdVisitorInfoForm form = getVisitorForm(recId);
			if (form == null) {
				continue;
			}
			// An earlier leave time is kept.
			if (form.getLeaveTime() == null) {
				form.setLeaveTime(time);
			}
			frameUtil.updateVisitorHistory(form, false);
		}
	}

	/** 3/48、3/66 从列表和本地资源中去掉这些访客 */
	public void removeVisitors(Set<Long> recIds) {
		// Copied because the runnable runs later and must not see changes to the caller's set;
		// memory and maps are cleared now, rows later on the UI thread.
		final List<Long> ids = new ArrayList<Long>(recIds);
		for (Long recId : ids) {
			memory().evictTdVisitor(recId);
			visitorTypes.remove(recId);
			firstSeen.remove(recId);
		}
		ui(new Runnable() {
			public void run() {
				for (Long recId : ids) {
					dialogList.getVisitorListOld().removeVisitor(recId, true);
					dialogList.getVisitorList().removeVisitor(recId);
					MainCtrl.getInstance().getMessageCtrl().clearVisitor(recId);
				}
			}
		});
	}

	/** 5/103 重新计访客的对话时间 */
	public void resetChatTime(MessageBean bean) {
		final Long recId = recIdOf(bean);
		final KSDialogList list = dialogList;
		// Nothing to do without a recId or a registered panel.
		if (recId == null || list == null) {
			return;
		}
		// The old list is reset on this thread and the new list on the UI thread.
		list.getVisitorListOld().resetVisitorTime(recId);
		ui(new Runnable() {
			public void run() {
				list.getVisitorList().resetTime(recId);
			}
		});
	}

	/** 1/1-4、1/29、1/36、1/6 同事的状态变了（我自己时为我的分组） */
	public void updateServicerStatus(final Integer csId, int status) {
		PcCustomerInfo colleague = memory().getCustomerById(csId);
		// An unknown colleague is not stored, but the rows are still refreshed.
		if (colleague != null) {
			colleague.setPCCustomerStatus(Integer.valueOf(status));
		}
		ui(new Runnable() {
			public void run() {
				// For my own id, the old list recounts my group instead of a colleague row.
				if (isMe(csId)) {
					dialogList.getVisitorListOld().refreshMyGroupCount();
				} else {
					dialogList.getVisitorListOld().refreshColleagueItemById(csId);
				}
				dialogList.getVisitorList().updateColleague(csId);
			}
		});
	}

	/** 1/74 同事异常退出：离线 */
	public void onServicerAbnormalExit(Integer csId) {
		// 4 is the offline status code.
		updateServicerStatus(csId, 4);
	}

	/** 访客的 recId：receiverIds 为 Long 或 String[]{recId} */
	private static Long recIdOf(MessageBean bean) {
		Object ids = bean.getReceiverIds();
		if (ids instanceof String[]) {
			// Only the first element is used; an empty array gives null.
			ids = ((String[]) ids).length > 0 ? ((String[]) ids)[0] : null;
		}
		return ids == null ? null : KSUtil.getLong(ids);
	}

	private static TdVisitorInfoForm copy(TdVisitorInfoForm form) {
		// Copies only the id, name, robot flag and keyword.
		TdVisitorInfoForm c = new TdVisitorInfoForm();
		c.setRecId(form.getRecId());
		c.setVisitorName(form.getVisitorName());
		c.setIsRobotReceive(form.getIsRobotReceive());
		c.setIfKeyword(form.getIfKeyword());
		return c;
	}
}
