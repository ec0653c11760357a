/*
 * A serializable bean of client connection tuning values, grouped by prefix: hb for heartbeat, syn
 * for list sync and re for reconnect. Units differ by field, seconds for some and milliseconds for
 * others, so check each field's comment before converting. The field initialisers supply the
 * defaults that a server response can overwrite field by field.
 */
package cn.jalsavel.web.form.onlinecs;

import java.io.Serializable;

/**
 * 客服端 socket 参数（心跳、同步、重连），由服务器随登录下发。
 * 字段初始值是 new 出的对象在未设置时的取值。
 */
public class OnlineCsCustomeForm implements Serializable {

	/**
	 * A fixed serialVersionUID keeps older serialized forms readable after fields are added.
	 * During deserialization, fields absent from the stream are left null, not set to these
	 * initialisers, because the initialisers run only when the constructor runs.
	 */
	private static final long serialVersionUID = 1L;

	// 心跳间隔（秒）
	private Integer hbSecondsPerTime = 10;
	// 连续未收到心跳回应的次数，达到即按断线处理
	private Integer hbMissTimesReconnect = 3;
	// 心跳超时是否记录上报
	private Boolean hbIsSendErrorToHttp = Boolean.FALSE;
	// 心跳超时是否停止任务并重连
	private Boolean hbAutoCloseChannel = Boolean.TRUE;
	// 是否启用读超时
	private Boolean hbReadTimeoutOpen = Boolean.FALSE;
	// 读超时（秒）
	private Integer hbReadTimeoutSecond = 60;
	// 是否定时同步对话列表
	private Boolean synEnabled = Boolean.FALSE;
	// 同步间隔（毫秒）
	private Integer synRequestRate = 60000;
	// 每波重连次数
	private Integer reAutoConnectTimes = 3;
	// 第一波每次重连间隔（秒）
	private Integer reConnectePerSecond = 5;
	// 每多一波，间隔增加的秒数
	private Integer reIncreSecondPerWave = 5;
	// 重连成功后重启心跳前的等待（毫秒）
	private Integer reReconnTimeOut = 10000;

	public OnlineCsCustomeForm() {
	}

	public Integer getHbSecondsPerTime() {
		return hbSecondsPerTime;
	}

	/**
	 * Setters accept null, which replaces the default. A caller that unboxes the getter's result
	 * would then get a NullPointerException.
	 */
	public void setHbSecondsPerTime(Integer hbSecondsPerTime) {
		this.hbSecondsPerTime = hbSecondsPerTime;
	}

	/**
	 * With the defaults of a 10-second interval and 3 missed replies, roughly 30 seconds without a
	 * heartbeat reply pass before the link is treated as lost.
	 */
	public Integer getHbMissTimesReconnect() {
		return hbMissTimesReconnect;
	}

	public void setHbMissTimesReconnect(Integer hbMissTimesReconnect) {
		this.hbMissTimesReconnect = hbMissTimesReconnect;
	}

	public Boolean getHbIsSendErrorToHttp() {
		return hbIsSendErrorToHttp;
	}

	public void setHbIsSendErrorToHttp(Boolean hbIsSendErrorToHttp) {
		this.hbIsSendErrorToHttp = hbIsSendErrorToHttp;
	}

	public Boolean getHbAutoCloseChannel() {
		return hbAutoCloseChannel;
	}

	public void setHbAutoCloseChannel(Boolean hbAutoCloseChannel) {
		this.hbAutoCloseChannel = hbAutoCloseChannel;
	}

	public Boolean getHbReadTimeoutOpen() {
		return hbReadTimeoutOpen;
	}

	public void setHbReadTimeoutOpen(Boolean hbReadTimeoutOpen) {
		this.hbReadTimeoutOpen = hbReadTimeoutOpen;
	}

	public Integer getHbReadTimeoutSecond() {
		return hbReadTimeoutSecond;
	}

	public void setHbReadTimeoutSecond(Integer hbReadTimeoutSecond) {
		this.hbReadTimeoutSecond = hbReadTimeoutSecond;
	}

	public Boolean getSynEnabled() {
		return synEnabled;
	}

	public void setSynEnabled(Boolean synEnabled) {
		this.synEnabled = synEnabled;
	}

	/**
	 * Unlike the heartbeat interval, this value is in milliseconds. The default 60000 is one
	 * minute, the same span as the default 60-second read timeout.
	 */
	public Integer getSynRequestRate() {
		return synRequestRate;
	}

	public void setSynRequestRate(Integer synRequestRate) {
		this.synRequestRate = synRequestRate;
	}

	public Integer getReAutoConnectTimes() {
		return reAutoConnectTimes;
	}

	public void setReAutoConnectTimes(Integer reAutoConnectTimes) {
		this.reAutoConnectTimes = reAutoConnectTimes;
	}

	public Integer getReConnectePerSecond() {
		return reConnectePerSecond;
	}

	public void setReConnectePerSecond(Integer reConnectePerSecond) {
		this.reConnectePerSecond = reConnectePerSecond;
	}

	/**
	 * With the defaults, each wave makes 3 attempts, and the wait between attempts is 5 s in wave
	 * one, 10 s in wave two and 15 s in wave three (5 + 5 × (wave − 1)).
	 */
	public Integer getReIncreSecondPerWave() {
		return reIncreSecondPerWave;
	}

	public void setReIncreSecondPerWave(Integer reIncreSecondPerWave) {
		this.reIncreSecondPerWave = reIncreSecondPerWave;
	}

	public Integer getReReconnTimeOut() {
		return reReconnTimeOut;
	}

	public void setReReconnTimeOut(Integer reReconnTimeOut) {
		this.reReconnTimeOut = reReconnTimeOut;
	}
}
