/*
 * Keeps the per-login session data of the customer-service client in memory and answers lookups
 * from it. cacheLoginForm1 and cacheLoginForm2 seed the fields, and the setters later replace
 * single pieces. Token, session key, version, chat colour, site areas, privileges and purchased
 * services are always read from the stored forms. Visitors, colleagues, flags and integer configs
 * live in maps that only this class changes, except the visitor counter map, which it hands out
 * live. Most methods synchronize on the instance, so readers never see a half-done update.
 */
package cn.jalsavel.service.local.impl;

import cn.jalsavel.service.local.LocalMemoryService;
import cn.jalsavel.web.form.commoncfg.CcCommonLangTypeForm;
import cn.jalsavel.web.form.commoncfg.CcMarketingIndexForm;
import cn.jalsavel.web.form.commoncfg.CcRobotKnowTypeForm;
import cn.jalsavel.web.form.crm.CrmClientTypeForm;
import cn.jalsavel.web.form.individual.PcAutoResponseForm;
import cn.jalsavel.web.form.individual.PcCustomerInfo;
import cn.jalsavel.web.form.individual.PcStatusResponseDetailForm;
import cn.jalsavel.web.form.individual.PcStatusResponseForm;
import cn.jalsavel.web.form.managecenter.McChatWinFontColorForm;
import cn.jalsavel.web.form.managecenter.McCompanySiteInfoForm;
import cn.jalsavel.web.form.managecenter.McDepartmentInfoForm;
import cn.jalsavel.web.form.managecenter.McVisitorCardColumnForm;
import cn.jalsavel.web.form.managecenter.McVisitorCardColumnSubForm;
import cn.jalsavel.web.form.onlinecs.OcCustomerSiteAndAreaForm;
import cn.jalsavel.web.form.onlinecs.OnlineCsVersionForm;
import cn.jalsavel.web.form.onlinecs.TdVisitorInfoForm;
import cn.jalsavel.web.form.onlinecs.TdVisitorInfoSubForm;
import cn.jalsavel.web.form.share.CsLoginNewForm1;
import cn.jalsavel.web.form.share.CsLoginNewForm2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.beanutils.BeanUtils;

/**
 * 本地内存资源服务：登录时缓存两个登录表单，之后的查询都由这里的缓存回答。
 * 表单一带本人、同事、站点等，表单二带账号的权限（Privileges 名）、公司已购的增值服务
 * （IncrementServices 名）和各板块资源。列表的 get 方法都返回新列表。
 */
public class LocalMemoryServiceImpl implements LocalMemoryService {

	/** 客服状态：离线 */
	private static final int CS_OFFLINE = 4;
	/** 访客状态：已离开 */
	private static final int VISITOR_LEFT = 6;

	/**
	 * Null until cacheLoginForm1 runs; before then the token, session key, version, chat colour
	 * and site-area getters return null.
	 */
	private CsLoginNewForm1 loginForm1;
	/**
	 * Null until cacheLoginForm2 runs, so isConfigEnabled, isConfigSet and isFeatureEnabled return
	 * false before then.
	 */
	private CsLoginNewForm2 loginForm2;

	/**
	 * The logged-in user. getCompanyId reads it, getCustomerById falls back to it, and
	 * getRecentCustomers uses its id to leave the user out.
	 */
	private PcCustomerInfo customerInfo;
	/**
	 * The list fields below start as the lists the login forms return and are replaced whole by
	 * their setters. Getters return shallow copies through copy, so callers share the elements but
	 * not the list.
	 */
	private List<PcAutoResponseForm> autoResponses;
	private CcMarketingIndexForm marketingIndex;
	private List<McVisitorCardColumnForm> visitorCardColumns;
	private List<McVisitorCardColumnSubForm> visitorCardSubColumns;
	private List<McCompanySiteInfoForm> companySites;
	private List<CrmClientTypeForm> clientTypes;
	private List<McDepartmentInfoForm> departments;
	private List<CcCommonLangTypeForm> commonLangTypes;
	private List<PcStatusResponseForm> statusResponses;
	private List<PcStatusResponseDetailForm> statusResponseDetails;
	private List<CcRobotKnowTypeForm> robotKnowTypes;

