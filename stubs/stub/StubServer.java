// 替身（stand-in）：公司的 web 后台（核心服务，HTTP）和聊天服务器（socket），一个进程。
package stub;

import cn.jalsavel.comm.KsMessage;
import cn.jalsavel.comm.QueryResult;
import cn.jalsavel.socket.client.MainClient;
import cn.jalsavel.socket.common.MessageBean;
import cn.jalsavel.web.form.individual.PcCustomerInfo;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.thoughtworks.xstream.XStream;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;

import net.sf.json.JSONObject;

import org.jboss.netty.bootstrap.ServerBootstrap;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.ChannelPipeline;
import org.jboss.netty.channel.ChannelPipelineFactory;
import org.jboss.netty.channel.ChannelStateEvent;
import org.jboss.netty.channel.Channels;
import org.jboss.netty.channel.ExceptionEvent;
import org.jboss.netty.channel.MessageEvent;
import org.jboss.netty.channel.SimpleChannelUpstreamHandler;
import org.jboss.netty.channel.group.ChannelGroup;
import org.jboss.netty.channel.group.DefaultChannelGroup;
import org.jboss.netty.channel.socket.nio.NioServerSocketChannelFactory;
import org.jboss.netty.handler.codec.serialization.ClassResolvers;
import org.jboss.netty.handler.codec.serialization.ObjectDecoder;
import org.jboss.netty.handler.codec.serialization.ObjectEncoder;

/**
 * 替身：公司的 web 后台（核心服务，HTTP）和聊天服务器（socket）合为一个进程。
 * HTTP：POST /&lt;action&gt;（表单参数，UTF-8）回复 KsMessage 的 XStream XML（不用别名，同 Httptools）；
 * 除 cs_login1、cs_version 外，userToken 无效时回复 9003（登录已失效）；
 * GET/POST /test/&lt;name&gt;?k=v 是给测试者的调用，回复纯文本。
 * socket：Netty 3，编解码同客户端 ClientPipelineFactory；帧为 Long（心跳，原样回一个 Long）
 * 或 MessageBean 的 XStream XML（别名同 MainClient）。
 * 各模块 stub.&lt;Name&gt;Desk 的 install(StubServer) 在启动时按顺序登记自己的处理。
 * 用法：java -cp ... stub.StubServer [httpPort socketPort]，数据文件为系统属性 stub.data，缺省 stubs/stub-data.json。
 */
public class StubServer {

	/** 核心服务的一个 action：参数 -> 回复 */
	public interface Action {
		KsMessage handle(Map<String, String> params) throws Exception;
	}

	/** 已登录的客服 me 的一个请求（call） */
	public interface Handler {
		KsMessage handle(PcCustomerInfo me) throws Exception;
	}

	/** 客户端的一个 socket 请求；from 已登录（4/6 登录请求除外） */
	public interface SocketHandler {
		void handle(Agent from, MessageBean bean) throws Exception;
	}

	/** 文件下载：GET /<名字> 回复原样的字节 */
	public interface Download {
		byte[] handle(Map<String, String> params) throws Exception;
	}

	/** 测试者的调用：参数 -> 纯文本 */
	public interface Tester {
		String handle(Map<String, String> params) throws Exception;
	}

	/** 一个 socket 连接；登录（4/6）后 customer 为该客服 */
	public static class Agent {
		final Channel channel;
		volatile PcCustomerInfo customer;
		volatile Integer status = 4;

		Agent(Channel channel) {
			this.channel = channel;
		}

		public PcCustomerInfo getCustomer() {
			return customer;
		}

		/** 1 在线，2 忙碌，3 离开，4 离线 */
		public Integer getStatus() {
			return status;
		}
	}

	private final JSONObject data;
	private final Map<String, Action> actions = new ConcurrentHashMap<String, Action>();
	private final Map<String, SocketHandler> handlers = new ConcurrentHashMap<String, SocketHandler>();
	private final Map<String, Download> downloads = new ConcurrentHashMap<String, Download>();
	private final Map<String, Tester> testers = new ConcurrentHashMap<String, Tester>();
	/** 已登录的客服：customerId -> 连接 */
	final Map<Integer, Agent> agents = new ConcurrentHashMap<Integer, Agent>();
	/** 登录令牌 -> 客服（AccountDesk 在 cs_login1 时登记） */
	final Map<String, PcCustomerInfo> tokens = new ConcurrentHashMap<String, PcCustomerInfo>();
	/** 连接断开时调用（AccountDesk 设置） */
	Consumer<Agent> onClosed;
	/** 同事模块（ColleagueDesk 设置；VisitorDesk 把访客对话中的消息交给它） */
	ColleagueDesk colleagues;
	private final AtomicLong ids = new AtomicLong(100000);
	/** socket 帧与客户端同一套 XStream（MainClient 的别名） */
	private final XStream xstream = MainClient.getXStream();
	private final XStream httpXStream = new XStream();
	private final ChannelGroup channels = new DefaultChannelGroup("stub");
	private HttpServer http;
	private ServerBootstrap bootstrap;

