/*
 * Test support for running the real client against a StubServer in the same JVM. stub() starts the
 * server once and login logs the client in once; pump and until drive the SWT event loop from the
 * test thread. post and tester send HTTP requests to the server, and closeDialogs closes stray
 * windows on a repeating timer. Agent is a second logged-in agent on its own socket that queues
 * what it receives. All static state lasts for the JVM, so every test shares one server and one
 * login.
 */
package cn.jalsavel;

import static org.junit.Assert.*;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.custom.StyledText;
import org.jboss.netty.bootstrap.ClientBootstrap;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.Channels;
import org.jboss.netty.channel.MessageEvent;
import org.jboss.netty.channel.SimpleChannelUpstreamHandler;
import org.jboss.netty.channel.socket.oio.OioClientSocketChannelFactory;
import org.jboss.netty.handler.codec.serialization.ClassResolvers;
import org.jboss.netty.handler.codec.serialization.ObjectDecoder;
import org.jboss.netty.handler.codec.serialization.ObjectEncoder;

import cn.jalsavel.comm.KsMessage;
import cn.jalsavel.main.MainCtrl;
import cn.jalsavel.main.MainShell;
import cn.jalsavel.socket.client.MainClient;
import cn.jalsavel.socket.common.MessageBean;
import cn.jalsavel.web.form.share.CsLoginNewForm1;
import stub.StubServer;

/**
 * Test support: the stand-in in this JVM, the client logged in as a user does, the SWT loop, and a
 * second agent on a plain socket.
 */
public class TestEnv {

	private static StubServer stub;

	/** Texts of the dialogs closed by closeDialogs, newest last. */
	public static final List<String> closedDialogTexts = Collections.synchronizedList(new ArrayList<String>());

	public static synchronized StubServer stub() {
		// Started on first use and kept for the rest of the JVM; the method is synchronized so two
		// threads cannot start two servers. The HTTP port is read back through getHttpPort rather
		// than fixed here.
		if (stub == null) stub = StubServer.start(0, 0);
		return stub;
	}

	public static String coreHost() {
		return "http://127.0.0.1:" + stub().getHttpPort();
	}

	/** Logs the client in once per JVM (agent1/pass1 ...) and returns the main window. */
	public static synchronized MainShell login(String user) {
		MainCtrl ctrl = MainCtrl.getInstance();
		// Logs in only while the client is disconnected, so a later call with another user name
		// returns the window of the first user. The password comes from the user name (agent1
		// gives pass1), and a name shorter than five characters makes substring throw.
		if (!ctrl.isConnected()) {
			assertTrue(ctrl.login(coreHost(), user, "pass" + user.substring("agent".length())));
			// Waits up to 15 s for both the main window and the connection, failing the test
			// otherwise.
			until(() -> ctrl.getMainShell() != null && ctrl.isConnected(), 15000);
		}
		pump(300);
		return ctrl.getMainShell();
	}

	/**
	 * Runs the SWT loop for ms milliseconds and sleeps 10 ms whenever no event is waiting.
	 * readAndDispatch works only on the display's own thread, and an interrupt ends the wait
	 * early.
	 */
	public static void pump(long ms) {
		Display display = Display.getDefault();
		long end = System.currentTimeMillis() + ms;
		while (System.currentTimeMillis() < end) {
			if (!display.readAndDispatch()) {
				try {
					Thread.sleep(10);
				} catch (InterruptedException e) {
					return;
				}
			}
		}
	}

	public static void until(BooleanSupplier condition, long ms) {
		Display display = Display.getDefault();
		long end = System.currentTimeMillis() + ms;
		while (!condition.getAsBoolean()) {
			// Checks the condition before each dispatch and fails with an AssertionError once past
			// the deadline. An interrupt returns without failing, so the caller carries on as if
			// the condition held.
			if (System.currentTimeMillis() > end) fail("condition not met within " + ms + " ms");
			if (!display.readAndDispatch()) {
				try {
					Thread.sleep(10);
				} catch (InterruptedException e) {
					return;
				}
			}
		}
	}

	/**
	 * The timer reads this on each tick; volatile so a write from any thread is seen.
	 */
	private static volatile boolean closing;

	/**
	 * Until stopClosingDialogs, every window but the main one that opens is closed after about ms;
	 * its texts go to closedDialogTexts.
	 */
	public static void closeDialogs(final int ms) {
		final Display display = Display.getDefault();
		closing = true;
		display.timerExec(ms, new Runnable() {
			public void run() {
				// A tick after stopClosingDialogs returns without rescheduling, which ends the
				// chain; otherwise the tick reschedules itself below. Calling closeDialogs twice
				// starts two chains.
				if (!closing) return;
				for (Shell s : display.getShells()) {
					// Skips the main window and both tip classes, so notices stay up for tests
					// that look for them.
					if (s.isVisible() && s != MainCtrl.getInstance().getMainShell()
							&& !(s instanceof org.eclipse.swt.widgets.SystemTip) && !(s instanceof org.eclipse.swt.widgets.SystemShellTip)) {
						closedDialogTexts.add(texts(s));
						s.close();
					}
				}
				display.timerExec(ms, this);
			}
		});
	}

	public static void stopClosingDialogs() {
		closing = false;
	}

	private static String texts(Composite c) {
		// Collects the shell title and the text of every Label, CLabel, Text and StyledText below
		// it, each after a space, recursing into child composites: a shell titled T holding a
		// label L gives "T L".
		StringBuilder sb = new StringBuilder(c instanceof Shell ? ((Shell) c).getText() : "");
		for (Control child : c.getChildren()) {
			if (child instanceof Label) sb.append(' ').append(((Label) child).getText());
			if (child instanceof CLabel) sb.append(' ').append(((CLabel) child).getText());
			if (child instanceof org.eclipse.swt.widgets.Text) sb.append(' ').append(((org.eclipse.swt.widgets.Text) child).getText());
			if (child instanceof StyledText) sb.append(' ').append(((StyledText) child).getText());
			if (child instanceof Composite) sb.append(texts((Composite) child));
		}
		return sb.toString();
	}

