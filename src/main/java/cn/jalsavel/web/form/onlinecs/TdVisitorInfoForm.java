/*
 * A serializable bean for a visitor currently being tracked: identity, assigned staff and status,
 * group and type, traffic source, device and price text, visit counters and times, and several
 * yes/no flags. All twenty-two fields are nullable boxed or reference types with plain accessors,
 * so nothing is computed or checked here.
 */
package cn.jalsavel.web.form.onlinecs;

import java.io.Serializable;
import java.util.Date;

/**
 * 当前访客。curStatus：1 对话中，2 转接中，3 邀请中，4 等待接入，5 浏览中，6 已离开。
 */
public class TdVisitorInfoForm implements Serializable {

	private static final long serialVersionUID = 1L;

	private Long recId;
	private String visitorId;
	private String visitorName;
	/**
	 * Nothing ties curCsId to curStatus. Setting the status to 6 does not clear the staff id, so
	 * callers must update both fields themselves.
	 */
	private Integer curCsId;
	/**
	 * This boxed Integer has no range check, so values outside 1 to 6, or null, are stored as
	 * given.
	 */
	private Integer curStatus;
	private Integer groupId;
	private Integer cusTypeId;
	private Integer sourceType;
	private String sourceUrl;
	private String searchEngine;
	private String terminalType;
	/**
	 * terminalType and priceLevel are strings, so any numeric comparison of them needs parsing by
	 * the caller.
	 */
	private String priceLevel;
	private Integer totalVisitTime;
	private Integer curVisitorPages;
	/**
	 * dialogType is a String while sourceType is an Integer, so the two type codes cannot be
	 * compared directly.
	 */
	private String dialogType;
	/**
	 * leaveTime, firstVisitTime and preVisitTime share no ordering rule here; each is set on its
	 * own.
	 */
	private Date leaveTime;
	private Date firstVisitTime;
	private Date preVisitTime;
	/**
	 * Four boxed Boolean flags follow, and each can be null. Test them with
	 * Boolean.TRUE.equals(...) rather than unboxing, which throws on null.
	 */
	private Boolean hasFreePhone;
	private Boolean ifKeyword;
	private Boolean isRobotReceive;
	private Boolean onceInvite;

	public TdVisitorInfoForm() {
	}

	public Long getRecId() {
		return recId;
	}

	public void setRecId(Long recId) {
		this.recId = recId;
	}

	public String getVisitorId() {
		return visitorId;
	}

	public void setVisitorId(String visitorId) {
		this.visitorId = visitorId;
	}

	public String getVisitorName() {
		return visitorName;
	}

	public void setVisitorName(String visitorName) {
		this.visitorName = visitorName;
	}

	public Integer getCurCsId() {
		return curCsId;
	}

	public void setCurCsId(Integer curCsId) {
		this.curCsId = curCsId;
	}

	public Integer getCurStatus() {
		return curStatus;
	}

	public void setCurStatus(Integer curStatus) {
		this.curStatus = curStatus;
	}

	public Integer getGroupId() {
		return groupId;
	}

	public void setGroupId(Integer groupId) {
		this.groupId = groupId;
	}

	public Integer getCusTypeId() {
		return cusTypeId;
	}

	public void setCusTypeId(Integer cusTypeId) {
		this.cusTypeId = cusTypeId;
	}

	public Integer getSourceType() {
		return sourceType;
	}

	public void setSourceType(Integer sourceType) {
		this.sourceType = sourceType;
	}

	public String getSourceUrl() {
		return sourceUrl;
	}

	public void setSourceUrl(String sourceUrl) {
		this.sourceUrl = sourceUrl;
	}

	public String getSearchEngine() {
		return searchEngine;
	}

	public void setSearchEngine(String searchEngine) {
		this.searchEngine = searchEngine;
	}

	public String getTerminalType() {
		return terminalType;
	}

	public void setTerminalType(String terminalType) {
		this.terminalType = terminalType;
	}

	public String getPriceLevel() {
		return priceLevel;
	}

	public void setPriceLevel(String priceLevel) {
		this.priceLevel = priceLevel;
	}

	public Integer getTotalVisitTime() {
		return totalVisitTime;
	}

	public void setTotalVisitTime(Integer totalVisitTime) {
		this.totalVisitTime = totalVisitTime;
	}

	public Integer getCurVisitorPages() {
		return curVisitorPages;
	}

	public void setCurVisitorPages(Integer curVisitorPages) {
		this.curVisitorPages = curVisitorPages;
	}

	public String getDialogType() {
		return dialogType;
	}

	public void setDialogType(String dialogType) {
		this.dialogType = dialogType;
	}

	/**
	 * Date getters return the stored reference, so mutating the result changes this bean.
	 */
	public Date getLeaveTime() {
		return leaveTime;
	}

	public void setLeaveTime(Date leaveTime) {
		this.leaveTime = leaveTime;
	}

	public Date getFirstVisitTime() {
		return firstVisitTime;
	}

	public void setFirstVisitTime(Date firstVisitTime) {
		this.firstVisitTime = firstVisitTime;
	}

	public Date getPreVisitTime() {
		return preVisitTime;
	}

	public void setPreVisitTime(Date preVisitTime) {
		this.preVisitTime = preVisitTime;
	}

	public Boolean getHasFreePhone() {
		return hasFreePhone;
	}

	public void setHasFreePhone(Boolean hasFreePhone) {
		this.hasFreePhone = hasFreePhone;
	}

	public Boolean getIfKeyword() {
		return ifKeyword;
	}

	public void setIfKeyword(Boolean ifKeyword) {
		this.ifKeyword = ifKeyword;
	}

	public Boolean getIsRobotReceive() {
		return isRobotReceive;
	}

	public void setIsRobotReceive(Boolean isRobotReceive) {
		this.isRobotReceive = isRobotReceive;
	}

	public Boolean getOnceInvite() {
		return onceInvite;
	}

	public void setOnceInvite(Boolean onceInvite) {
		this.onceInvite = onceInvite;
	}
}
