/*
 * Tests the main controller and its socket client against the test server: login and refused
 * logins, tray status changes seen by a second agent, reconnecting after dropped or replaced
 * connections, the heartbeat rate, the object decoder's class filter, the auto-reply submenu,
 * server notices and error-log upload, being forced offline, and window flashing. Several tests
 * have TestEnv close dialogs on a timer and collect their texts. tearDown stops that after every
 * test so it never carries over. The helpers read private fields through reflection and click menu
 * items.
 */
package cn.jalsavel.main;

import static org.junit.Assert.*;

import java.lang.reflect.Field;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelUpstreamHandler;
import org.jboss.netty.channel.SimpleChannelUpstreamHandler;
import org.jboss.netty.handler.codec.embedder.CodecEmbedderException;
import org.jboss.netty.handler.codec.embedder.DecoderEmbedder;
import org.jboss.netty.handler.codec.embedder.EncoderEmbedder;
import org.jboss.netty.handler.codec.serialization.ObjectEncoder;
import org.junit.After;
import org.junit.Test;

import cn.jalsavel.TestEnv;
import cn.jalsavel.comm.MD5;
import cn.jalsavel.cs.controller.SocketCtrl;
import cn.jalsavel.cs.util.ErrorUtil;
import cn.jalsavel.cs.util.SystemProcess;
import cn.jalsavel.dao.ConfigDao;
import cn.jalsavel.main.status.SystemTrayMenu;
import cn.jalsavel.socket.client.ClientPipelineFactory;
import cn.jalsavel.socket.client.MainClient;
import cn.jalsavel.socket.common.MessageBean;

public class MainCtrlTest {

	@After
	public void tearDown() {
		TestEnv.stopClosingDialogs();
	}

	/**
	 * Only fields declared on the owner's own class are found; getDeclaredField does not search
	 * superclasses.
	 */
	private static Object field(Object owner, String name) throws Exception {
		Field f = owner.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(owner);
	}

	private static void click(MenuItem item) {
		// notifyListeners only fires listeners, so a radio item's selection is set first, as a
		// real click would leave it.
		if ((item.getStyle() & SWT.RADIO) != 0) item.setSelection(true);
		item.notifyListeners(SWT.Selection, new org.eclipse.swt.widgets.Event());
	}

	@Test
	public void logsInAndATrayStatusChangeReachesTheServerAndComesBack() throws Exception {
		MainShell shell = TestEnv.login("agent1");
		assertTrue(shell.isVisible());
		// The status right after login is 1, the same value the onlineItem click returns to below.
		assertEquals(Integer.valueOf(1), SocketCtrl.getInstance().getCurrentStatus());
		TestEnv.Agent colleague = new TestEnv.Agent("agent2", "pass2");
		try {
			click((MenuItem) field(MainCtrl.getInstance().getTrayMenu(), "busyItem"));
			TestEnv.until(() -> SocketCtrl.getInstance().getCurrentStatus() == 2, 5000);
			// Waits up to 5 s on the colleague's connection for a message with action type 1,
			// message type 2 and sender 1001, the id under which these tests find agent1 on the
			// stub server.
			MessageBean seen = colleague.next(m -> m.getActionType() == 1 && m.getMsgType() == 2
					&& Integer.valueOf(1001).equals(m.getSenderId()), 5000);
			assertNotNull("the colleague sees me busy", seen);
			click((MenuItem) field(MainCtrl.getInstance().getTrayMenu(), "onlineItem"));
			TestEnv.until(() -> SocketCtrl.getInstance().getCurrentStatus() == 1, 5000);
		} finally {
			colleague.close();
		}
	}

