/*
 * Exercises MessageCtrl end to end after a single login as agent1 shared by every test. Visitors
 * arrive, speak and leave through TestEnv.tester, a second agent connection plays colleague 1002,
 * and one test swaps a stub server handler. Each test uses a fresh visitor id (m1 to m5) because
 * the login, the controller and the dialog list persist from test to test. Assertions read the
 * chat transcript out of the message panel's browser and poll for it, since messages travel over
 * the socket and render later.
 */
package cn.jalsavel.main.message;

import static org.junit.Assert.*;

import cn.jalsavel.TestEnv;
import cn.jalsavel.cs.controller.LocalSourceCtrl;
import cn.jalsavel.cs.controller.SocketCtrl;
import cn.jalsavel.cs.setup.Widgets;
import cn.jalsavel.dao.local.impl.LocalDBColleagueDaoImpl;
import cn.jalsavel.main.MainCtrl;
import cn.jalsavel.main.dialoglist.DialogListCtrl;
import cn.jalsavel.resource.Messages;
import cn.jalsavel.socket.common.MessageBean;
import cn.jalsavel.web.form.onlinecs.OcColleagueDialogRecordForm;
import cn.jalsavel.web.form.onlinecs.TdVisitorInfoForm;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;

import org.eclipse.swt.browser.Browser;
import org.junit.BeforeClass;
import org.junit.Test;

import stub.StubServer;

public class MessageCtrlTest {

	private static MessageCtrl ctrl;

	@BeforeClass
	public static void login() {
		TestEnv.login("agent1");
		// the visitor tab (see KSMessageTest): the WeChat tab's narrow combo keeps GTK repainting
		((org.eclipse.swt.widgets.TabFolder) MainCtrl.getInstance().getMainShell().getDialogList().getParent()).setSelection(0);
		// Fetched once; every test sends through this same controller.
		ctrl = MainCtrl.getInstance().getMessageCtrl();
	}

	private static Browser transcriptBrowser() {
		return Widgets.find(ctrl.getMessagePanel().getRecord(), Browser.class);
	}

	private static String transcript() {
		// innerText yields rendered text, so a sent "<b>" is matched as typed rather than as
		// markup.
		return String.valueOf(transcriptBrowser().evaluate("return document.getElementById('messageHistory').innerText;"));
	}

	private static void waitFor(String text) {
		TestEnv.until(() -> transcript().contains(text), 8000);
	}

	/** A visitor who asks to chat. */
	private static Long arrive(String visitorId) throws Exception {
		// The tester's reply is parsed as the record id used to look the visitor up in the dialog
		// list.
		return Long.valueOf(TestEnv.tester("visitor/arrive", "chat", "true", "visitorId", visitorId, "name", "访客" + visitorId));
	}

	/** The visitor's form once it has that status and serving agent. */
	private static TdVisitorInfoForm await(Long recId, int status, Integer csId) {
		TestEnv.until(() -> {
			TdVisitorInfoForm f = DialogListCtrl.getInstance().getVisitorForm(recId);
			// Both status and serving agent must match; csId is compared with equals, so it must
			// not be null, and the form is fetched again before it is returned.
			return f != null && f.getCurStatus() == status && csId.equals(f.getCurCsId());
		}, 8000);
		return DialogListCtrl.getInstance().getVisitorForm(recId);
	}

	/** A visitor in dialog with me, shown in the chat panel. */
	private static TdVisitorInfoForm chatting(String visitorId) throws Exception {
		Long recId = arrive(visitorId);
		TestEnv.until(() -> DialogListCtrl.getInstance().getVisitorForm(recId) != null, 8000);
		// Accepting is asynchronous; await then waits for status 1 with agent1 (1001) serving.
		SocketCtrl.getInstance().acceptVisitor(recId);
		TdVisitorInfoForm form = await(recId, 1, 1001);
		MainCtrl.getInstance().getVisitorCtrl().selectVisitor(form.getVisitorId(), recId);
		// Gives the panel time to switch and render before the caller reads the transcript.
		TestEnv.pump(300);
		return form;
	}

	@Test
	public void messagesWithVisitorShowBothWays() throws Exception {
		TdVisitorInfoForm v = chatting("m1");
		waitFor("访客m1 已接入对话"); // the 3/23 system message of the accept
		TestEnv.tester("visitor/say", "recId", v.getRecId().toString(), "text", "请问还有货吗");
		waitFor("请问还有货吗");
		ctrl.setInputText("有的 <b>");
		ctrl.send();
		waitFor("有的 <b>");
		// A send clears the input box.
		assertEquals("", ctrl.getMessagePanel().getInputText());
		// The same text reaches the visitor's side escaped as &lt;b&gt;.
		assertTrue(TestEnv.tester("visitor/show", "recId", v.getRecId().toString()).contains("有的 &lt;b&gt;"));
	}

	@Test
	public void previousConversationShows() throws Exception {
		TdVisitorInfoForm first = chatting("m2");
		TestEnv.tester("visitor/say", "recId", first.getRecId().toString(), "text", "上回问的尺码");
		waitFor("上回问的尺码");
		TestEnv.tester("visitor/leave", "recId", first.getRecId().toString());
		// The same visitor id arriving again after leaving opens a new dialog whose transcript
		// offers the earlier one behind a link.
		chatting("m2");
		waitFor(Messages.dialog_record_predis);
		// Earlier messages stay hidden until that link is clicked inside the page.
		assertFalse(transcript().contains("上回问的尺码"));
		transcriptBrowser().execute("document.querySelector('.ksPreRecAreaLink').click();");
		waitFor("上回问的尺码");
	}

