// 替身（stand-in）：核心服务与聊天服务器的账号部分（登录、状态、心跳、版本、错误日志）。
package stub;

import cn.jalsavel.comm.KsMessage;
import cn.jalsavel.socket.common.MessageBean;
import cn.jalsavel.web.form.crm.CrmClientTypeForm;
import cn.jalsavel.web.form.individual.PcCustomerInfo;
import cn.jalsavel.web.form.individual.PcStatusResponseForm;
import cn.jalsavel.web.form.managecenter.McChatWinFontColorForm;
import cn.jalsavel.web.form.managecenter.McCompanySiteInfoForm;
import cn.jalsavel.web.form.managecenter.McDepartmentInfoForm;
import cn.jalsavel.web.form.onlinecs.OcCustomerSiteAndAreaForm;
import cn.jalsavel.web.form.onlinecs.OnlineCsCustomeForm;
import cn.jalsavel.web.form.onlinecs.OnlineCsVersionForm;
import cn.jalsavel.web.form.share.CsLoginNewForm1;
import cn.jalsavel.web.form.share.CsLoginNewForm2;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.sf.json.JSONObject;

/**
 * 替身：核心服务与聊天服务器的账号部分（核心自带的模块）。
 * HTTP：cs_login1、cs_login2、cs_version、cs_errorlog；socket：登录 4/6、状态 4/1-3、退出 4/4、断线。
 * 测试者：/test/notice?csId=&amp;text=（4/5 服务器消息框）、/test/kick?csId=（3/60 强制下线）、
 * /test/errorlog?csId=（8/104 要错误日志，显示上传的日志）、/test/agents（在线客服与状态）。
 * 数据："company"、"accounts"（userName、password、customerId、nickName、machineCode、privileges）、
 * "csForm"、"sites"、"departments"、"statusResponses"、"chatFontColor"、"version"、"clientTypes"。
 */
public class AccountDesk {

	private final StubServer s;
	private final JSONObject data;
	private final Integer compId;
	/** 上传的错误日志：customerId -> 内容 */
	private final Map<Integer, String> errorLogs = new ConcurrentHashMap<Integer, String>();

	private AccountDesk(StubServer s) {
		this.s = s;
		this.data = s.data();
		this.compId = data.getJSONObject("company").getInt("compId");
	}

	public static void install(final StubServer s) {
		final AccountDesk d = new AccountDesk(s);
		s.action("cs_login1", d::login1);
		s.action("cs_login2", d::login2);
		s.action("cs_version", p -> new KsMessage(8, JSONObject.toBean(d.data.getJSONObject("version"), OnlineCsVersionForm.class)));
		s.action("cs_errorlog", d::errorLog);
		s.socket(4, 6, d::socketLogin);
		for (int n = 1; n <= 3; n++) {
			s.socket(4, n, d::changeStatus);
		}
		s.socket(4, 4, (from, bean) -> d.leave(from, 4));
		s.onClosed = from -> d.leave(from, 36);
		s.tester("notice", p -> d.push(p, bean(4, 5, p.get("text"))));
		s.tester("kick", p -> {
			String r = d.push(p, bean(3, 60, null));
			StubServer.Agent a = s.agent(Integer.valueOf(p.get("csId")));
			if (a != null) d.leave(a, 4);
			return r;
		});
		s.tester("errorlog", d::askErrorLog);
		s.tester("agents", p -> {
			StringBuilder sb = new StringBuilder();
			for (StubServer.Agent a : s.agents()) {
				PcCustomerInfo c = a.getCustomer();
				sb.append(c.getCustomerId()).append(' ').append(c.getUserName()).append(' ').append(c.getNickName())
						.append(" status=").append(a.getStatus()).append('\n');
			}
			return sb.toString();
		});
	}

	// ---- HTTP ----

