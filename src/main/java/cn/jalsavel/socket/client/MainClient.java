/*
 * Keeps one client connection to the server and the timed work around it. setServerAddress stores
 * the addresses. start then builds a blocking-socket bootstrap with ClientPipelineFactory and a
 * new ClientHandler, and tries the main IP and then the spares in random order. On success it
 * schedules the heartbeat and the optional dialog-list sync on a java.util.Timer. Messages are
 * written as XML strings from the shared XStream. When the heartbeat's miss count reaches the
 * limit, it stops the tasks and hands recovery to the handler. The static csForm must be set
 * before start.
 */
package cn.jalsavel.socket.client;

import cn.jalsavel.constant.KsConstant;
import cn.jalsavel.cs.controller.SocketCtrl;
import cn.jalsavel.cs.util.PrintInfoUtil;
import cn.jalsavel.frame.exception.ServerException;
import cn.jalsavel.socket.common.CustomerInfo;
import cn.jalsavel.socket.common.MessageBean;
import cn.jalsavel.web.form.onlinecs.OcFreePhoneRecordForm;
import cn.jalsavel.web.form.onlinecs.OcVisitorCardForm;
import cn.jalsavel.web.form.onlinecs.OnlineCsCustomeForm;
import cn.jalsavel.web.form.onlinecs.TdVisitorInfoForChangeForm;
import cn.jalsavel.web.form.onlinecs.TdVisitorInfoForm;
import cn.jalsavel.web.form.onlinecs.TdVisitorInfoSubForm;
import cn.jalsavel.web.form.weixin.WxVisitorDialogForm;

import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.io.xml.DomDriver;
import com.thoughtworks.xstream.mapper.CannotResolveClassException;
import com.thoughtworks.xstream.mapper.MapperWrapper;

import java.io.Serializable;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Executors;

import org.jboss.netty.bootstrap.ClientBootstrap;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelFuture;
import org.jboss.netty.channel.group.ChannelGroup;
import org.jboss.netty.channel.group.DefaultChannelGroup;
import org.jboss.netty.channel.socket.oio.OioClientSocketChannelFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SuppressWarnings("all")
public class MainClient implements Serializable {
	private static final long serialVersionUID = 2391659786080644442L;
	private Logger logger = LoggerFactory.getLogger(this.getClass());
	
	private static volatile MainClient instance;
	private Channel channel = null;
	private ClientBootstrap bootstrap = null;
	private ClientHandler clientHandler;
	final static ChannelGroup channelGroup = new DefaultChannelGroup("default-client");
	private Timer timer;
	/**
	 * Unknown XML elements are skipped instead of failing. XStream reports a field it cannot find
	 * as defined in Object, and if the element name is not a class either, false drops it. For
	 * example, an extra <foo> inside messageBean is ignored.
	 */
	private static XStream xstream = new XStream(new DomDriver()) {
		// 不处理父类中没有的字段
		protected MapperWrapper wrapMapper(MapperWrapper next) {
			return new MapperWrapper(next) {
				public boolean shouldSerializeMember(Class definedIn, String fieldName) {
					try {
						//父类没有，并且realClass为null，返回false；其他情况均返回true
						return !(definedIn == Object.class && realClass(fieldName) == null);
					} catch (CannotResolveClassException e) {
						return false;
					}
				}
			};
		}
	};
	static{
		  xstream.alias("messageBean", MessageBean.class);
		  xstream.alias("visitorInfo", TdVisitorInfoForm.class);
		  xstream.alias("visitorSubInfo", TdVisitorInfoSubForm.class);
		  xstream.alias("visitorInfoForChange", TdVisitorInfoForChangeForm.class);
		  xstream.alias("visitorCard", OcVisitorCardForm.class);
		  xstream.alias("customerInfo", CustomerInfo.class);
		  xstream.alias("freePhoneRecord", OcFreePhoneRecordForm.class);
		  xstream.alias("wxDialogInfo", WxVisitorDialogForm.class);
		  // Lets XStream's type permissions accept every class in cn.jalsavel and its subpackages;
		  // the aliases above map short element names onto these classes.
		  xstream.allowTypesByWildcard(new String[]{"cn.jalsavel.**"});
	}
	private static OnlineCsCustomeForm csForm;
	private String mainIp;
	private List<String> spareIps;
	private Integer port;
	private static long heartbeatCount = 0;
	/**
	 * Starts at -1, so the first heartbeat raises it to 0. Both counters are static and have
	 * setters, so other code can reset them.
	 */
	private static int missedHeartbeats = -1;
	private TimerTask heartbeatTask = null;
	private TimerTask syncTask = null;
	private boolean heartbeatRunning = false;
	private int connectState = 0;		//0:临时关闭 1:重连中 2:正常
	