	@Test
	public void failedSendCanBeResent() throws Exception {
		TdVisitorInfoForm v = chatting("m3");
		StubServer stub = TestEnv.stub();
		// handlers is private, so reflection fetches the "2/10" handler in order to restore it
		// afterwards.
		Field field = StubServer.class.getDeclaredField("handlers");
		field.setAccessible(true);
		Object original = ((Map<?, ?>) field.get(stub)).get("2/10");
		// With a handler that does nothing, the send is never acknowledged.
		stub.socket(2, 10, (from, bean) -> { }); // the server loses the message: no 4/10
		try {
			ctrl.setInputText("请稍等");
			ctrl.send();
			// The resend marker can only appear after MessageCtrl.ACK_TIMEOUT, so the wait allows
			// that plus 5 s.
			TestEnv.until(() -> transcript().contains(Messages.message_send_resend), MessageCtrl.ACK_TIMEOUT + 5000);
		} finally {
			// Restored in finally so that later tests get their sends handled again.
			stub.socket(2, 10, (StubServer.SocketHandler) original);
		}
		assertFalse(TestEnv.tester("visitor/show", "recId", v.getRecId().toString()).contains("请稍等"));
		transcriptBrowser().execute("document.querySelector('.reSend').click();");
		TestEnv.until(() -> {
			try {
				return TestEnv.tester("visitor/show", "recId", v.getRecId().toString()).contains("请稍等");
			} catch (Exception e) {
				// tester throws checked exceptions, which this condition rethrows unchecked.
				throw new RuntimeException(e);
			}
		}, 8000);
		// Two occurrences are expected: the failed entry stays and the resent message is added.
		TestEnv.until(() -> transcript().indexOf("请稍等") != transcript().lastIndexOf("请稍等"), 8000);
	}

	@Test
	public void colleagueMessagesAreRelayedStoredAndShown() throws Exception {
		TestEnv.Agent agent2 = new TestEnv.Agent("agent2", "pass2");
		try {
			// Opens the chat with colleague 1002, the id under which agent2's replies are stored
			// below.
			MainCtrl.getInstance().getVisitorCtrl().selectColleague(LocalSourceCtrl.getInstance().getLocalMemoryService().getCustomerById(1002));
			ctrl.setInputText("下午三点开会");
			ctrl.send();
			// Waits on agent2's own connection for the relayed message, filtered by action and
			// message type.
			MessageBean got = agent2.next(m -> m.getActionType() == 1 && m.getMsgType() == 11, 8000);
			assertEquals("下午三点开会", got.getMsgContent());
			assertEquals(1001, got.getSenderId());
			waitFor("下午三点开会");
			agent2.send(1, 11, 1001, "好的");
			waitFor("好的");
			agent2.send(1, 26, 1001, null);
			waitFor(Messages.message_content_flitter);

			// Rows come back in send order: index 0 is agent1's message and index 1 is agent2's
			// reply, whose send time is filled in.
			List<OcColleagueDialogRecordForm> stored = new LocalDBColleagueDaoImpl().listMainColleagueRecords(1001, 1002, 3);
			assertEquals("下午三点开会", stored.get(0).getRecContent());
			assertEquals(Integer.valueOf(1001), stored.get(0).getSenderId());
			assertEquals("好的", stored.get(1).getRecContent());
			assertEquals(Integer.valueOf(1002), stored.get(1).getSenderId());
			assertNotNull(stored.get(1).getSendTime());

			// reopened, the chat shows the stored messages
			ctrl.showTip(null, "test");
			MainCtrl.getInstance().getVisitorCtrl().selectColleague(LocalSourceCtrl.getInstance().getLocalMemoryService().getCustomerById(1002));
			waitFor("好的");
			assertTrue(transcript().contains("下午三点开会"));
		} finally {
			// Closed in finally so that the extra connection does not outlive the test.
			agent2.close();
		}
	}

	@Test
	public void colleaguesVisitorChatCanBeWatched() throws Exception {
		TestEnv.Agent agent2 = new TestEnv.Agent("agent2", "pass2");
		try {
			Long recId = arrive("m4");
			TestEnv.until(() -> DialogListCtrl.getInstance().getVisitorForm(recId) != null, 8000);
			// agent2 takes this dialog, not agent1, which await confirms through serving agent
			// 1002.
			agent2.send(2, 40, recId, null);
			TdVisitorInfoForm form = await(recId, 1, 1002);
			MainCtrl.getInstance().getVisitorCtrl().selectVisitor(form.getVisitorId(), recId);
			TestEnv.pump(500);
			TestEnv.tester("visitor/say", "recId", recId.toString(), "text", "能便宜点吗");
			waitFor("能便宜点吗");
			// agent2's reply to this record id must reach agent1's transcript as well.
			agent2.send(2, 10, new String[] {recId.toString()}, "可以打九折");
			waitFor("可以打九折");
		} finally {
			agent2.close();
		}
	}

	@Test
	public void aNewDialogLeavesAnOpenColleagueChatInFront() throws Exception {
		MainCtrl.getInstance().getVisitorCtrl().selectColleague(LocalSourceCtrl.getInstance().getLocalMemoryService().getCustomerById(1002));
		Long recId = arrive("m5");
		TestEnv.until(() -> DialogListCtrl.getInstance().getVisitorForm(recId) != null, 8000);
		SocketCtrl.getInstance().acceptVisitor(recId);
		await(recId, 1, 1001);
		TestEnv.pump(300);
		// Accepting the visitor does not make it the message panel's current visitor while the
		// colleague chat is open.
		assertNull(ctrl.getCurrentVisitor());
	}
}