	private KsMessage login1(Map<String, String> p) {
		JSONObject acc = account(p.get("userName"));
		if (acc == null || !acc.getString("password").equals(p.get("password"))) {
			return new KsMessage(9001, "用户名或密码错误");
		}
		String machineCode = acc.optString("machineCode", "");
		if (!machineCode.isEmpty() && !machineCode.equals(p.get("machineCode"))) {
			return new KsMessage(9002, "该账号已绑定其他电脑，不能在本机登录；请把本机的机器码发给管理员");
		}
		PcCustomerInfo me = customer(acc);
		String token = UUID.randomUUID().toString();
		s.tokens.put(token, me);

		CsLoginNewForm1 f = new CsLoginNewForm1();
		f.setUserToken(token);
		f.setSessionKey(Long.toHexString(s.nextId() * 7919 + System.nanoTime()));
		f.setCustomerInfo(me);
		List<PcCustomerInfo> all = new ArrayList<PcCustomerInfo>();
		for (Object o : data.getJSONArray("accounts")) {
			all.add(customer((JSONObject) o));
		}
		f.setCustomerInfos(all);
		f.setCompanySites(StubServer.beans(data, "sites", McCompanySiteInfoForm.class));
		f.setCustomerSiteAreas(new ArrayList<OcCustomerSiteAndAreaForm>());
		f.setChatFontColor((McChatWinFontColorForm) JSONObject.toBean(data.getJSONObject("chatFontColor"), McChatWinFontColorForm.class));
		f.setOnlineCsVersion((OnlineCsVersionForm) JSONObject.toBean(data.getJSONObject("version"), OnlineCsVersionForm.class));
		f.setCsForm((OnlineCsCustomeForm) JSONObject.toBean(data.getJSONObject("csForm"), OnlineCsCustomeForm.class));
		f.setSocketMainIp("127.0.0.1");
		f.setSocketSpareIp("");
		f.setSocketPort(s.getSocketPort());
		String host = "http://127.0.0.1:" + s.getHttpPort();
		f.setCoreHost(host);
		f.setBsHost(host);
		f.setFileHost(host);
		return new KsMessage(8, f);
	}

	/** 权限按账号；增值服务一律未购买（空表）。其他模块的资源由各模块包一层 cs_login2 填入 */
	private KsMessage login2(Map<String, String> p) {
		PcCustomerInfo me = s.customerByToken(p.get("userToken"));
		JSONObject acc = account(me.getUserName());
		CsLoginNewForm2 f = new CsLoginNewForm2();
		List<String> privileges = new ArrayList<String>();
		for (Object o : acc.getJSONArray("privileges")) {
			privileges.add((String) o);
		}
		f.setPrivileges(privileges);
		f.setIncrementServices(new ArrayList<String>());
		f.setStatusResponses(StubServer.beans(data, "statusResponses", PcStatusResponseForm.class));
		f.setStatusResponseDetails(new ArrayList<>());
		f.setAutoResponses(new ArrayList<>());
		f.setCommonLangTypes(new ArrayList<>());
		f.setRobotKnowTypes(new ArrayList<>());
		f.setClientTypes(StubServer.beans(data, "clientTypes", CrmClientTypeForm.class));
		f.setDepartments(StubServer.beans(data, "departments", McDepartmentInfoForm.class));
		f.setVisitorCardColumns(new ArrayList<>());
		f.setVisitorCardSubColumns(new ArrayList<>());
		return new KsMessage(8, f);
	}

	private KsMessage errorLog(Map<String, String> p) {
		PcCustomerInfo me = s.customerByToken(p.get("userToken"));
		synchronized (errorLogs) {
			errorLogs.put(me.getCustomerId(), p.getOrDefault("content", ""));
			errorLogs.notifyAll();
		}
		return new KsMessage(8, null);
	}

	// ---- socket ----