	/** A core-host action as the client's wire format has it; returns the reply. */
	public static KsMessage post(String action, String... keyValues) throws Exception {
		StringBuilder body = new StringBuilder();
		// Arguments are key, value pairs, and an odd count throws ArrayIndexOutOfBoundsException.
		// Only values are URL-encoded; keys go out as given.
		for (int i = 0; i < keyValues.length; i += 2) {
			if (body.length() > 0) body.append('&');
			body.append(keyValues[i]).append('=').append(URLEncoder.encode(keyValues[i + 1], StandardCharsets.UTF_8));
		}
		HttpURLConnection conn = (HttpURLConnection) new URL(coreHost() + "/" + action).openConnection();
		conn.setRequestMethod("POST");
		conn.setDoOutput(true);
		try (OutputStream out = conn.getOutputStream()) {
			out.write(body.toString().getBytes(StandardCharsets.UTF_8));
		}
		// Parsed with the client's own XStream, so the reply is the KsMessage the client would
		// get. An HTTP error status makes getInputStream throw an IOException.
		return (KsMessage) MainClient.getXStream().fromXML(conn.getInputStream());
	}

	/** A GET on a tester call of the stand-in, e.g. tester("visitor/arrive", "siteId", "11"). */
	public static String tester(String name, String... keyValues) throws Exception {
		StringBuilder q = new StringBuilder();
		for (int i = 0; i < keyValues.length; i += 2) {
			// The first pair gets a ? prefix and the rest get &: tester("wx/show", "wxId",
			// "oWx_wait") requests /test/wx/show?wxId=oWx_wait.
			q.append(i == 0 ? '?' : '&').append(keyValues[i]).append('=').append(URLEncoder.encode(keyValues[i + 1], StandardCharsets.UTF_8));
		}
		HttpURLConnection conn = (HttpURLConnection) new URL(coreHost() + "/test/" + name + q).openConnection();
		return new String(conn.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
	}

	/** A second agent: logged in over HTTP and on its own socket, it records what it receives. */
	public static class Agent {
		/**
		 * Read from the HTTP login reply and set as the sender of every message this agent sends.
		 */
		public final Integer customerId;
		/**
		 * Filled on Netty's I/O thread and drained by next on the test thread, hence a blocking
		 * queue.
		 */
		public final LinkedBlockingQueue<MessageBean> received = new LinkedBlockingQueue<MessageBean>();
		private final Channel channel;
		private final ClientBootstrap bootstrap;

		public Agent(String user, String password) throws Exception {
			KsMessage reply = post("cs_login1", "userName", user, "password", password, "machineCode", "");
			assertEquals(8, reply.getCode());
			CsLoginNewForm1 form = (CsLoginNewForm1) reply.getBean();
			customerId = form.getCustomerInfo().getCustomerId();
			bootstrap = new ClientBootstrap(new OioClientSocketChannelFactory(Executors.newCachedThreadPool()));
			// The object codecs carry strings. Only String messages are parsed from XStream XML
			// into a MessageBean; anything else is dropped.
			bootstrap.setPipeline(Channels.pipeline(new ObjectDecoder(ClassResolvers.weakCachingConcurrentResolver(null)),
					new ObjectEncoder(), new SimpleChannelUpstreamHandler() {
						@Override
						public void messageReceived(ChannelHandlerContext ctx, MessageEvent e) {
							if (e.getMessage() instanceof String) {
								received.add((MessageBean) MainClient.getXStream().fromXML((String) e.getMessage()));
							}
						}
					}));
			// Blocks until the connect attempt to the socket port from the login reply finishes.
			channel = bootstrap.connect(new InetSocketAddress("127.0.0.1", form.getSocketPort())).awaitUninterruptibly().getChannel();
			// Sends the user token and session key first, then waits up to 5 s for a reply with
			// the same action and message types; the constructor fails otherwise.
			send(4, 6, 1, new String[] {form.getUserToken(), form.getSessionKey()});
			assertNotNull(next(m -> m.getActionType() == 4 && m.getMsgType() == 6, 5000));
		}

		public void send(int actionType, int msgType, Object receiverIds, Object content) {
			MessageBean bean = new MessageBean();
			bean.setActionType(actionType);
			bean.setMsgType(msgType);
			bean.setSenderId(customerId);
			bean.setReceiverIds(receiverIds);
			bean.setMsgContent(content);
			bean.setSendTime(new java.util.Date());
			channel.write(MainClient.getXStream().toXML(bean));
		}

		/** The next received message that matches, waiting up to ms while the SWT loop runs. */
		public MessageBean next(Predicate<MessageBean> match, long ms) throws InterruptedException {
			long end = System.currentTimeMillis() + ms;
			while (System.currentTimeMillis() < end) {
				// Polls 20 ms at a time. A message that does not match is dropped, not put back,
				// so a later next call cannot see it.
				MessageBean m = received.poll(20, TimeUnit.MILLISECONDS);
				if (m != null && match.test(m)) return m;
				// Runs at most one SWT event per round, and only on a display thread, so the
				// client UI keeps moving while the agent waits.
				if (Display.getCurrent() != null) Display.getCurrent().readAndDispatch();
			}
			return null;
		}

		public void close() {
			channel.close().awaitUninterruptibly();
			bootstrap.releaseExternalResources();
		}
	}
}