	@Test
	public void refusedLoginsShowTheReasonOrTheMachineCode() {
		// Dialogs are closed after 300 ms and their texts kept in closedDialogTexts, so a refused
		// login's error box cannot block; clearing drops texts from earlier tests.
		TestEnv.closeDialogs(300);
		TestEnv.closedDialogTexts.clear();
		assertFalse(MainCtrl.getInstance().login(TestEnv.coreHost(), "agent1", "wrong"));
		assertTrue(TestEnv.closedDialogTexts.toString(), TestEnv.closedDialogTexts.toString().contains("密码错误"));
		assertFalse(MainCtrl.getInstance().login(TestEnv.coreHost(), "agent3", "pass3"));
		// The refusal for agent3 must include the machine code, computed here the same way: the
		// MD5 of the CPU id and MAC addresses.
		String code = MD5.MD5Encode(SystemProcess.getCpuidAndMacs());
		assertTrue(TestEnv.closedDialogTexts.toString(), TestEnv.closedDialogTexts.toString().contains(code));
	}

	@Test
	public void reconnectsAndLogsInAgainAfterTheServerRestarts() throws Exception {
		TestEnv.login("agent1");
		SocketCtrl.getInstance().changeStatus(3);
		TestEnv.until(() -> SocketCtrl.getInstance().getCurrentStatus() == 3, 5000);
		// Keeps the server's agent object so that a fresh login after the restart can be
		// recognised by identity.
		Object before = TestEnv.stub().agent(1001);
		// a request still under way when the server restarts is refused with the old token, and its
		// error box waits for the user: the test closes it as the user would
		TestEnv.closeDialogs(300);
		try {
			TestEnv.stub().dropConnections();
			// Allows up to 30 s to reconnect and register a new agent object, then up to 10 s to
			// report connected with status 3 kept.
			TestEnv.until(() -> TestEnv.stub().agent(1001) != null && TestEnv.stub().agent(1001) != before, 30000);
			TestEnv.until(() -> MainCtrl.getInstance().isConnected() && SocketCtrl.getInstance().getCurrentStatus() == 3, 10000);
		} finally {
			TestEnv.stopClosingDialogs();
		}
		// The status set before the restart must be restored on the server too, not only on the
		// client.
		assertEquals(Integer.valueOf(3), TestEnv.stub().agent(1001).getStatus());
		SocketCtrl.getInstance().changeStatus(1);
		TestEnv.until(() -> SocketCtrl.getInstance().getCurrentStatus() == 1, 5000);
	}

	@Test
	public void heartbeatsFollowTheIntervalInSeconds() throws Exception {
		TestEnv.login("agent1");
		long before = MainClient.getHeartbeatCount();
		Thread.sleep(1000);
		// the stand-in's interval is 5 seconds
		assertTrue(MainClient.getHeartbeatCount() - before <= 1);
	}

	@Test
	public void theSocketDecodesOnlyTheClassesOfServerMessages() throws Exception {
		TestEnv.login("agent1");
		// Takes just the "ObjectDecoder" handler from the client's pipeline so it can be driven
		// through Netty's embedders without a network.
		ChannelUpstreamHandler decoder = (ChannelUpstreamHandler) new ClientPipelineFactory(new SimpleChannelUpstreamHandler())
				.getPipeline().get("ObjectDecoder");
		DecoderEmbedder<Object> in = new DecoderEmbedder<Object>(decoder);
		// ObjectEncoder serializes each offered object into a buffer that the decoder reads back:
		// the String and the Long must pass, the File must not.
		EncoderEmbedder<ChannelBuffer> out = new EncoderEmbedder<ChannelBuffer>(new ObjectEncoder());
		out.offer("<messageBean/>");
		out.offer(Long.valueOf(7));
		out.offer(new java.io.File("x"));
		in.offer(out.poll());
		in.offer(out.poll());
		assertEquals("<messageBean/>", in.poll());
		assertEquals(Long.valueOf(7), in.poll());
		try {
			// Decoding the File must surface as CodecEmbedderException and leave nothing to poll.
			in.offer(out.poll());
			fail("a class no server message holds is not decoded");
		} catch (CodecEmbedderException e) {
			assertNull(in.poll());
		}
	}