	/** 同事（含本人），按 customerId */
	private final Map<Integer, PcCustomerInfo> customers = new LinkedHashMap<Integer, PcCustomerInfo>();
	/** 访客，按 recId */
	private final Map<Long, TdVisitorInfoForm> tdVisitors = new LinkedHashMap<Long, TdVisitorInfoForm>();
	/** 打了标记的访客 recId */
	private final Set<Long> flaggedVisitors = new LinkedHashSet<Long>();
	/** 每个访客的计数，调用方直接读写这张表 */
	private final Map<Long, Integer> visitorCounters = new ConcurrentHashMap<Long, Integer>();
	/**
	 * A plain HashMap guarded by the instance lock. encodeConfigValue keeps its sequence numbers
	 * here beside the setIntConfig values.
	 */
	private final Map<String, Integer> intConfigs = new HashMap<String, Integer>();

	/**
	 * Sets customerInfo before rebuilding the colleague map. setCustomerInfos clears the old
	 * colleagues even when the new form carries no list.
	 */
	@Override
	public synchronized void cacheLoginForm1(CsLoginNewForm1 form) {
		loginForm1 = form;
		customerInfo = form.getCustomerInfo();
		companySites = form.getCompanySites();
		setCustomerInfos(form.getCustomerInfos());
	}

	/**
	 * Stores the form's list references in the fields, while loginForm2 itself keeps serving
	 * privileges and purchased services. Company sites are not set here; they come only from form
	 * one or setCompanySites.
	 */
	@Override
	public synchronized void cacheLoginForm2(CsLoginNewForm2 form) {
		loginForm2 = form;
		statusResponses = form.getStatusResponses();
		statusResponseDetails = form.getStatusResponseDetails();
		autoResponses = form.getAutoResponses();
		commonLangTypes = form.getCommonLangTypes();
		robotKnowTypes = form.getRobotKnowTypes();
		clientTypes = form.getClientTypes();
		departments = form.getDepartments();
		visitorCardColumns = form.getVisitorCardColumns();
		visitorCardSubColumns = form.getVisitorCardSubColumns();
		marketingIndex = form.getMarketingIndex();
	}

	/**
	 * 公司买了这项服务。
	 */
	@Override
	public boolean isFeatureEnabled(String featureKey) {
		// Has no lock of its own; isConfigSet takes the lock.
		return isConfigSet(featureKey);
	}

	@Override
	public synchronized String getUserToken() {
		return loginForm1 == null ? null : loginForm1.getUserToken();
	}

	@Override
	public synchronized Integer getCompanyId() {
		// Null both before a user is cached and when the cached user has no company id.
		return customerInfo == null ? null : customerInfo.getCompId();
	}

	@Override
	public synchronized String getSessionKey() {
		return loginForm1 == null ? null : loginForm1.getSessionKey();
	}

	@Override
	public synchronized PcCustomerInfo getCustomerInfo() {
		return customerInfo;
	}

	@Override
	public synchronized void setCustomerInfo(PcCustomerInfo customerInfo) {
		this.customerInfo = customerInfo;
	}

	@Override
	public synchronized List<PcAutoResponseForm> getAutoResponses() {
		// copy returns null, not an empty list, when nothing was cached.
		return copy(autoResponses);
	}

	@Override
	public synchronized void setAutoResponses(List<PcAutoResponseForm> autoResponseForms) {
		autoResponses = autoResponseForms;
	}

	@Override
	public synchronized OnlineCsVersionForm getOnlineCsVersion() {
		return loginForm1 == null ? null : loginForm1.getOnlineCsVersion();
	}

	@Override
	public synchronized void setMarketingIndex(CcMarketingIndexForm form) {
		marketingIndex = form;
	}

	@Override
	public synchronized CcMarketingIndexForm getMarketingIndex() {
		return marketingIndex;
	}

	// ---------------- 访客 ----------------

	@Override
	public synchronized void setTdVisitors(List<TdVisitorInfoForm> dialogVisitorForms) {
		// Clearing first means a null list leaves the cache empty. addTdVisitor drops entries
		// without a recId, and for a repeated recId the last form wins.
		tdVisitors.clear();
		if (dialogVisitorForms != null) {
			for (TdVisitorInfoForm form : dialogVisitorForms) {
				addTdVisitor(form);
			}
		}
	}

	/**
	 * 加入或替换访客，返回其 recId（没有 recId 的不缓存，返回 null）。
	 */
	@Override
	public synchronized Long addTdVisitor(TdVisitorInfoForm dialogVisitorForm) {
		if (dialogVisitorForm == null || dialogVisitorForm.getRecId() == null) {
			return null;
		}
		// Replacing an existing recId keeps its first position, because LinkedHashMap insertion
		// order ignores re-insertion. getTdVisitors therefore lists visitors in order of first
		// arrival.
		tdVisitors.put(dialogVisitorForm.getRecId(), dialogVisitorForm);
		return dialogVisitorForm.getRecId();
	}