	private StubServer(JSONObject data) {
		this.data = data;
	}

	public static void main(String[] args) throws Exception {
		int httpPort = args.length > 0 ? Integer.parseInt(args[0]) : 18080;
		int socketPort = args.length > 1 ? Integer.parseInt(args[1]) : 18081;
		StubServer s = start(httpPort, socketPort);
		System.out.println("stub: http://127.0.0.1:" + s.getHttpPort() + "  socket 127.0.0.1:" + s.getSocketPort());
	}

	/** 读数据文件，装入各模块，开启两个端口（0 = 任一空闲端口）；出错抛 IllegalStateException */
	public static StubServer start(int httpPort, int socketPort) {
		try {
			return open(httpPort, socketPort);
		} catch (Exception e) {
			throw new IllegalStateException("stub: " + e, e);
		}
	}

	private static StubServer open(int httpPort, int socketPort) throws Exception {
		String file = System.getProperty("stub.data", "stubs/stub-data.json");
		StubServer s = new StubServer(JSONObject.fromObject(new String(Files.readAllBytes(Paths.get(file)), StandardCharsets.UTF_8)));
		s.http = HttpServer.create(new InetSocketAddress("127.0.0.1", httpPort), 0);
		s.http.createContext("/", s::serveHttp);
		s.http.setExecutor(Executors.newCachedThreadPool());
		s.bootstrap = new ServerBootstrap(new NioServerSocketChannelFactory(Executors.newCachedThreadPool(), Executors.newCachedThreadPool()));
		final SocketSide side = s.new SocketSide();
		s.bootstrap.setPipelineFactory(new ChannelPipelineFactory() {
			public ChannelPipeline getPipeline() {
				return Channels.pipeline(new ObjectDecoder(ClassResolvers.weakCachingConcurrentResolver(null)), new ObjectEncoder(), side);
			}
		});
		AccountDesk.install(s);
		VisitorDesk.install(s);
		ColleagueDesk.install(s);
		PhraseDesk.install(s);
		RobotDesk.install(s);
		OrderDesk.install(s);
		WeChatDesk.install(s);
		SetupDesk.install(s);
		HistoryDesk.install(s);
		s.channels.add(s.bootstrap.bind(new InetSocketAddress("127.0.0.1", socketPort)));
		s.http.start();
		return s;
	}

	/** 如同服务器重启：断开所有客服的连接、忘掉登录令牌（监听端口留着）；客户端应自己重连并重新登录 */
	public void dropConnections() {
		tokens.clear();
		for (Channel c : channels) {
			if (c.getParent() != null) c.close().awaitUninterruptibly();
		}
	}

	public int getHttpPort() {
		return http.getAddress().getPort();
	}

	public int getSocketPort() {
		for (Channel c : channels) {
			if (c.getParent() == null) return ((InetSocketAddress) c.getLocalAddress()).getPort();
		}
		return 0;
	}

	// ---- 模块登记用 ----

	/** 解析后的数据文件 */
	public JSONObject data() {
		return data;
	}

	/** 登记核心服务的 action（POST /name） */
	public void action(String name, Action a) {
		actions.put(name, a);
	}

	/** 已登记的 action（包一层再登记时用），没有则为 null */
	public Action action(String name) {
		return actions.get(name);
	}

	/** 登记客户端 actionType/msgType 请求的处理 */
	public void socket(int actionType, int msgType, SocketHandler h) {
		handlers.put(actionType + "/" + msgType, h);
	}

	public void download(String name, Download d) {
		downloads.put(name, d);
	}

	/** 登记测试者的调用（GET/POST /test/name） */
	public void tester(String name, Tester t) {
		testers.put(name, t);
	}

	/** 发给一个在线客服；不在线时返回 false */
	public boolean send(Integer csId, MessageBean bean) {
		Agent a = csId == null ? null : agents.get(csId);
		if (a == null) return false;
		a.channel.write(toXml(bean));
		return true;
	}

	/** 发给公司所有在线客服，exceptCsId（可为 null）除外 */
	public void sendToCompany(Integer compId, MessageBean bean, Integer exceptCsId) {
		String xml = toXml(bean);
		for (Agent a : agents.values()) {
			PcCustomerInfo c = a.customer;
			if (c.getCompId().equals(compId) && !c.getCustomerId().equals(exceptCsId)) a.channel.write(xml);
		}
	}

	/** 在线（已登录 socket）的客服，不在线为 null */
	public Agent agent(Integer csId) {
		return csId == null ? null : agents.get(csId);
	}

	public Collection<Agent> agents() {
		return new ArrayList<Agent>(agents.values());
	}

	/** 登录令牌对应的客服，未知令牌为 null */
	public PcCustomerInfo customerByToken(String userToken) {
		return userToken == null ? null : tokens.get(userToken);
	}

	/** 认出客服（userToken）后在 lock 的锁下处理 */
	public KsMessage call(Map<String, String> p, Object lock, Handler h) throws Exception {
		PcCustomerInfo me = customerByToken(p.get("userToken"));
		synchronized (lock) {
			return h.handle(me);
		}
	}

