/*
 * Tests the WeChat panel of the main window through the stub server's wx calls. It covers six
 * cases: a waiting user triggers a notice and is taken; messages flow both ways; a new dialog's
 * first message shows once; a reply to a dialog not held is refused; a transfer from a second
 * agent is accepted; and a video record and braced text render. setUp resets the list before each
 * test. open clicks a row with mouse events and waits for its chat.
 */
package cn.jalsavel.cs.controller;

import static org.junit.Assert.*;

import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.SystemTip;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.Text;
import org.junit.Before;
import org.junit.Test;

import cn.jalsavel.TestEnv;
import cn.jalsavel.cs.setup.Widgets;
import cn.jalsavel.cs.micro.KSMicroMessage;
import cn.jalsavel.cs.micro.KSMicroRContactList;
import cn.jalsavel.cs.util.KSUtil;
import cn.jalsavel.main.MainShell;
import cn.jalsavel.main.dialoglist.KTree.KItem;
import cn.jalsavel.main.dialoglist.KTree.KVItem;
import cn.jalsavel.resource.Messages;
import cn.jalsavel.web.form.weixin.WxVisitorDialogForm;

public class KSMicroCtrlTest {

	private MainShell shell;
	private KSMicroRContactList list;
	private KSMicroMessage chat;

	@Before
	public void setUp() {
		shell = TestEnv.login("agent1");
		((TabFolder) shell.getMicroLastPanel().getParent()).setSelection(1);
		list = Widgets.find(shell.getMicroLastPanel(), KSMicroRContactList.class);
		chat = shell.getMicroMessage();
		list.searchByName("");
		list.changePage(1, KSMicroCtrl.getInstance().getCusId());
	}

	private KVItem row(String wxId) {
		for (KItem item : list.getItems()) {
			// A linear scan that returns null until the row is listed; the cast assumes every item
			// carries a WxVisitorDialogForm.
			if (wxId.equals(((WxVisitorDialogForm) item.getUserObject()).getWxId())) return (KVItem) item;
		}
		return null;
	}

	/** Clicks the row with the mouse and waits until its chat is open. */
	private void open(String wxId) {
		TestEnv.until(() -> row(wxId) != null, 10000);
		KVItem item = row(wxId);
		Event e = new Event();
		e.button = 1;
		e.x = 10;
		// Turns the row's content y into a point in the list's client area by subtracting the
		// scroll offset when the bar is visible: a row at y 200 with the bar at 120 is clicked at
		// 85.
		e.y = item.getBounds().y + 5 - (list.getVerticalBar().getVisible() ? list.getVerticalBar().getSelection() : 0);
		list.notifyListeners(SWT.MouseDown, e);
		list.notifyListeners(SWT.MouseUp, e);
		// Ends only when the chat's current session carries this wxId, failing after 5 s.
		TestEnv.until(() -> chat.getCurrentSession() != null && wxId.equals(((WxVisitorDialogForm) chat.getCurrentSession()).getWxId()), 5000);
	}

	private String transcript() {
		// Reads the message list's HTML through script. String.valueOf turns a null result into
		// the text null, so the contains checks simply fail.
		Object html = Widgets.find(chat, Browser.class).evaluate("return document.getElementById('messageHistory').innerHTML;");
		return String.valueOf(html);
	}

	@Test
	public void aWaitingWeChatUserIsRemindedAndTaken() throws Exception {
		TestEnv.tester("wx/say", "wxId", "oWx_wait", "name", "等待用户", "text", "有人吗");
		// Waits first for the row's tip to read the waiting text, then for a visible SystemTip
		// holding the reminder label.
		TestEnv.until(() -> row("oWx_wait") != null && Messages.micro_await.equals(row("oWx_wait").getTip()), 10000);
		TestEnv.until(() -> {
			for (Shell s : shell.getShells()) {
				if (s instanceof SystemTip && s.isVisible() && Widgets.find(s, Label.class, c -> "有微信用户等待接待".equals(c.getText())) != null) return true;
			}
			return false;
		}, 5000);

		open("oWx_wait");
		Button take = Widgets.find(chat, Button.class, c -> "接入".equals(c.getText()));
		assertTrue(take.isVisible());
		// After the press, the row's mark must equal the micro_give text built with base_me, and
		// the input field must turn enabled.
		take.notifyListeners(SWT.Selection, new Event());
		String mine = KSUtil.getPromptingString(Messages.micro_give, Messages.base_me);
		TestEnv.until(() -> row("oWx_wait") != null && mine.equals(row("oWx_wait").getMark()), 10000);
		TestEnv.until(() -> Widgets.find(chat, Text.class).getEnabled(), 5000);
		assertTrue(TestEnv.tester("wx/show", "wxId", "oWx_wait").contains("in dialog with 1001"));
	}