	/**
	 * 把访客简要表单的同名属性复制到一个新的访客表单。
	 */
	@Override
	public TdVisitorInfoForm convertTdVisitor(TdVisitorInfoSubForm visitor) {
		// Reads no cached state, so it runs without the lock and does not add the result to the
		// cache.
		if (visitor == null) {
			return null;
		}
		TdVisitorInfoForm form = new TdVisitorInfoForm();
		try {
			// copyProperties(dest, orig) copies each property that is readable on the sub-form and
			// writable under the same name on the new form, converting types where it can.
			// Properties with no match keep their defaults.
			BeanUtils.copyProperties(form, visitor);
		} catch (Exception e) {
			// Reflection and conversion failures come out as this unchecked exception, which
			// carries the cause.
			throw new IllegalArgumentException("cannot convert visitor " + visitor, e);
		}
		return form;
	}

	@Override
	public synchronized Map<Long, TdVisitorInfoForm> getTdVisitorMap() {
		// A snapshot: later adds and removals do not show in it, although the form objects are the
		// cached ones.
		return new LinkedHashMap<Long, TdVisitorInfoForm>(tdVisitors);
	}

	@Override
	public synchronized List<TdVisitorInfoForm> getTdVisitors() {
		return new ArrayList<TdVisitorInfoForm>(tdVisitors.values());
	}

	@Override
	public synchronized TdVisitorInfoForm getTdVisitorById(Long visitorId) {
		return tdVisitors.get(visitorId);
	}

	/**
	 * 还没离开（状态不是 6）的访客。
	 */
	@Override
	public synchronized List<TdVisitorInfoForm> getActiveTdVisitors() {
		List<TdVisitorInfoForm> list = new ArrayList<TdVisitorInfoForm>();
		for (TdVisitorInfoForm form : tdVisitors.values()) {
			// A null status counts as active. Example: statuses 1, 6 and null keep the first and
			// the last.
			if (form.getCurStatus() == null || form.getCurStatus().intValue() != VISITOR_LEFT) {
				list.add(form);
			}
		}
		return list;
	}

	/**
	 * 当前由该客服接待的访客（curCsId 相同）。
	 */
	@Override
	public synchronized List<TdVisitorInfoForm> getTdVisitorsByCompany(Integer customerId) {
		List<TdVisitorInfoForm> list = new ArrayList<TdVisitorInfoForm>();
		for (TdVisitorInfoForm form : tdVisitors.values()) {
			// A null customerId gives an empty list rather than matching visitors whose curCsId is
			// null.
			if (customerId != null && customerId.equals(form.getCurCsId())) {
				list.add(form);
			}
		}
		return list;
	}

	@Override
	public synchronized TdVisitorInfoForm removeTdVisitor(Long visitorId) {
		// Removes only the form; the flag and the counter for this recId stay, unlike in
		// evictTdVisitor.
		return tdVisitors.remove(visitorId);
	}

	/**
	 * 按访客自己的标识（visitorId）找 recId，没有返回 null。
	 */
	@Override
	public synchronized Long getIdByKey(String customerIdKey) {
		Object[] entry = getKeyEntry(customerIdKey);
		// The lock is reentrant, so calling getKeyEntry while holding it does not block.
		return entry == null ? null : (Long) entry[0];
	}

	/**
	 * 按访客自己的标识（visitorId）找缓存项：{recId, TdVisitorInfoForm}，没有返回 null。
	 */
	@Override
	public synchronized Object[] getKeyEntry(String customerIdKey) {
		if (customerIdKey == null) {
			return null;
		}
		// Scans all visitors in a linear pass; when visitorIds repeat, the earliest-inserted
		// visitor wins.
		for (Map.Entry<Long, TdVisitorInfoForm> e : tdVisitors.entrySet()) {
			if (customerIdKey.equals(e.getValue().getVisitorId())) {
				return new Object[] { e.getKey(), e.getValue() };
			}
		}
		return null;
	}

	/**
	 * 去掉访客及其标记和计数。
	 */
	@Override
	public synchronized void evictTdVisitor(Long recId) {
		tdVisitors.remove(recId);
		removeVisitorEntry(recId);
	}