	public MainClient(){
		channel = null;
		bootstrap = null;
	}

	public static XStream getXStream(){
		return xstream;
	}

	public static MainClient getInstance() {
		synchronized (MainClient.class) {
			if (instance == null) {
				instance = new MainClient();
			}
		}
		return instance;
	}

	/**
	 * 设定服务器端的ip地址
	 * 
	 * @param mainIp 主ip
	 * @param spareIp 备用ip，多个以逗号分隔
	 * @param port 端口
	 */
	public void setServerAddress(String mainIp,String spareIp, Integer port) {
		PrintInfoUtil.printStatus("socket设置ip和端口 "+"mainIp:"+mainIp+"  spareIp:"+spareIp+"  port:"+port);
		this.mainIp = mainIp;
		this.port = port;
		if(spareIp != null && !"".equals(spareIp)){
			this.spareIps = new ArrayList<String>();
			for(String ip : spareIp.split(",")){
				if(ip != null && !"".equals(ip)){
					spareIps.add(ip);
				}
			}
		}
	}

	/**
	 * 连接服务器，主ip连接失败时尝试备用ip
	 * 
	 * @throws Exception
	 */
	private void connectServer() throws  Exception {
		try {
			
			// A cancelled Timer cannot schedule again, so each connect stops the previous one and
			// replaces it.
			if (timer != null) {
				timer.cancel();
			}
			timer = new Timer();
			
			connectState = 1;
			
			// 创建客户端启动类
			bootstrap = new ClientBootstrap(new OioClientSocketChannelFactory(Executors.newCachedThreadPool()));
			// 设置通道选项
			bootstrap.setOption("tcpNoDelay", true);
			bootstrap.setOption("keepAlive", true);
			bootstrap.setOption("reuseAddress", true);
			// 设置客户端服务类
			clientHandler = new ClientHandler();
			bootstrap.setPipelineFactory(new ClientPipelineFactory(clientHandler));
			
			PrintInfoUtil.print(" 配置客户端启动参数: socketIp: "+mainIp+"  socketPort: "+port);
			ChannelFuture future = bootstrap.connect(new InetSocketAddress(mainIp, port));
			future.awaitUninterruptibly();
			if (future.isSuccess()) {
				channel = future.getChannel();
				channelGroup.add(channel);
				startTasks();
				connectState = 2;
			} else {
				connectState = 0;
				if(spareIps == null || spareIps.size() == 0){
					// Frees the bootstrap's threads before reporting failure; the catch below
					// wraps this exception once more.
					bootstrap.releaseExternalResources();
					throw new Exception("服务器链接失败!", future.getCause());
				}else{
					connectToSpare();
				}
			}
		} catch (Exception e) {
			logger.error("配置客户端连接出错:", e);
			throw new Exception("配置客户端连接出错:" + e.getMessage(), e);
		} 
	}

	private void connectToSpare() throws Exception{
		List<String> ips = new ArrayList<String>();
		ips.addAll(spareIps);
		while (ips.size() > 0) {
			// Random pick without replacement, so each spare is tried at most once. With [A,B,C]
			// and Math.random() at 0.7, index 2 removes C and leaves [A,B].
			String ip = ips.remove((int)(Math.random() * ips.size()));
			PrintInfoUtil.printStatus("socket登陆备用ip:"+ip);
			ChannelFuture future = bootstrap.connect(new InetSocketAddress(ip, port));
			future.awaitUninterruptibly();
			if (future.isSuccess()) {
				channel = future.getChannel();
				channelGroup.add(channel);
				startTasks();
				connectState = 2;
				return;
			} else {
				connectState = 0;
				if(ips.size() == 0){
					bootstrap.releaseExternalResources();
					throw new Exception("服务器链接失败!", future.getCause());
				}
			}
		}
	}
	
