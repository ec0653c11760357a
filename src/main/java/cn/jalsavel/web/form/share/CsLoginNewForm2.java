/*
 * Holds the second login reply: granted privilege names, bought increment-service names, a list of
 * forms for each panel and one marketing-index form, all set and read through plain accessors with
 * no checks. The getters return the stored objects themselves. The tests rely on this: they fetch
 * a form through the cs_login2 action, add a service name to the list from getIncrementServices,
 * pass the same form to LocalMemoryService.cacheLoginForm2, and later remove the name again. It is
 * Serializable, so the fields below make up its serialized shape.
 */
package cn.jalsavel.web.form.share;

import cn.jalsavel.web.form.commoncfg.CcCommonLangTypeForm;
import cn.jalsavel.web.form.commoncfg.CcMarketingIndexForm;
import cn.jalsavel.web.form.commoncfg.CcRobotKnowTypeForm;
import cn.jalsavel.web.form.crm.CrmClientTypeForm;
import cn.jalsavel.web.form.individual.PcAutoResponseForm;
import cn.jalsavel.web.form.individual.PcStatusResponseDetailForm;
import cn.jalsavel.web.form.individual.PcStatusResponseForm;
import cn.jalsavel.web.form.managecenter.McDepartmentInfoForm;
import cn.jalsavel.web.form.managecenter.McVisitorCardColumnForm;
import cn.jalsavel.web.form.managecenter.McVisitorCardColumnSubForm;

import java.io.Serializable;
import java.util.List;

/**
 * 登录应答二：权限、已购增值服务及各板块资源。由 LocalMemoryService.cacheLoginForm2 缓存。
 */
public class CsLoginNewForm2 implements Serializable {

	/**
	 * Kept at 1 so that Java serialization still reads back a stream written with fields added or
	 * removed; fields missing from the stream stay null.
	 */
	private static final long serialVersionUID = 1L;

	// Privileges 名称
	private List<String> privileges;
	// 已购 IncrementServices 名称
	private List<String> incrementServices;
	/**
	 * Like every field here, it is null until its setter runs, and its getter returns it
	 * unchecked, so a caller that adds to a list must know the list was set.
	 */
	private List<PcStatusResponseForm> statusResponses;
	private List<PcStatusResponseDetailForm> statusResponseDetails;
	private List<PcAutoResponseForm> autoResponses;
	private List<CcCommonLangTypeForm> commonLangTypes;
	private List<CcRobotKnowTypeForm> robotKnowTypes;
	private List<CrmClientTypeForm> clientTypes;
	private List<McDepartmentInfoForm> departments;
	private List<McVisitorCardColumnForm> visitorCardColumns;
	private List<McVisitorCardColumnSubForm> visitorCardSubColumns;
	private CcMarketingIndexForm marketingIndex;

	public CsLoginNewForm2() {
	}

	public List<String> getPrivileges() {
		return privileges;
	}

	/**
	 * Stores the caller's list as is, so later changes to that list show through getPrivileges;
	 * the same holds for each list setter below.
	 */
	public void setPrivileges(List<String> privileges) {
		this.privileges = privileges;
	}

	public List<String> getIncrementServices() {
		return incrementServices;
	}

	public void setIncrementServices(List<String> incrementServices) {
		this.incrementServices = incrementServices;
	}

	public List<PcStatusResponseForm> getStatusResponses() {
		return statusResponses;
	}

	public void setStatusResponses(List<PcStatusResponseForm> statusResponses) {
		this.statusResponses = statusResponses;
	}

	public List<PcStatusResponseDetailForm> getStatusResponseDetails() {
		return statusResponseDetails;
	}

	public void setStatusResponseDetails(List<PcStatusResponseDetailForm> statusResponseDetails) {
		this.statusResponseDetails = statusResponseDetails;
	}

	public List<PcAutoResponseForm> getAutoResponses() {
		return autoResponses;
	}

	public void setAutoResponses(List<PcAutoResponseForm> autoResponses) {
		this.autoResponses = autoResponses;
	}

	public List<CcCommonLangTypeForm> getCommonLangTypes() {
		return commonLangTypes;
	}

	public void setCommonLangTypes(List<CcCommonLangTypeForm> commonLangTypes) {
		this.commonLangTypes = commonLangTypes;
	}

	public List<CcRobotKnowTypeForm> getRobotKnowTypes() {
		return robotKnowTypes;
	}

	public void setRobotKnowTypes(List<CcRobotKnowTypeForm> robotKnowTypes) {
		this.robotKnowTypes = robotKnowTypes;
	}

	public List<CrmClientTypeForm> getClientTypes() {
		return clientTypes;
	}

	public void setClientTypes(List<CrmClientTypeForm> clientTypes) {
		this.clientTypes = clientTypes;
	}

	public List<McDepartmentInfoForm> getDepartments() {
		return departments;
	}

	public void setDepartments(List<McDepartmentInfoForm> departments) {
		this.departments = departments;
	}

	public List<McVisitorCardColumnForm> getVisitorCardColumns() {
		return visitorCardColumns;
	}

	public void setVisitorCardColumns(List<McVisitorCardColumnForm> visitorCardColumns) {
		this.visitorCardColumns = visitorCardColumns;
	}

	public List<McVisitorCardColumnSubForm> getVisitorCardSubColumns() {
		return visitorCardSubColumns;
	}

	public void setVisitorCardSubColumns(List<McVisitorCardColumnSubForm> visitorCardSubColumns) {
		this.visitorCardSubColumns = visitorCardSubColumns;
	}

	/**
	 * The only field that is not a list; it stays null unless setMarketingIndex is called.
	 */
	public CcMarketingIndexForm getMarketingIndex() {
		return marketingIndex;
	}

	public void setMarketingIndex(CcMarketingIndexForm marketingIndex) {
		this.marketingIndex = marketingIndex;
	}
}