	@Override
	public synchronized void setVisitorFlag(Long recId, boolean flagged) {
		if (flagged) {
			// Flagging twice has no further effect, and a flag does not need the visitor to be
			// cached.
			flaggedVisitors.add(recId);
		} else {
			flaggedVisitors.remove(recId);
		}
	}

	@Override
	public synchronized Integer getIntConfig(String key) {
		return intConfigs.get(key);
	}

	@Override
	public synchronized void setIntConfig(String key, Integer count) {
		intConfigs.put(key, count);
	}

	/**
	 * 访客计数表本身（不是副本），按 recId。
	 */
	@Override
	public Map<Long, Integer> getVisitorCounters() {
		// Not synchronized: callers update the ConcurrentHashMap without this object's lock.
		return visitorCounters;
	}

	/**
	 * 去掉访客的标记和计数，访客表单保留。
	 */
	@Override
	public synchronized void removeVisitorEntry(Long visitorId) {
		flaggedVisitors.remove(visitorId);
		// ConcurrentHashMap rejects null keys, so remove(null) would throw; the LinkedHashSet
		// above accepts null.
		if (visitorId != null) {
			visitorCounters.remove(visitorId);
		}
	}

	@Override
	public synchronized void removeVisitorIds(Set<Long> recIds) {
		if (recIds != null) {
			// Clears only flags; counters and visitor forms are left.
			flaggedVisitors.removeAll(recIds);
		}
	}

	/**
	 * 打了标记的访客 recId。
	 */
	@Override
	public synchronized Set<Long> getVisitorIds() {
		return new LinkedHashSet<Long>(flaggedVisitors);
	}

	// ---------------- 权限与增值服务 ----------------

	/**
	 * 账号持有该权限（Privileges 名）。
	 */
	@Override
	public synchronized boolean isConfigEnabled(String sequence) {
		// Checks the form's current privilege collection on every call. No form or a null
		// collection gives false.
		return loginForm2 != null && loginForm2.getPrivileges() != null
				&& loginForm2.getPrivileges().contains(sequence);
	}

	/**
	 * 公司购买了该增值服务（IncrementServices 名）。
	 */
	@Override
	public synchronized boolean isConfigSet(String key) {
		return loginForm2 != null && loginForm2.getIncrementServices() != null
				&& loginForm2.getIncrementServices().contains(key);
	}

	// ---------------- 公司资料 ----------------

	@Override
	public synchronized List<McVisitorCardColumnForm> getVisitorCardColumns() {
		return copy(visitorCardColumns);
	}

	@Override
	public synchronized void setVisitorCardColumns(List<McVisitorCardColumnForm> visitorCardColumns) {
		this.visitorCardColumns = visitorCardColumns;
	}

	@Override
	public synchronized List<McVisitorCardColumnSubForm> getVisitorCardSubColumns() {
		return copy(visitorCardSubColumns);
	}

	@Override
	public synchronized void setVisitorCardSubColumns(List<McVisitorCardColumnSubForm> visitorCardSubColumns) {
		this.visitorCardSubColumns = visitorCardSubColumns;
	}

	@Override
	public synchronized List<McCompanySiteInfoForm> getCompanySites() {
		return copy(companySites);
	}

	@Override
	public synchronized void setCompanySites(List<McCompanySiteInfoForm> siteForms) {
		companySites = siteForms;
	}

	@Override
	public synchronized McCompanySiteInfoForm getCompanySite(Integer siteId) {
		// Returns the cached element itself, the first one whose siteId matches. A null id or no
		// list gives null.
		if (companySites != null && siteId != null) {
			for (McCompanySiteInfoForm site : companySites) {
				if (siteId.equals(site.getSiteId())) {
					return site;
				}
			}
		}
		return null;
	}

	@Override
	public synchronized List<OcCustomerSiteAndAreaForm> getCustomerSiteAreas() {
		// Null when form one is missing or its list is null; otherwise a fresh list.
		return loginForm1 == null ? null : copy(loginForm1.getCustomerSiteAreas());
	}

	@Override
	public synchronized String getSiteName(Integer siteId) {
		// An unknown site and a site with no name both give null.
		McCompanySiteInfoForm site = getCompanySite(siteId);
		return site == null ? null : site.getSiteName();
	}

	@Override
	public synchronized McChatWinFontColorForm getChatFontColor() {
		return loginForm1 == null ? null : loginForm1.getChatFontColor();
	}