	/**
	 * Null checks keep repeated calls from scheduling a second copy of either task; stopTasks
	 * clears the fields so the tasks can be scheduled again.
	 */
	public void startTasks() {
		PrintInfoUtil.printStatus("开始添加心跳和同步任务---------");
		//心跳任务
		if(heartbeatTask == null){
			heartbeatTask = new TimerTask() {
				@Override
				public boolean cancel() {
					PrintInfoUtil.printStatus("心跳任务取消了---------");
					heartbeatRunning = false;
					return super.cancel();
				}
				@Override
				public void run() {
					try {
						heartbeatRunning = true;
						// Sends the current count as a Long through ObjectEncoder and then
						// increments it, so the first beat carries 0.
						channel.write(heartbeatCount++);
						missedHeartbeats++;
						// Unless other code lowers the count between beats, the limit is reached
						// on schedule: with a limit of 3 and a start of -1, the fourth beat
						// triggers.
						if (missedHeartbeats >= csForm.getHbMissTimesReconnect()) {
							if(csForm.getHbIsSendErrorToHttp()){
								PrintInfoUtil.print("SOCKET 心跳发送超时"+heartbeatCount, new ServerException(9409));
							}
							if(csForm.getHbAutoCloseChannel()){
								heartbeatCount = 0l;
								// Cancels this very task from inside its own run, then hands
								// recovery to the handler.
								stopTasks();
								clientHandler.autoReconnectServer(1);
							}
							// Reset whether or not the channel was closed, so the next trigger
							// needs another full run of missed beats.
							missedHeartbeats = 0;
						}
					} catch (Throwable t) {
						PrintInfoUtil.print("给服务器发送心跳时出错:" + heartbeatCount, new ServerException(9600, t));
					}
				}
			};
			// First beat after 1 s, then a fixed delay of the configured seconds, converted to
			// milliseconds.
			timer.schedule(heartbeatTask, 1000l, csForm.getHbSecondsPerTime() * 1000l);
		}
		
		//开始同步对话列表数据
		if(csForm.getSynEnabled() && syncTask == null){
			syncTask = new TimerTask() {
				@Override
				public boolean cancel() {
					PrintInfoUtil.printStatus("同步任务取消了---------");
					return super.cancel();
				}
				@Override
				public void run() {
					try {
						PrintInfoUtil.printStatus("开始同步对话列表数据---------");
						SocketCtrl.getInstance().syncDialogList();
					} catch (Exception e) {
						PrintInfoUtil.print("同步对话列表数据时出错:" + heartbeatCount, new ServerException(9600, e));
					}
				}
			};
			// First sync after 10 s; unlike the heartbeat interval, the rate setting is used
			// directly as milliseconds.
			timer.schedule(syncTask, 10000l,csForm.getSynRequestRate());
		}
	}
	
	public void stopTasks(){
		if(heartbeatTask != null){
			heartbeatTask.cancel();
			heartbeatTask = null;
		}
		if(syncTask != null){
			syncTask.cancel();
			syncTask = null;
		}
	}

	// 发送消息
	public void sendMessage(MessageBean messageBean) throws Exception {
		try {
			if(messageBean == null){
				throw new Exception("发送消息对象为空.");
			}
			messageBean.setCsType(KsConstant.OnlineCsType.PC.name());
			channel.write(xstream.toXML(messageBean));
		} catch (Exception e) {
			logger.error("发送消息出错:" + e.toString(), e);
			throw new Exception("发送消息出错:" + e.getMessage());
		}
	}

	/**
	 * 
	 * 启动客户端
	 * @throws Exception
	 */
	public boolean start() throws Exception {
		try {
			connectServer();
		} catch (Exception e) {
			logger.error("启动客户端连接出错:"+e.toString());
			throw new Exception("启动客户端连接出错:", e);
		}
		return true;
	}