	@Test
	public void aWeChatMessageComesInAndTheReplyGoesOut() throws Exception {
		TestEnv.tester("wx/say", "wxId", "oWx_chat", "name", "聊天用户", "text", "你好");
		open("oWx_chat");
		Widgets.press(chat, "接入");
		Text input = Widgets.find(chat, Text.class);
		TestEnv.until(input::getEnabled, 10000);
		TestEnv.until(() -> transcript().contains("你好"), 10000);

		TestEnv.tester("wx/say", "wxId", "oWx_chat", "text", "想问下价格");
		TestEnv.until(() -> transcript().contains("想问下价格"), 10000);

		chat.setInputText("您好，请稍等");
		Event enter = new Event();
		enter.keyCode = SWT.CR;
		// Enter in the input sends the text set by setInputText; afterwards the field must be
		// empty and the stub server's record must list the reply.
		input.notifyListeners(SWT.KeyDown, enter);
		TestEnv.until(() -> transcript().contains("您好，请稍等"), 10000);
		assertEquals("", chat.getInputText());
		assertTrue(TestEnv.tester("wx/show", "wxId", "oWx_chat").contains("2 小王: 您好，请稍等"));
	}

	@Test
	public void theFirstMessageOfANewDialogShowsOnce() throws Exception {
		TestEnv.tester("wx/say", "wxId", "oWx_again", "name", "再来用户", "text", "第一次来");
		open("oWx_again");
		TestEnv.tester("wx/end", "wxId", "oWx_again");
		TestEnv.until(() -> transcript().contains("对话已结束"), 10000);

		TestEnv.tester("wx/say", "wxId", "oWx_again", "text", "又来了");
		// the previous-dialog link comes after the new dialog's records
		TestEnv.until(() -> transcript().contains("preDialogDiv") && transcript().contains("又来了"), 10000);
		// split with limit -1 keeps trailing empty parts, so the part count minus one counts
		// occurrences even at the end: text ending in the message gives 2 parts, a count of 1.
		assertEquals(1, transcript().split("又来了", -1).length - 1);
	}

	@Test
	public void aReplyToAUserWhoIsNotMineIsRefused() throws Exception {
		TestEnv.tester("wx/say", "wxId", "oWx_notmine", "name", "未接待用户", "text", "在吗");
		open("oWx_notmine");
		assertFalse("only my own dialogs take input", Widgets.find(chat, Text.class).getEnabled());
		// Calls sendMessage directly because the input is disabled. The transcript must then show
		// the not-sent notice, and the stub server must not hold the text.
		KSMicroCtrl.getInstance().sendMessage(chat.getCurrentSession(), "这条发不出去");
		TestEnv.until(() -> transcript().contains("消息没有发出"), 10000);
		assertFalse(TestEnv.tester("wx/show", "wxId", "oWx_notmine").contains("这条发不出去"));
	}

	@Test
	public void aTransferOfferedToMeIsAcceptedFromTheNotice() throws Exception {
		// A second agent on its own socket, closed in finally so its thread pool does not outlive
		// the test.
		TestEnv.Agent colleague = new TestEnv.Agent("agent2", "pass2");
		try {
			TestEnv.tester("wx/say", "wxId", "oWx_transfer", "name", "转接用户", "text", "你好");
			colleague.send(7, 420, "oWx_transfer", null);
			assertNotNull(colleague.next(m -> m.getMsgType() == 405, 5000));
			colleague.send(7, 422, "oWx_transfer", 1001);
			TestEnv.until(() -> {
				for (Shell s : shell.getShells()) {
					if (s.isVisible() && Widgets.find(s, Button.class, c -> "接受".equals(c.getText())) != null) return true;
				}
				return false;
			}, 10000);
			for (Shell s : shell.getShells()) {
				// An earlier press may dispose a notice shell, so disposed shells are skipped, and
				// every Accept button found is pressed.
				Button accept = s.isDisposed() ? null : Widgets.find(s, Button.class, c -> "接受".equals(c.getText()));
				if (accept != null) accept.notifyListeners(SWT.Selection, new Event());
			}
			// The colleague must then receive a form whose curCusId is 1001, and the row must show
			// the mark built with base_me.
			assertNotNull(colleague.next(m -> m.getMsgType() == 405 && Integer.valueOf(1001).equals(((WxVisitorDialogForm) m.getMsgContent()).getCurCusId()), 5000));
			String mine = KSUtil.getPromptingString(Messages.micro_give, Messages.base_me);
			TestEnv.until(() -> row("oWx_transfer") != null && mine.equals(row("oWx_transfer").getMark()), 10000);
		} finally {
			colleague.close();
		}
	}

	@Test
	public void aVideoRecordAndABracedTextShowInTheChat() throws Exception {
		// The first message is a JSON video record and the second is plain text in braces. The
		// transcript must hold the video player call and the file name, and the braces must appear
		// as typed.
		TestEnv.tester("wx/say", "wxId", "oWx_video", "name", "视频用户", "text", "{\"msgtype\":\"video\",\"video\":{\"media_id\":\"v1\"}}");
		TestEnv.tester("wx/say", "wxId", "oWx_video", "text", "{好}");
		open("oWx_video");
		TestEnv.until(() -> transcript().contains("playVideo") && transcript().contains("v1.mp4") && transcript().contains("{好}"), 10000);
	}
}