	@Test
	public void aReconnectClosesTheChannelItReplaces() throws Exception {
		TestEnv.login("agent1");
		Channel before = MainClient.getInstance().getChannel();
		Object agentBefore = TestEnv.stub().agent(1001);
		// as after missed heartbeats while the server does not answer: the old channel must not stay open
		assertTrue(MainClient.getInstance().reconnect(0, 1));
		assertNotSame(before, MainClient.getInstance().getChannel());
		assertFalse(before.isOpen());
		// After the reconnect, status 1 is restored and the server must register a new agent
		// object and report it connected.
		SocketCtrl.getInstance().restoreStatus(1);
		TestEnv.until(() -> TestEnv.stub().agent(1001) != null && TestEnv.stub().agent(1001) != agentBefore, 5000);
		TestEnv.until(() -> MainCtrl.getInstance().isConnected() && SocketCtrl.getInstance().getCurrentStatus() == 1, 5000);
	}

	@Test
	public void autoReplyMenuListsTheStatusResponsesAndKeepsTheChoice() throws Exception {
		TestEnv.login("agent1");
		SystemTrayMenu tray = MainCtrl.getInstance().getTrayMenu();
		Menu menu = (Menu) field(tray, "autoAnswerMenu");
		MenuItem chosen = null;
		int replies = 0;
		for (MenuItem item : menu.getItems()) {
			if ((item.getStyle() & SWT.RADIO) != 0) {
				replies++;
				chosen = item;
			}
		}
		// The logged-in agent must have three responses shown as radio items; chosen ends as the
		// last of them.
		assertEquals(3, replies);
		click(chosen);
		// Clicking must store the item's "id" data as the sr_s config value.
		assertEquals(((Integer) chosen.getData("id")).intValue(), ConfigDao.getInstance().getIntConfigValue("sr_s"));
	}

	@Test
	public void serverNoticesAndTheErrorLogRequestAreAnswered() throws Exception {
		TestEnv.login("agent1");
		TestEnv.closeDialogs(300);
		TestEnv.closedDialogTexts.clear();
		// The tester pushes a notice to csId 1001; its text must turn up among the auto-closed
		// dialog texts.
		TestEnv.tester("notice", "csId", "1001", "text", "系统维护通知");
		TestEnv.until(() -> TestEnv.closedDialogTexts.toString().contains("系统维护通知"), 5000);

		ErrorUtil.errorLog("marker-for-upload", new RuntimeException("x"));
		// The tester asks the client for its error log, which must now contain the marker logged
		// just before.
		String uploaded = TestEnv.tester("errorlog", "csId", "1001");
		assertTrue(uploaded, uploaded.contains("marker-for-upload"));

		// A null argument still makes the check report the current version as up to date in a
		// dialog.
		MainCtrl.getInstance().checkNewVersion(null);
		TestEnv.until(() -> TestEnv.closedDialogTexts.toString().contains("已是最新版本（" + MainCtrl.VERSION + "）"), 5000);
	}

	@Test
	public void forcedOfflineThenLogoutLeaveTheClientOffline() throws Exception {
		TestEnv.login("agent1");
		TestEnv.closeDialogs(300);
		TestEnv.closedDialogTexts.clear();
		TestEnv.tester("kick", "csId", "1001");
		// After the kick the status must become 4 and a dialog with the expected text must have
		// been shown and closed.
		TestEnv.until(() -> SocketCtrl.getInstance().getCurrentStatus() == 4, 5000);
		TestEnv.until(() -> TestEnv.closedDialogTexts.toString().contains("用户名已被修改"), 5000);
		// Logging in after a kick must work; logout then disconnects and the server drops the
		// agent, and the last login leaves the client logged in for later tests.
		TestEnv.login("agent1");
		MainCtrl.getInstance().logout();
		assertFalse(MainCtrl.getInstance().isConnected());
		TestEnv.until(() -> TestEnv.stub().agent(1001) == null, 5000);
		TestEnv.login("agent1");
	}

	@Test
	public void aShakeLeavesAMaximizedMainWindowMaximized() {
		MainShell shell = TestEnv.login("agent1");
		shell.setMaximized(true);
		try {
			MainCtrl.getInstance().flashWindow();
			// Pumps events for 800 ms so the shake has finished before the check.
			TestEnv.pump(800);
			assertTrue(shell.getMaximized());
		} finally {
			// Puts the window back to normal size so later tests do not start with it maximized.
			shell.setMaximized(false);
		}
	}
}
