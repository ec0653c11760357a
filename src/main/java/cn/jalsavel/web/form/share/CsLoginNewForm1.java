/*
 * A serializable aggregate returned at login. It bundles session tokens, the signed-in staff
 * member and their colleagues, company sites and site areas, chat colours, client version info,
 * connection tuning and server addresses. It only composes the other forms by reference: setters
 * store the given objects and lists as they are, and getters return those same references. Changes
 * made through one holder therefore show up everywhere the object is shared.
 */
package cn.jalsavel.web.form.share;

import cn.jalsavel.web.form.individual.PcCustomerInfo;
import cn.jalsavel.web.form.managecenter.McChatWinFontColorForm;
import cn.jalsavel.web.form.managecenter.McCompanySiteInfoForm;
import cn.jalsavel.web.form.onlinecs.OcCustomerSiteAndAreaForm;
import cn.jalsavel.web.form.onlinecs.OnlineCsCustomeForm;
import cn.jalsavel.web.form.onlinecs.OnlineCsVersionForm;

import java.io.Serializable;
import java.util.List;

/**
 * 登录应答一：会话、本人与同事、站点、连接地址。由 LocalMemoryService.cacheLoginForm1 缓存。
 */
public class CsLoginNewForm1 implements Serializable {

	/**
	 * Nested forms are serialized along with this one, so each must also be Serializable. Every
	 * nested form type imported here implements it, and the List fields also need a list
	 * implementation that is serializable.
	 */
	private static final long serialVersionUID = 1L;

	private String userToken;
	private String sessionKey;
	// 本人
	private PcCustomerInfo customerInfo;
	// 公司全部客服（含本人）
	private List<PcCustomerInfo> customerInfos;
	/**
	 * On a fresh instance, list fields are null rather than empty, so callers should check for
	 * null before iterating.
	 */
	private List<McCompanySiteInfoForm> companySites;
	private List<OcCustomerSiteAndAreaForm> customerSiteAreas;
	private McChatWinFontColorForm chatFontColor;
	private OnlineCsVersionForm onlineCsVersion;
	// socket 参数，交给 MainClient.setCsForm
	private OnlineCsCustomeForm csForm;
	// MainClient.setServerAddress(socketMainIp, socketSpareIp, socketPort)
	private String socketMainIp;
	// 备用 ip，逗号分隔
	private String socketSpareIp;
	/**
	 * A boxed Integer port, null until set. Valid TCP ports lie in 0 to 65535, but no range is
	 * checked here.
	 */
	private Integer socketPort;
	/**
	 * Three host strings for separate services, stored as given with no scheme or port parsing.
	 */
	private String coreHost;
	private String bsHost;
	private String fileHost;

	public CsLoginNewForm1() {
	}

	public String getUserToken() {
		return userToken;
	}

	public void setUserToken(String userToken) {
		this.userToken = userToken;
	}

	public String getSessionKey() {
		return sessionKey;
	}

	public void setSessionKey(String sessionKey) {
		this.sessionKey = sessionKey;
	}

	public PcCustomerInfo getCustomerInfo() {
		return customerInfo;
	}

	public void setCustomerInfo(PcCustomerInfo customerInfo) {
		this.customerInfo = customerInfo;
	}

	public List<PcCustomerInfo> getCustomerInfos() {
		return customerInfos;
	}

	public void setCustomerInfos(List<PcCustomerInfo> customerInfos) {
		this.customerInfos = customerInfos;
	}

	public List<McCompanySiteInfoForm> getCompanySites() {
		return companySites;
	}

	public void setCompanySites(List<McCompanySiteInfoForm> companySites) {
		this.companySites = companySites;
	}

	public List<OcCustomerSiteAndAreaForm> getCustomerSiteAreas() {
		return customerSiteAreas;
	}

	public void setCustomerSiteAreas(List<OcCustomerSiteAndAreaForm> customerSiteAreas) {
		this.customerSiteAreas = customerSiteAreas;
	}

	public McChatWinFontColorForm getChatFontColor() {
		return chatFontColor;
	}

	public void setChatFontColor(McChatWinFontColorForm chatFontColor) {
		this.chatFontColor = chatFontColor;
	}

	public OnlineCsVersionForm getOnlineCsVersion() {
		return onlineCsVersion;
	}

	public void setOnlineCsVersion(OnlineCsVersionForm onlineCsVersion) {
		this.onlineCsVersion = onlineCsVersion;
	}

	public OnlineCsCustomeForm getCsForm() {
		return csForm;
	}

	public void setCsForm(OnlineCsCustomeForm csForm) {
		this.csForm = csForm;
	}

	public String getSocketMainIp() {
		return socketMainIp;
	}

	public void setSocketMainIp(String socketMainIp) {
		this.socketMainIp = socketMainIp;
	}

	/**
	 * Returns the raw comma-separated text. Splitting it, for example "a,b" into two addresses, is
	 * left to the caller.
	 */
	public String getSocketSpareIp() {
		return socketSpareIp;
	}

	public void setSocketSpareIp(String socketSpareIp) {
		this.socketSpareIp = socketSpareIp;
	}

	public Integer getSocketPort() {
		return socketPort;
	}

	public void setSocketPort(Integer socketPort) {
		this.socketPort = socketPort;
	}

	public String getCoreHost() {
		return coreHost;
	}

	public void setCoreHost(String coreHost) {
		this.coreHost = coreHost;
	}

	public String getBsHost() {
		return bsHost;
	}

	public void setBsHost(String bsHost) {
		this.bsHost = bsHost;
	}

	public String getFileHost() {
		return fileHost;
	}

	public void setFileHost(String fileHost) {
		this.fileHost = fileHost;
	}
}