	@Override
	public synchronized List<CrmClientTypeForm> getClientTypes() {
		return copy(clientTypes);
	}

	@Override
	public synchronized void setClientTypes(List<CrmClientTypeForm> clientTypes) {
		this.clientTypes = clientTypes;
	}

	@Override
	public synchronized CrmClientTypeForm getClientType(Integer clientTypeId) {
		if (clientTypes != null && clientTypeId != null) {
			for (CrmClientTypeForm type : clientTypes) {
				// Returns the first entry with an equal typeid; the element is shared with the
				// cache.
				if (clientTypeId.equals(type.getTypeid())) {
					return type;
				}
			}
		}
		return null;
	}

	@Override
	public synchronized List<McDepartmentInfoForm> getDepartments() {
		return copy(departments);
	}

	@Override
	public synchronized void setDepartments(List<McDepartmentInfoForm> departmentInfoForms) {
		departments = departmentInfoForms;
	}

	// ---------------- 客服（同事） ----------------

	/**
	 * 替换缓存的客服列表（公司的全部客服，可含本人）。
	 */
	@Override
	public synchronized void setCustomerInfos(List<PcCustomerInfo> customerInfos) {
		// Clears, then fills. Ids absent from the new list disappear. Null entries and entries
		// without a customerId are skipped. A repeated id keeps the last info at the first
		// position.
		customers.clear();
		if (customerInfos != null) {
			for (PcCustomerInfo info : customerInfos) {
				if (info != null && info.getCustomerId() != null) {
					customers.put(info.getCustomerId(), info);
				}
			}
		}
	}

	@Override
	public synchronized List<PcCustomerInfo> getAllCustomerInfos() {
		return new ArrayList<PcCustomerInfo>(customers.values());
	}

	/**
	 * 状态为在线、忙碌或离开（1-3）的客服。
	 */
	@Override
	public synchronized List<PcCustomerInfo> getOnlineCustomers() {
		List<PcCustomerInfo> list = new ArrayList<PcCustomerInfo>();
		for (PcCustomerInfo info : customers.values()) {
			Integer status = info.getPCCustomerStatus();
			// Keeps 1, 2 and 3; drops null, 0, negatives and anything from 4 upward.
			if (status != null && status.intValue() >= 1 && status.intValue() < CS_OFFLINE) {
				list.add(info);
			}
		}
		return list;
	}

	/**
	 * 客服的昵称，没有昵称时用登录名；不认识的 id 返回 null。
	 */
	@Override
	public synchronized String getCustomerName(Integer customerId) {
		PcCustomerInfo info = getCustomerById(customerId);
		if (info == null) {
			return null;
		}
		String nickName = info.getNickName();
		// A nickname made only of spaces counts as missing. Example: nickName "  " with userName
		// "cs01" returns "cs01".
		return nickName != null && nickName.trim().length() > 0 ? nickName : info.getUserName();
	}

	/**
	 * 与 getAllCustomerInfos 相同：公司的全部客服。
	 */
	@Override
	public List<PcCustomerInfo> getCustomerInfoList() {
		// Takes no lock itself; getAllCustomerInfos takes it.
		return getAllCustomerInfos();
	}

	@Override
	public synchronized void removeCustomers(List<Integer> customerIds) {
		if (customerIds != null) {
			for (Integer id : customerIds) {
				customers.remove(id);
			}
		}
	}

	/**
	 * 按 id 找客服；本人不在列表里时也能找到。
	 */
	@Override
	public synchronized PcCustomerInfo getCustomerById(Integer customerId) {
		if (customerId == null) {
			return null;
		}
		PcCustomerInfo info = customers.get(customerId);
		// Example: if user 7 is cached as customerInfo but not as a colleague, id 7 returns
		// customerInfo. An id 8 missing from both returns null.
		if (info == null && customerInfo != null && customerId.equals(customerInfo.getCustomerId())) {
			info = customerInfo;
		}
		return info;
	}

	@Override
	public synchronized List<Integer> getCustomerIds() {
		return new ArrayList<Integer>(customers.keySet());
	}

	/**
	 * 清掉这些客服的在线状态（置为离线 4）。
	 */
	@Override
	public synchronized void clearCustomerFlags(List<Integer> customerIds) {
		if (customerIds != null) {
			for (Integer id : customerIds) {
				// Changes only ids present in the colleague map. The object is modified in place,
				// so lists already handed out see the offline status, and getOnlineCustomers stops
				// returning these colleagues.
				PcCustomerInfo info = customers.get(id);
				if (info != null) {
					info.setPCCustomerStatus(Integer.valueOf(CS_OFFLINE));
				}
			}
		}
	}

