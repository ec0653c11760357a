package cn.jalsavel.cs.controller;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.SystemTip;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.Text;
import org.junit.Before;
import org.junit.Test;

import cn.jalsavel.TestEnv;
import cn.jalsavel.cs.micro.KSMicroMessage;
import cn.jalsavel.cs.micro.KSMicroRContactList;
import cn.jalsavel.cs.util.KSUtil;
import cn.jalsavel.frame.contents.KsCommCommand;
import cn.jalsavel.main.MainShell;
import cn.jalsavel.main.dialoglist.KTree.KItem;
import cn.jalsavel.main.dialoglist.KTree.KVItem;
import cn.jalsavel.resource.Messages;
import cn.jalsavel.web.form.weixin.WxDialogInfoHisForm;
import cn.jalsavel.web.form.weixin.WxDialogRecordForm;
import cn.jalsavel.web.form.weixin.WxVisitorDialogForm;

public class KSMicroCtrlTest {

	private MainShell shell;
	private KSMicroRContactList list;
	private KSMicroMessage chat;

	@Before
	public void setUp() {
		shell = TestEnv.login("agent1");
		((TabFolder) shell.getMicroLastPanel().getParent()).setSelection(1);
		list = find(shell.getMicroLastPanel(), KSMicroRContactList.class, null);
		chat = shell.getMicroMessage();
		list.searchByName("");
		list.changePage(1, KSMicroCtrl.getInstance().getCusId());
	}

	static <T> T find(Composite c, Class<T> type, String text) {
		for (Control child : c.getChildren()) {
			if (type.isInstance(child) && (text == null || text.equals(child instanceof Button ? ((Button) child).getText() : ((Label) child).getText()))) {
				return type.cast(child);
			}
			if (child instanceof Composite) {
				T t = find((Composite) child, type, text);
				if (t != null) return t;
			}
		}
		return null;
	}

	private KVItem row(String wxId) {
		for (KItem item : list.getItems()) {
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
		e.y = item.getBounds().y + 5 - (list.getVerticalBar().getVisible() ? list.getVerticalBar().getSelection() : 0);
		list.notifyListeners(SWT.MouseDown, e);
		list.notifyListeners(SWT.MouseUp, e);
		TestEnv.until(() -> chat.getCurrentSession() != null && wxId.equals(((WxVisitorDialogForm) chat.getCurrentSession()).getWxId()), 5000);
	}

	private String transcript() {
		Object html = find(chat, Browser.class, null).evaluate("return document.getElementById('messageHistory').innerHTML;");
		return String.valueOf(html);
	}

	@Test
	public void aWaitingWeChatUserIsRemindedAndTaken() throws Exception {
		TestEnv.tester("wx/say", "wxId", "oWx_wait", "name", "等待用户", "text", "有人吗");
		TestEnv.until(() -> row("oWx_wait") != null && Messages.micro_await.equals(row("oWx_wait").getTip()), 10000);
		TestEnv.until(() -> {
			for (Shell s : shell.getShells()) {
				if (s instanceof SystemTip && s.isVisible() && find(s, Label.class, "有微信用户等待接待") != null) return true;
			}
			return false;
		}, 5000);

		open("oWx_wait");
		Button take = find(chat, Button.class, "接入");
		assertTrue(take.isVisible());
		take.notifyListeners(SWT.Selection, new Event());
		String mine = KSUtil.getPromptingString(Messages.micro_give, Messages.base_me);
		TestEnv.until(() -> row("oWx_wait") != null && mine.equals(row("oWx_wait").getMark()), 10000);
		TestEnv.until(() -> find(chat, Text.class, null).getEnabled(), 5000);
		assertTrue(TestEnv.tester("wx/show", "wxId", "oWx_wait").contains("in dialog with 1001"));
	}

	@Test
	public void aWeChatMessageComesInAndTheReplyGoesOut() throws Exception {
		TestEnv.tester("wx/say", "wxId", "oWx_chat", "name", "聊天用户", "text", "你好");
		open("oWx_chat");
		find(chat, Button.class, "接入").notifyListeners(SWT.Selection, new Event());
		Text input = find(chat, Text.class, null);
		TestEnv.until(input::getEnabled, 10000);
		TestEnv.until(() -> transcript().contains("你好"), 10000);

		TestEnv.tester("wx/say", "wxId", "oWx_chat", "text", "想问下价格");
		TestEnv.until(() -> transcript().contains("想问下价格"), 10000);

		chat.setInputText("您好，请稍等");
		Event enter = new Event();
		enter.keyCode = SWT.CR;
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
		assertEquals(1, transcript().split("又来了", -1).length - 1);
	}

	@Test
	public void aReplyToAUserWhoIsNotMineIsRefused() throws Exception {
		TestEnv.tester("wx/say", "wxId", "oWx_notmine", "name", "未接待用户", "text", "在吗");
		open("oWx_notmine");
		assertFalse("only my own dialogs take input", find(chat, Text.class, null).getEnabled());
		KSMicroCtrl.getInstance().sendMessage(chat.getCurrentSession(), "这条发不出去");
		TestEnv.until(() -> transcript().contains("消息没有发出"), 10000);
		assertFalse(TestEnv.tester("wx/show", "wxId", "oWx_notmine").contains("这条发不出去"));
	}

	@Test
	public void aTransferOfferedToMeIsAcceptedFromTheNotice() throws Exception {
		TestEnv.Agent colleague = new TestEnv.Agent("agent2", "pass2");
		try {
			TestEnv.tester("wx/say", "wxId", "oWx_transfer", "name", "转接用户", "text", "你好");
			colleague.send(7, 420, "oWx_transfer", null);
			assertNotNull(colleague.next(m -> m.getMsgType() == 405, 5000));
			colleague.send(7, 422, "oWx_transfer", 1001);
			TestEnv.until(() -> {
				for (Shell s : shell.getShells()) {
					if (s.isVisible() && find(s, Button.class, "接受") != null) return true;
				}
				return false;
			}, 10000);
			for (Shell s : shell.getShells()) {
				Button accept = s.isDisposed() ? null : find(s, Button.class, "接受");
				if (accept != null) accept.notifyListeners(SWT.Selection, new Event());
			}
			assertNotNull(colleague.next(m -> m.getMsgType() == 405 && Integer.valueOf(1001).equals(((WxVisitorDialogForm) m.getMsgContent()).getCurCusId()), 5000));
			String mine = KSUtil.getPromptingString(Messages.micro_give, Messages.base_me);
			TestEnv.until(() -> row("oWx_transfer") != null && mine.equals(row("oWx_transfer").getMark()), 10000);
		} finally {
			colleague.close();
		}
	}

	@Test
	public void aDialogComesWithItsRecordsAndThePreviousDialog() {
		final List<Object> results = new ArrayList<Object>();
		KSMicroCtrl.getInstance().queryPreDialog(8003L, new KsCommCommand() {
			public void execute(Object result) {
				results.add(result);
			}
		});
		TestEnv.until(() -> results.size() == 2, 5000);
		List<?> records = (List<?>) results.get(0);
		assertEquals(3, records.size());
		assertEquals("我想预约下周三的服务。", ((WxDialogRecordForm) records.get(0)).getContent());
		assertEquals(Long.valueOf(8001), ((WxDialogInfoHisForm) results.get(1)).getPreRecid());
	}
}