	/**
	 * 关闭定时器，关闭channel,收缩bootstrap所使用的资源
	 * @return
	 */
	public boolean shutdown() {
		// 关闭定时器
		if(timer != null){
			stopTasks();
			timer.cancel();
			timer = null;
		}
		// 关闭channel
		boolean result = true;
		if(channel != null && channel.isOpen()){
			channel.getConfig().setConnectTimeoutMillis(0);
			ChannelFuture cf = channel.close();
			// close() is asynchronous and isSuccess is read without waiting, so result reports
			// whether the close had already completed.
			if(!cf.isSuccess()){
				result = false;
			}
		}
		// Closes every channel still in the group; Netty removes channels from a
		// DefaultChannelGroup once they close.
		for(Iterator<Channel> it = channelGroup.iterator(); it.hasNext();){
			it.next().close();
		}
		// 收缩bootstrap所使用的资源
		if(bootstrap != null){
			bootstrap.releaseExternalResources();
		}
		return result;
	}
	
	/**
	 * Counts down recursively. reconnect(2, 5) tries with 2, 1 and 0 and returns false at -1, so
	 * it makes three attempts and sleeps 5 s after each failure. It needs the bootstrap from an
	 * earlier connect, and any exception ends in false.
	 */
	public boolean reconnect(Integer reConnTimes,Integer secondTime) throws Exception{
		try {
			if(reConnTimes < 0){
				connectState = 0;
				return false;
			}
			connectState = 1;
			String reconnIp = mainIp;
			if(spareIps != null && spareIps.size() > 0){
				// i ranges over 0..size, and i equal to size keeps mainIp, so the main IP and each
				// spare are equally likely; with two spares, an i of 2 means the main IP.
				int i = (int)(Math.random() * (spareIps.size() + 1));
				if(i <= spareIps.size() - 1){
					reconnIp = spareIps.get(i);
				}
			}
			ChannelFuture future = bootstrap.connect(new InetSocketAddress(reconnIp, port));
			future.awaitUninterruptibly();
			PrintInfoUtil.print("reConnect time:"+reConnTimes+"=====reconnIp:"+reconnIp +" result:"+future.isSuccess()+"  channel:"+channel);
			if (!future.isSuccess()) {
				Thread.sleep(secondTime * 1000);
				return reconnect(reConnTimes-1,secondTime);
			}else{
				// The new channel is installed before the old one is closed, and the tasks then
				// restart on the existing timer.
				Channel replaced = channel;
				channel = future.getChannel();
				channelGroup.add(channel);
				replaced.close();
				connectState = 2;
				startTasks();
				return true;
			} 
		} catch (Exception e) {
			PrintInfoUtil.print("重连时出错了！", e);
			return false;
		}
	}
	
	public int getConnectState() {
		return connectState;
	}

	public void setConnectState(int connectState) {
		this.connectState = connectState;
	}

	public static Integer getMissedHeartbeats() {
		return missedHeartbeats;
	}
	
	public static void setMissedHeartbeats(Integer i){
		missedHeartbeats = i;
	}

	public static Long getHeartbeatCount() {
		return heartbeatCount;
	}
	
	public static void setHeartbeatCount(Long i){
		heartbeatCount = i;
	}

	public Timer getTimer() {
		return timer;
	}

	public boolean isHeartbeatRunning() {
		return heartbeatRunning;
	}

	public Boolean getClientFlag(){
		return clientHandler.isFlag();
	}
	public int getChannelId(){
		int id = 0;
		if(channel != null){
			id = channel.getId();
		}
		return id;
	}
	public static OnlineCsCustomeForm getCsForm() {
		return csForm;
	}

	/**
	 * Must be called before start, because the pipeline factory and both timer tasks read this
	 * form.
	 */
	public static void setCsForm(OnlineCsCustomeForm csForm) {
		MainClient.csForm = csForm;
	}

	public Channel getChannel() {
		return channel;
	}

	public ClientHandler getClientHandler() {
		return clientHandler;
	}
}