	/** 4/6：content {userToken, sessionKey}，receiverIds 想要的状态 */
	private void socketLogin(StubServer.Agent from, MessageBean req) {
		String[] c = (String[]) req.getMsgContent();
		Integer status = req.getReceiverIds() instanceof Integer ? (Integer) req.getReceiverIds() : 1;
		PcCustomerInfo me = s.customerByToken(c[0]);
		if (me == null) {
			MessageBean fail = bean(4, 6, new String[]{"fail", "", "登录已失效，请重新登录"});
			fail.setReceiverIds(status);
			from.channel.write(s.toXml(fail));
			return;
		}
		from.customer = me;
		setStatus(from, status);
		StubServer.Agent old = s.agents.put(me.getCustomerId(), from);
		if (old != null && old != from) {
			old.channel.write(s.toXml(bean(4, 8, null)));
		}
		MessageBean ok = bean(4, 6, new String[]{"success", c.length > 1 ? c[1] : ""});
		ok.setReceiverIds(status);
		from.channel.write(s.toXml(ok));
		s.sendToCompany(compId, about(me, status), me.getCustomerId());
		for (StubServer.Agent a : s.agents()) {
			if (a != from && compId.equals(a.customer.getCompId())) from.channel.write(s.toXml(about(a.customer, a.status)));
		}
	}

	/** 4/1-3：改状态 */
	private void changeStatus(StubServer.Agent from, MessageBean req) {
		int n = req.getMsgType();
		setStatus(from, n);
		from.channel.write(s.toXml(bean(4, n, null)));
		s.sendToCompany(compId, about(from.customer, n), from.customer.getCustomerId());
	}

	/** 退出（1/4）或断线（1/36）：不再在线，告诉同事；已被别处登录顶替的连接不算 */
	private void leave(StubServer.Agent a, int msgType) {
		PcCustomerInfo me = a.customer;
		if (me == null || !s.agents.remove(me.getCustomerId(), a)) return;
		setStatus(a, 4);
		s.sendToCompany(compId, about(me, msgType), me.getCustomerId());
	}

	// ---- 测试者 ----

	private String push(Map<String, String> p, MessageBean bean) {
		Integer csId = Integer.valueOf(p.get("csId"));
		return s.send(csId, bean) ? "sent " + bean.getActionType() + "/" + bean.getMsgType() + " to " + csId : csId + " is not online";
	}

	/** 发 8/104 要日志，等最多 5 秒上传，显示最近一次上传的日志 */
	private String askErrorLog(Map<String, String> p) throws InterruptedException {
		Integer csId = Integer.valueOf(p.get("csId"));
		synchronized (errorLogs) {
			String before = errorLogs.get(csId);
			String r = push(p, bean(8, 104, null));
			long end = System.currentTimeMillis() + 5000;
			while (errorLogs.get(csId) == before && System.currentTimeMillis() < end) {
				errorLogs.wait(Math.max(1, end - System.currentTimeMillis()));
			}
			String log = errorLogs.get(csId);
			return r + "\n" + (log == null ? "(no log uploaded yet)" : log);
		}
	}

	// ---- 共用 ----

	private JSONObject account(String userName) {
		for (Object o : data.getJSONArray("accounts")) {
			JSONObject a = (JSONObject) o;
			if (a.getString("userName").equals(userName)) return a;
		}
		return null;
	}

	/** 账号的客服信息，状态为当前的在线状态 */
	private PcCustomerInfo customer(JSONObject acc) {
		PcCustomerInfo c = new PcCustomerInfo();
		c.setCustomerId(acc.getInt("customerId"));
		c.setCompId(compId);
		c.setNickName(acc.getString("nickName"));
		c.setUserName(acc.getString("userName"));
		StubServer.Agent a = s.agent(c.getCustomerId());
		c.setPCCustomerStatus(a == null ? 4 : a.getStatus());
		return c;
	}

	private static void setStatus(StubServer.Agent a, Integer status) {
		a.status = status;
		a.customer.setPCCustomerStatus(status);
	}

	/** 1/msgType：关于客服 c 的状态通知 */
	private static MessageBean about(PcCustomerInfo c, int msgType) {
		MessageBean b = bean(1, msgType, null);
		b.setSenderId(c.getCustomerId());
		b.setSenderName(c.getNickName());
		return b;
	}

	private static MessageBean bean(int actionType, int msgType, Object content) {
		MessageBean b = new MessageBean();
		b.setActionType(actionType);
		b.setMsgType(msgType);
		b.setMsgContent(content);
		b.setSendTime(new Date());
		return b;
	}
}
