/*
 * Declares the in-memory store that holds login results and cached configuration for the running
 * client. It covers session identifiers, the logged-in customer, auto and status replies, visitor
 * and customer lists, sites, departments, client types, common-language and robot-knowledge types,
 * and privilege checks. Most entries are getter and setter pairs over lists, with extra lookups by
 * id. SystemTrayMenu reads privileges through isConfigEnabled and isConfigSet and its auto-reply
 * list through getStatusResponses.
 */
package cn.jalsavel.service.local;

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

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 本地内存资源服务。
 */
public interface LocalMemoryService {
	
	/**
	 * 缓存第一次登录资源。
	 * @param csLoginNewForm1
	 */
	public void cacheLoginForm1(CsLoginNewForm1 csLoginNewForm1);
	
	/**
	 * 缓存用户权限板块资源。
	 * @param csLoginNewForm2
	 */
	public void cacheLoginForm2(CsLoginNewForm2 csLoginNewForm2);
	
	
	public boolean isFeatureEnabled(String featureKey);
	
	
	public String getUserToken();
	
	public Integer getCompanyId();
	
	
	public String getSessionKey();
	
	public PcCustomerInfo getCustomerInfo();
	
	public void setCustomerInfo(PcCustomerInfo customerInfo);
	
	
	public List<PcAutoResponseForm> getAutoResponses();
	
	public void setAutoResponses(List<PcAutoResponseForm> autoResponseForms);
	
	
	public OnlineCsVersionForm getOnlineCsVersion();
	
	
	public void setMarketingIndex(CcMarketingIndexForm form);
	
	public CcMarketingIndexForm getMarketingIndex();
	
	
	public void setTdVisitors(List<TdVisitorInfoForm> dialogVisitorForms);
	
	/**
	 * Returns a Long, unlike setTdVisitors, which returns nothing.
	 */
	public Long addTdVisitor(TdVisitorInfoForm dialogVisitorForm);
	
	public TdVisitorInfoForm convertTdVisitor(TdVisitorInfoSubForm visitor);
	
	/**
	 * Keyed by Long visitor id, the same type getTdVisitorById and removeTdVisitor take.
	 */
	public Map<Long, TdVisitorInfoForm> getTdVisitorMap();
	
	public List<TdVisitorInfoForm> getTdVisitors();
	
	public TdVisitorInfoForm getTdVisitorById(Long visitorId);
	
	public List<TdVisitorInfoForm>getActiveTdVisitors();
	
	public List<TdVisitorInfoForm> getTdVisitorsByCompany(Integer customerId);
	
	/**
	 * Returns a TdVisitorInfoForm rather than void, so callers can use the removed entry.
	 */
	public TdVisitorInfoForm removeTdVisitor(Long visitorId);
	
	public Long getIdByKey(String customerIdKey);
	
	/**
	 * Returns an untyped Object array, so callers must know its layout and cast each element.
	 */
	public Object[] getKeyEntry(String customerIdKey);
	
	public void evictTdVisitor(Long recId);
	
	public void setVisitorFlag(Long recId,boolean flagged);
	
	public Integer getIntConfig(String key);
	
	/**
	 * Setter paired with getIntConfig; both use boxed Integer values.
	 */
	public void setIntConfig(String key,Integer count);
	
	public Map<Long, Integer> getVisitorCounters();
	
	
	/**
	 * SystemTrayMenu passes enum names from Privileges here, such as the history and leave-word
	 * query privileges.
	 */
	public boolean isConfigEnabled(String sequence);
	
	/**
	 * SystemTrayMenu passes IncrementServices names here, combined with an isConfigEnabled check.
	 */
	public boolean isConfigSet(String key);
	
	
	public List<McVisitorCardColumnForm> getVisitorCardColumns();
	
	public void setVisitorCardColumns(List<McVisitorCardColumnForm> visitorCardColumns);
	
	
	public List<McVisitorCardColumnSubForm> getVisitorCardSubColumns();
	
	public void setVisitorCardSubColumns(List<McVisitorCardColumnSubForm> visitorCardSubColumns);
	
	
	public List<McCompanySiteInfoForm> getCompanySites();
	
	public void setCompanySites(List<McCompanySiteInfoForm> siteForms);
	
	public McCompanySiteInfoForm getCompanySite(Integer siteId);
	
	public List<OcCustomerSiteAndAreaForm> getCustomerSiteAreas();
	
	public String getSiteName(Integer siteId);
	
	public McChatWinFontColorForm getChatFontColor();
	
	
	public List<CrmClientTypeForm> getClientTypes();
	
	public void setClientTypes(List<CrmClientTypeForm> clientTypes);
	
	public CrmClientTypeForm getClientType(Integer clientTypeId);
	
	
	public List<McDepartmentInfoForm> getDepartments();
	
	public void setDepartments(List<McDepartmentInfoForm> departmentInfoForms);
	
	
	public void setCustomerInfos(List<PcCustomerInfo> customerInfos);
	
	public List<PcCustomerInfo> getAllCustomerInfos();
	
	public List<PcCustomerInfo> getOnlineCustomers();
	
	public String getCustomerName(Integer customerId);
	
	public List<PcCustomerInfo>getCustomerInfoList();
	
	public void removeCustomers(List<Integer> customerIds);
	
	public PcCustomerInfo getCustomerById(Integer customerId);
	
	public List<Integer> getCustomerIds();
	
	public void clearCustomerFlags(List<Integer> customerIds);
	
	public List<PcCustomerInfo> getRecentCustomers();
	
	
	public void setCommonLangTypes(List<CcCommonLangTypeForm> commonLangTypeForms);
	
	public List<CcCommonLangTypeForm> getCommonLangTypes();
	
	public List<CcCommonLangTypeForm> findCommonLangTypes(Integer parentId, Integer systemType,String adminCompanyId);
	
	
	/**
	 * SystemTrayMenu treats a null or empty result as having no auto-reply entries.
	 */
	public List<PcStatusResponseForm> getStatusResponses();
	
	public List<PcStatusResponseDetailForm> getStatusResponseDetails();
	
	public void setStatusResponses(List<PcStatusResponseForm> statusResponseForms);
	
	public void setStatusResponseDetails(List<PcStatusResponseDetailForm> statusResponseDetailForms);
	
	
	
	// 机器人知识库类别管理
	
	public List<CcRobotKnowTypeForm> getRobotKnowTypes();
	
	public void setRobotKnowTypes(List<CcRobotKnowTypeForm> robotKnowTypes);
	
	/**
	 * The boolean and the admin company id are passed straight through with the value.
	 */
	public String encodeConfigValue(String value, boolean isNext, String adminCompanyId);
	
	public void removeVisitorEntry(Long visitorId);
	
	public void removeVisitorIds(Set<Long> recIds);
	
	/**
	 * Returns visitor ids as a Set of Long, the same type removeVisitorIds accepts.
	 */
	public Set<Long> getVisitorIds();
}
