/*
 * A serializable bean describing a visitor from history: identity, previous staff and visit times,
 * traffic source, the site visited, and browser environment details. Every field is a nullable
 * boxed or reference type, read and written only through its plain accessor. A fresh instance
 * therefore has all twenty-five fields null, and none is derived from another.
 */
package cn.jalsavel.web.form.onlinecs;

import java.io.Serializable;
import java.util.Date;

/**
 * 历史访客信息。
 */
public class OcHdVisitorInfoForm implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * recId is a Long record key, while visitorId is text. The two are stored independently, and
	 * nothing here keeps them consistent.
	 */
	private Long recId;
	private String visitorId;
	private String visitorName;
	private Integer preCsId;
	/**
	 * Three Date fields give the first, previous and current-entry times. Nothing enforces their
	 * order, so do not assume firstVisitTime comes before preVisitTime.
	 */
	private Date firstVisitTime;
	private Date preVisitTime;
	private Date curEnterTime;
	/**
	 * This is a boxed Integer with no unit stated in this class. Null means unknown, which is not
	 * the same as zero.
	 */
	private Integer totalVisitTime;
	private Integer preVisitPages;
	private String info;
	private String sourceProvince;
	/**
	 * The IP is stored as text, so both IPv4 and IPv6 forms fit without conversion. sourceIpInfo
	 * is separate descriptive text and is not derived from this field here.
	 */
	private String sourceIp;
	private String sourceIpInfo;
	private String sourceDomain;
	/**
	 * sourceType is an integer code whose meanings are not defined in this class.
	 */
	private Integer sourceType;
	private String sourceUrl;
	private String searchEngine;
	private String keyword;
	private String diaPage;
	/**
	 * This has the same Integer type as siteId in McCompanySiteInfoForm. Because both are boxed,
	 * compare them with equals rather than ==, which checks object identity and can fail for
	 * values outside the Integer cache.
	 */
	private Integer siteId;
	private String resolution;
	private String displayColor;
	private String operatingSystem;
	private String browser;
	private String language;

	public OcHdVisitorInfoForm() {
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

	public Integer getPreCsId() {
		return preCsId;
	}

	public void setPreCsId(Integer preCsId) {
		this.preCsId = preCsId;
	}

	/**
	 * Returns the stored Date itself, not a copy, so changes made by the caller show up in this
	 * bean.
	 */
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

	public Date getCurEnterTime() {
		return curEnterTime;
	}

	public void setCurEnterTime(Date curEnterTime) {
		this.curEnterTime = curEnterTime;
	}

	public Integer getTotalVisitTime() {
		return totalVisitTime;
	}

	public void setTotalVisitTime(Integer totalVisitTime) {
		this.totalVisitTime = totalVisitTime;
	}

	public Integer getPreVisitPages() {
		return preVisitPages;
	}

	public void setPreVisitPages(Integer preVisitPages) {
		this.preVisitPages = preVisitPages;
	}

	public String getInfo() {
		return info;
	}

	public void setInfo(String info) {
		this.info = info;
	}

	public String getSourceProvince() {
		return sourceProvince;
	}

	public void setSourceProvince(String sourceProvince) {
		this.sourceProvince = sourceProvince;
	}

	public String getSourceIp() {
		return sourceIp;
	}

	public void setSourceIp(String sourceIp) {
		this.sourceIp = sourceIp;
	}

	public String getSourceIpInfo() {
		return sourceIpInfo;
	}

	public void setSourceIpInfo(String sourceIpInfo) {
		this.sourceIpInfo = sourceIpInfo;
	}

	public String getSourceDomain() {
		return sourceDomain;
	}

	public void setSourceDomain(String sourceDomain) {
		this.sourceDomain = sourceDomain;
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

	public String getKeyword() {
		return keyword;
	}

	public void setKeyword(String keyword) {
		this.keyword = keyword;
	}

	public String getDiaPage() {
		return diaPage;
	}

	public void setDiaPage(String diaPage) {
		this.diaPage = diaPage;
	}

	public Integer getSiteId() {
		return siteId;
	}

	public void setSiteId(Integer siteId) {
		this.siteId = siteId;
	}

	public String getResolution() {
		return resolution;
	}

	public void setResolution(String resolution) {
		this.resolution = resolution;
	}

	public String getDisplayColor() {
		return displayColor;
	}

	public void setDisplayColor(String displayColor) {
		this.displayColor = displayColor;
	}

	public String getOperatingSystem() {
		return operatingSystem;
	}

	public void setOperatingSystem(String operatingSystem) {
		this.operatingSystem = operatingSystem;
	}

	public String getBrowser() {
		return browser;
	}

	public void setBrowser(String browser) {
		this.browser = browser;
	}

	public String getLanguage() {
		return language;
	}

	public void setLanguage(String language) {
		this.language = language;
	}
}