	static Integer integer(String s) {
		return s == null || s.trim().isEmpty() ? null : Integer.valueOf(s.trim());
	}

	public Long nextId() {
		return ids.incrementAndGet();
	}

	/** socket 帧的 XML（别名同 MainClient） */
	public String toXml(Object o) {
		return xstream.toXML(o);
	}

	// ---- HTTP ----

	private void serveHttp(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath().substring(1);
		int code = 200;
		String reply;
		String type = "text/plain; charset=UTF-8";
		byte[] raw = null;
		try {
			Map<String, String> params = new HashMap<String, String>();
			parse(ex.getRequestURI().getRawQuery(), params);
			parse(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), params);
			if (downloads.containsKey(path)) {
				raw = downloads.get(path).handle(params);
				type = "application/octet-stream";
				reply = null;
			} else if (path.startsWith("test/")) {
				Tester t = testers.get(path.substring(5));
				if (t == null) throw new IllegalArgumentException("no tester " + path + ", known: " + testers.keySet());
				reply = t.handle(params);
			} else {
				Action a = actions.get(path);
				if (a == null) throw new IllegalArgumentException("no action " + path);
				boolean loginFree = path.equals("cs_login1") || path.equals("cs_version");
				reply = httpXStream.toXML(loginFree || customerByToken(params.get("userToken")) != null ? a.handle(params) : new KsMessage(9003, "登录已失效，请重新登录"));
				type = "text/xml; charset=UTF-8";
			}
		} catch (Exception e) {
			code = e instanceof IllegalArgumentException ? 404 : 500;
			StringWriter w = new StringWriter();
			e.printStackTrace(new PrintWriter(w));
			reply = w.toString();
			System.err.println("stub: /" + path + ": " + reply);
		}
		byte[] b = raw != null ? raw : reply.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, b.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(b);
		}
	}

	/**
	 * 第 curPage 页（超出时取最近的一页），每页 pageSize 条；不带 pageSize 时每页 defaultSize 条
	 * （defaultSize 为 0 即全部一页）。
	 */
	static <T> QueryResult<T> page(List<T> all, Map<String, String> p, int defaultSize) {
		int size = Math.max(1, p.containsKey("pageSize") ? Integer.parseInt(p.get("pageSize").trim()) : defaultSize > 0 ? defaultSize : all.size());
		int total = Math.max(1, (all.size() + size - 1) / size);
		int cur = Math.min(Math.max(1, p.containsKey("curPage") ? Integer.parseInt(p.get("curPage").trim()) : 1), total);
		QueryResult<T> r = new QueryResult<T>();
		r.setCurPage(cur);
		r.setTotalPage(total);
		r.setResultlist(new ArrayList<T>(all.subList((cur - 1) * size, Math.min(cur * size, all.size()))));
		return r;
	}

	private static void parse(String s, Map<String, String> into) {
		if (s == null || s.isEmpty()) return;
		for (String kv : s.split("&")) {
			int i = kv.indexOf('=');
			String k = URLDecoder.decode(i < 0 ? kv : kv.substring(0, i), StandardCharsets.UTF_8);
			into.put(k, i < 0 ? "" : URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8));
		}
	}

	// ---- socket ----

	private class SocketSide extends SimpleChannelUpstreamHandler {

		@Override
		public void channelOpen(ChannelHandlerContext ctx, ChannelStateEvent e) {
			channels.add(e.getChannel());
			ctx.setAttachment(new Agent(e.getChannel()));
		}

		@Override
		public void messageReceived(ChannelHandlerContext ctx, MessageEvent e) throws Exception {
			Object msg = e.getMessage();
			if (msg instanceof Long) {
				e.getChannel().write(msg);
				return;
			}
			MessageBean bean = (MessageBean) xstream.fromXML((String) msg);
			Agent from = (Agent) ctx.getAttachment();
			String key = bean.getActionType() + "/" + bean.getMsgType();
			SocketHandler h = handlers.get(key);
			boolean loggedIn = from.customer != null && agents.get(from.customer.getCustomerId()) == from;
			if (h == null || !(loggedIn || "4/6".equals(key))) {
				System.err.println("stub: socket " + key + (h == null ? " has no handler" : " before login") + ", dropped");
				return;
			}
			h.handle(from, bean);
		}

		@Override
		public void channelClosed(ChannelHandlerContext ctx, ChannelStateEvent e) {
			if (onClosed != null) onClosed.accept((Agent) ctx.getAttachment());
		}

		@Override
		public void exceptionCaught(ChannelHandlerContext ctx, ExceptionEvent e) {
			if (!(e.getCause() instanceof IOException)) e.getCause().printStackTrace();
			e.getChannel().close();
		}
	}

	/** 数据中的对象数组，转为 clazz 的表单列表（键为表单属性名） */
	static <T> List<T> beans(JSONObject data, String key, Class<T> clazz) {
		List<T> list = new ArrayList<T>();
		if (data.has(key)) {
			for (Object o : data.getJSONArray(key)) list.add(clazz.cast(JSONObject.toBean((JSONObject) o, clazz)));
		}
		return list;
	}
}