	/**
	 * 同事：除本人外的全部客服，每人一行显示在访客列表里。
	 */
	@Override
	public synchronized List<PcCustomerInfo> getRecentCustomers() {
		Integer myId = customerInfo == null ? null : customerInfo.getCustomerId();
		List<PcCustomerInfo> list = new ArrayList<PcCustomerInfo>();
		for (PcCustomerInfo info : customers.values()) {
			// setCustomerInfos never stores a null id, so calling equals on the key cannot hit a
			// null. With no cached user, myId is null and every colleague is kept.
			if (!info.getCustomerId().equals(myId)) {
				list.add(info);
			}
		}
		return list;
	}

	// ---------------- 常用语类别、自动回复、机器人类别 ----------------

	@Override
	public synchronized void setCommonLangTypes(List<CcCommonLangTypeForm> commonLangTypeForms) {
		commonLangTypes = commonLangTypeForms;
	}

	@Override
	public synchronized List<CcCommonLangTypeForm> getCommonLangTypes() {
		return copy(commonLangTypes);
	}

	/**
	 * 按父类别、所属（belongType）和所有者（compCsId）筛选类别；参数为 null 的条件不筛。
	 */
	@Override
	public synchronized List<CcCommonLangTypeForm> findCommonLangTypes(Integer parentId, Integer systemType, String adminCompanyId) {
		List<CcCommonLangTypeForm> list = new ArrayList<CcCommonLangTypeForm>();
		if (commonLangTypes == null) {
			return list;
		}
		for (CcCommonLangTypeForm type : commonLangTypes) {
			// Each non-null argument narrows the result. Example: parentId 3, systemType null and
			// adminCompanyId "12" keep the types with pid 3 and compCsId 12, whatever their
			// belongType.
			if (parentId != null && !parentId.equals(type.getPid())) {
				continue;
			}
			if (systemType != null && !systemType.equals(type.getBelongType())) {
				continue;
			}
			// compCsId is turned into text before the comparison, which is why the company id
			// arrives as a string.
			if (adminCompanyId != null && !adminCompanyId.equals(String.valueOf(type.getCompCsId()))) {
				continue;
			}
			list.add(type);
		}
		return list;
	}

	@Override
	public synchronized List<PcStatusResponseForm> getStatusResponses() {
		return copy(statusResponses);
	}

	@Override
	public synchronized List<PcStatusResponseDetailForm> getStatusResponseDetails() {
		return copy(statusResponseDetails);
	}

	@Override
	public synchronized void setStatusResponses(List<PcStatusResponseForm> statusResponseForms) {
		statusResponses = statusResponseForms;
	}

	@Override
	public synchronized void setStatusResponseDetails(List<PcStatusResponseDetailForm> statusResponseDetailForms) {
		statusResponseDetails = statusResponseDetailForms;
	}

	@Override
	public synchronized List<CcRobotKnowTypeForm> getRobotKnowTypes() {
		return copy(robotKnowTypes);
	}

	@Override
	public synchronized void setRobotKnowTypes(List<CcRobotKnowTypeForm> robotKnowTypes) {
		this.robotKnowTypes = robotKnowTypes;
	}

	/**
	 * 公司范围的配置键：adminCompanyId + "#" + value。isNext 时把该键在 getIntConfig 里的序号加一，
	 * 返回键 + "#" + 新序号。
	 */
	@Override
	public synchronized String encodeConfigValue(String value, boolean isNext, String adminCompanyId) {
		// Example: value "lang" and company "12". With isNext false it returns "12#lang". The
		// first isNext call stores 1 and returns "12#lang#1", and the next returns "12#lang#2".
		String key = adminCompanyId + "#" + value;
		if (!isNext) {
			return key;
		}
		Integer seq = intConfigs.get(key);
		// Starts at 1 when the key has no entry; a value stored earlier by setIntConfig is
		// continued from.
		int next = seq == null ? 1 : seq.intValue() + 1;
		intConfigs.put(key, Integer.valueOf(next));
		return key + "#" + next;
	}

	private static <T> List<T> copy(List<T> list) {
		// Shallow copy: null stays null and the elements are shared.
		return list == null ? null : new ArrayList<T>(list);
	}
}
