/*
 * Checks the visitor dialog list, which the main window keeps in two forms: an old tree of
 * TreeItems and a newer tree of KSItem nodes. Visitors arrive through the test server, and each
 * test waits until both lists agree on a visitor's group before acting. The tests cover accepting
 * by double-click, transfer and invite timeouts set through ConfigDao, hover tips, arrow-key
 * scrolling, renames and departures, the stay filter, colleague rows, a resent earlier visit,
 * which chat stays shown, and unread counts. setUp logs in before every test; tests that change a
 * config value set it back in finally.
 */
package cn.jalsavel.main.dialoglist;

import static org.junit.Assert.*;

import java.util.Enumeration;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TreeItem;
import org.junit.Before;
import org.junit.Test;

import cn.jalsavel.TestEnv;
import cn.jalsavel.cs.controller.LocalSourceCtrl;
import cn.jalsavel.cs.controller.SocketCtrl;
import cn.jalsavel.dao.ConfigDao;
import cn.jalsavel.main.KSDialogList;
import cn.jalsavel.main.MainCtrl;
import cn.jalsavel.main.dialoglist.VTree.KSCItem;
import cn.jalsavel.main.dialoglist.VTree.KSItem;
import cn.jalsavel.main.dialoglist.VTree.KSVItem;
import cn.jalsavel.resource.Messages;
import cn.jalsavel.web.form.onlinecs.TdVisitorInfoForm;

public class DialogListCtrlTest {

	private static final ConfigDao config = ConfigDao.getInstance();

	@Before
	public void setUp() {
		TestEnv.login("agent1");
	}

	private static KSDialogList list() {
		return MainCtrl.getInstance().getMainShell().getDialogList();
	}

	private static Long arrive(String... keyValues) throws Exception {
		// The tester returns the new record id as text; trim drops surrounding whitespace, such as
		// a trailing newline, before parsing.
		return Long.valueOf(TestEnv.tester("visitor/arrive", keyValues).trim());
	}

	/** 旧版列表中访客所在分组的名称，不在列表中为 null */
	private static String oldGroup(Long recId) {
		TreeItem item = list().getVisitorListOld().getVisitorItem(recId);
		// A null or disposed item counts as absent; otherwise the group name is the parent row's
		// "text" data.
		return item == null || item.isDisposed() ? null : (String) item.getParentItem().getData("text");
	}

	/** 新版列表中访客的行，没有为 null */
	private static KSVItem newRow(Long recId) {
		// Walks every node depth-first and returns the first KSVItem whose user object has this
		// record id.
		Enumeration<?> nodes = list().getVisitorList().getRootNode().depthFirstEnumeration();
		while (nodes.hasMoreElements()) {
			Object node = nodes.nextElement();
			if (node instanceof KSVItem && recId.equals(((TdVisitorInfoForm) ((KSVItem) node).getUserObject()).getRecId())) {
				return (KSVItem) node;
			}
		}
		return null;
	}

	/** 新版列表中访客所在分组的名称，不在列表中为 null */
	private static String newGroup(Long recId) {
		KSVItem row = newRow(recId);
		// Null when the visitor is absent, otherwise the text of the row's parent group.
		return row == null ? null : ((KSItem) row.getParent()).getText();
	}

	private static void waitInGroup(Long recId, String group, long ms) {
		// Both lists must show the group at the same moment, which also catches one list lagging
		// behind the other.
		TestEnv.until(() -> group.equals(oldGroup(recId)) && group.equals(newGroup(recId)), ms);
	}

	/** 在旧版列表的访客行上双击 */
	private static void doubleClick(Long recId) {
		// Shows the old list, expands the group and scrolls to the row so getBounds gives usable
		// coordinates; the 200 ms pump lets the layout settle.
		list().showList(KSVisitorListOld.class);
		TreeItem item = list().getVisitorListOld().getVisitorItem(recId);
		item.getParentItem().setExpanded(true);
		list().getVisitorListOld().showItem(item);
		TestEnv.pump(200);
		Rectangle bounds = item.getBounds();
		Event e = new Event();
		e.button = 1;
		e.x = bounds.x + 2;
		// The event goes to the tree at a point inside the row, 2 pixels from its left edge and
		// half way down.
		e.y = bounds.y + bounds.height / 2;
		list().getVisitorListOld().notifyListeners(SWT.MouseDoubleClick, e);
	}

	@Test
	public void doubleClickingAWaitingVisitorAcceptsItIntoMyDialogs() throws Exception {
		Long recId = arrive("name", "李四", "chat", "true");
		waitInGroup(recId, Messages.dl_visitor_waiting, 5000);
		doubleClick(recId);
		waitInGroup(recId, Messages.dl_visitor_dialoging, 5000);
		// The server's record for the visitor must show status 1 under csId 1001.
		assertTrue(TestEnv.tester("visitor/show", "recId", recId.toString()).contains("status=1 csId=1001"));
	}

	@Test
	public void aTransferToMeIsGivenUpAfterTheSetTimeNotHalfOfIt() throws Exception {
		// Transfer timeout on at 3 s: the visitor must still be in transfer after 2 s and back in
		// waiting only after at least 2.5 s, whereas a timer at half the setting would fire at 1.5
		// s.
		config.updateConfigValue("a_sw_e", "true");
		config.updateConfigValue("a_sw_v", "3");
		TestEnv.Agent colleague = new TestEnv.Agent("agent2", "pass2");
		try {
			Long recId = arrive("name", "王五", "chat", "true");
			waitInGroup(recId, Messages.dl_visitor_waiting, 5000);
			// The first message must make 1002 the visitor's current agent, which is waited for
			// before the second message moves it into the transfer group.
			colleague.send(2, 40, recId, null);
			TestEnv.until(() -> Integer.valueOf(1002).equals(DialogListCtrl.getInstance().getVisitorForm(recId).getCurCsId()), 5000);
			colleague.send(2, 46, recId, 1001);
			waitInGroup(recId, Messages.dl_visitor_turnning, 5000);
			long start = System.currentTimeMillis();
			TestEnv.pump(2000);
			assertEquals("still being transferred after 2 s", Messages.dl_visitor_turnning, oldGroup(recId));
			waitInGroup(recId, Messages.dl_visitor_waiting, 5000);
			assertTrue(System.currentTimeMillis() - start >= 2500);
		} finally {
			colleague.close();
			// Sets the transfer timeout back to 30 for later tests.
			config.updateConfigValue("a_sw_v", "30");
		}
	}

	@Test
	public void doubleClickInvitesOrDirectsABrowsingVisitorByTheSetting() throws Exception {
		// With a_dci_v at 0 a double-click on a browsing visitor must invite it; at 1, further
		// down, it must open a dialog directly.
		config.updateConfigValue("a_dci_v", "0");
		Long invited = arrive("name", "赵六");
		waitInGroup(invited, Messages.dl_visitor_reading, 5000);
		doubleClick(invited);
		waitInGroup(invited, Messages.dl_visitor_inviting, 5000);
		// The tester accepts the invitation on the visitor's behalf.
		TestEnv.tester("visitor/invite", "recId", invited.toString(), "accept", "true");
		waitInGroup(invited, Messages.dl_visitor_dialoging, 5000);

		config.updateConfigValue("a_dci_v", "1");
		try {
			Long direct = arrive("name", "钱七");
			waitInGroup(direct, Messages.dl_visitor_reading, 5000);
			doubleClick(direct);
			waitInGroup(direct, Messages.dl_visitor_dialoging, 5000);
		} finally {
			config.updateConfigValue("a_dci_v", "0");
		}
	}

	@Test
	public void aMessageToAnInvitedVisitorRestartsTheInviteTimeout() throws Exception {
		config.updateConfigValue("a_iot_e", "true");
		// Invite timeout of 3 s: the message sent 2.5 s in must restart it, so 2 s after the
		// message the visitor is still inviting, and it returns to browsing no sooner than 2.5 s
		// after sending; without a restart it would leave 0.5 s after the message.
		config.updateConfigValue("a_iot_v", "3");
		try {
			Long recId = arrive("name", "孙八");
			waitInGroup(recId, Messages.dl_visitor_reading, 5000);
			SocketCtrl.getInstance().inviteVisitor(recId);
			waitInGroup(recId, Messages.dl_visitor_inviting, 5000);
			TestEnv.pump(2500);
			SocketCtrl.getInstance().sendVisitorMessage(recId, "您好，有什么可以帮您？", 1L);
			long sent = System.currentTimeMillis();
			TestEnv.pump(2000);
			assertEquals(Messages.dl_visitor_inviting, oldGroup(recId));
			waitInGroup(recId, Messages.dl_visitor_reading, 5000);
			assertTrue(System.currentTimeMillis() - sent >= 2500);
		} finally {
			// Sets the invite timeout back to 120 for later tests.
			config.updateConfigValue("a_iot_v", "120");
		}
	}

	@Test
	public void hoveringAVisitorInEitherListShowsItsTip() throws Exception {
		Long recId = arrive("name", "吴十", "chat", "true");
		waitInGroup(recId, Messages.dl_visitor_waiting, 5000);
		((org.eclipse.swt.widgets.TabFolder) list().getParent()).setSelection(0); // the visitor tab, not WeChat's
		list().showList(KSVisitorList.class);
		TestEnv.pump(300);
		Rectangle b = newRow(recId).getBounds();
		// The new list's tip is requested directly at a point inside the row.
		list().getVisitorList().showTip(new org.eclipse.swt.graphics.Point(b.x + 5, b.y + 5));
		TestEnv.until(() -> tipShowing("吴十"), 3000);
		// Hides every KSVistorTip so the old list's check cannot pass on the tip that is already
		// showing.
		for (Shell shell : list().getDisplay().getShells()) if (shell instanceof KSVistorTip) shell.setVisible(false);

		list().showList(KSVisitorListOld.class);
		TreeItem item = list().getVisitorListOld().getVisitorItem(recId);
		item.getParentItem().setExpanded(true);
		TestEnv.pump(200);
		Rectangle bounds = item.getBounds();
		Event move = new Event();
		move.x = bounds.x + 2;
		move.y = bounds.y + bounds.height / 2;
		// In the old list the tip comes from mouse movement over the row; MouseExit afterwards
		// lets it hide again.
		list().getVisitorListOld().notifyListeners(SWT.MouseMove, move);
		TestEnv.until(() -> tipShowing("吴十"), 3000);
		list().getVisitorListOld().notifyListeners(SWT.MouseExit, new Event());
	}

	@Test
	public void theUpArrowNearTheTopScrollsTheShownListToTheTop() throws Exception {
		Long first = arrive("name", "韩十七");
		Long second = arrive("name", "杨十八");
		waitInGroup(first, Messages.dl_visitor_reading, 5000);
		waitInGroup(second, Messages.dl_visitor_reading, 5000);
		((org.eclipse.swt.widgets.TabFolder) list().getParent()).setSelection(0);
		list().showList(KSVisitorList.class);
		KSVisitorList tree = list().getVisitorList();
		TestEnv.pump(300);
		// Uses whichever visitor has a row above it, so the up arrow has a row to move to.
		KSVItem row = newRow(second).getPreviousSibling() != null ? newRow(second) : newRow(first);
		Rectangle b = row.getBounds();
		Event down = new Event();
		down.button = 1;
		down.x = b.x + 5;
		down.y = b.y + 5;
		tree.notifyListeners(SWT.MouseDown, down);
		tree.notifyListeners(SWT.MouseUp, down);
		try {
			// Shrinks the tree to three rows so it scrolls, then scrolls one row down and fires
			// Selection so the tree takes the new position.
			tree.setSize(tree.getSize().x, 3 * row.getItemHeight()); // the list now scrolls
			tree.getVerticalBar().setSelection(row.getItemHeight());
			tree.getVerticalBar().notifyListeners(SWT.Selection, new Event());
			Event up = new Event();
			up.keyCode = SWT.ARROW_UP;
			tree.notifyListeners(SWT.KeyDown, up);
			// The up arrow near the top must scroll the list all the way to 0.
			assertEquals(0, tree.getVerticalBar().getSelection());
		} finally {
			// Laying out again gives the tree back its normal size.
			list().layout(true);
		}
	}

	/** 有一个显示着的提示窗口，文字里有 text */
	private static boolean tipShowing(String text) {
		for (Shell shell : list().getDisplay().getShells()) {
			// A tip is taken to be a visible shell whose only child is a Label containing the
			// text.
			if (shell.isVisible() && shell.getChildren().length == 1 && shell.getChildren()[0] instanceof Label
					&& ((Label) shell.getChildren()[0]).getText().contains(text)) return true;
		}
		return false;
	}

	@Test
	public void aRenamedOrLeavingVisitorChangesInBothLists() throws Exception {
		Long recId = arrive("name", "郑十一", "visitorId", "rename-1");
		waitInGroup(recId, Messages.dl_visitor_reading, 5000);
		String token = LocalSourceCtrl.getInstance().getLocalMemoryService().getUserToken();
		// The rename is sent by visitorId and must return code 8; both lists must then show the
		// new name.
		assertEquals(8, TestEnv.post("oc_visitor_rename", "userToken", token, "visitorId", "rename-1", "visitorName", "郑先生").getCode());
		TestEnv.until(() -> "郑先生".equals(list().getVisitorListOld().getVisitorItem(recId).getData("text"))
				&& "郑先生".equals(newRow(recId).getText()), 5000);
		TestEnv.tester("visitor/leave", "recId", recId.toString());
		waitInGroup(recId, Messages.dl_visitor_leave, 5000);
	}

	@Test
	public void theStayFilterShowsABrowsingVisitorOnlyAfterTheSetTime() throws Exception {
		config.updateConfigValue("f_t_e", "true");
		config.updateConfigValue("f_t_s_o_s_i", "3");
		try {
			// Rebuilds the filter task so it reads the 3-second setting just written.
			list().getVisitorListOld().refreshFilterTask();
			Long recId = arrive("name", "周九");
			TestEnv.until(() -> DialogListCtrl.getInstance().getVisitorForm(recId) != null, 5000);
			// After 1 s the controller knows the visitor but neither list shows it; it must appear
			// within 6 s, once the stay time has passed.
			TestEnv.pump(1000);
			assertNull(oldGroup(recId));
			assertNull(newGroup(recId));
			waitInGroup(recId, Messages.dl_visitor_reading, 6000);
		} finally {
			config.updateConfigValue("f_t_e", "false");
			// Turns the filter off and rebuilds the task so later tests see every visitor at once.
			list().getVisitorListOld().refreshFilterTask();
		}
	}

	@Test
	public void aColleagueRowFollowsTheColleaguesStatus() throws Exception {
		TestEnv.Agent colleague = new TestEnv.Agent("agent2", "pass2");
		try {
			TestEnv.until(() -> colleagueStatus(1002) == 1, 5000);
			// The colleague's message must move its row to status 2; once its connection closes,
			// both lists must show 4.
			colleague.send(4, 2, 2, null);
			TestEnv.until(() -> colleagueStatus(1002) == 2, 5000);
		} finally {
			colleague.close();
		}
		TestEnv.until(() -> colleagueStatus(1002) == 4, 5000);
	}

	/** 同事在两个列表中显示的状态；两者不同时为 -1 */
	private static int colleagueStatus(int csId) {
		Integer old = null;
		for (TreeItem item : list().getVisitorListOld().getItems()) {
			if (Integer.valueOf(csId).equals(item.getData("colleagueId"))) old = (Integer) item.getData("status");
		}
		Integer shown = null;
		for (int i = 0; i < list().getVisitorList().getRootNode().getChildCount(); i++) {
			Object node = list().getVisitorList().getRootNode().getChildAt(i);
			if (node instanceof KSCItem) {
				KSCItem item = (KSCItem) node;
				if (Integer.valueOf(csId).equals(((cn.jalsavel.web.form.individual.PcCustomerInfo) item.getUserObject()).getCustomerId())) shown = item.getStatus();
			}
		}
		// -1 also covers a colleague missing from either list, since a null never equals the other
		// value.
		return old != null && old.equals(shown) ? old : -1;
	}

	@Test
	public void aSyncResendingTheEarlierVisitLeavesTheReturningVisitorsRowAlone() throws Exception {
		Long first = arrive("name", "冯十二", "visitorId", "back-1");
		waitInGroup(first, Messages.dl_visitor_reading, 5000);
		TestEnv.tester("visitor/leave", "recId", first.toString());
		Long again = arrive("name", "冯十二", "visitorId", "back-1");
		waitInGroup(again, Messages.dl_visitor_reading, 5000);
		KSVItem row = newRow(again);
		// assertSame proves the row object was kept, not removed and rebuilt, while the earlier
		// visit was resent.
		SocketCtrl.getInstance().syncDialogList(); // resends the finished first visit, then the new one
		TestEnv.pump(1500);
		assertSame(row, newRow(again));
	}

	@Test
	public void aNewDialogLeavesTheChatOnTheHighlightedVisitor() throws Exception {
		// Leaves no visitor open in the chat area, so the first accepted visitor becomes the one
		// shown.
		MainCtrl.getInstance().getMessageCtrl().showTip(null, "test"); // no visitor open
		Long shown = arrive("name", "陈十三", "chat", "true");
		waitInGroup(shown, Messages.dl_visitor_waiting, 5000);
		SocketCtrl.getInstance().acceptVisitor(shown);
		waitInGroup(shown, Messages.dl_visitor_dialoging, 5000);
		TestEnv.until(() -> newRow(shown).isSelected() && shown.equals(chatRecId()), 3000);
		Long next = arrive("name", "褚十四", "chat", "true");
		waitInGroup(next, Messages.dl_visitor_waiting, 5000);
		SocketCtrl.getInstance().acceptVisitor(next);
		waitInGroup(next, Messages.dl_visitor_dialoging, 5000);
		TestEnv.pump(300);
		// Accepting a second visitor must not move the chat or the selection away from the first.
		assertEquals(shown, chatRecId());
		assertTrue(newRow(shown).isSelected());
		assertFalse(newRow(next).isSelected());
	}

	/** 对话区显示的访客 */
	private static Long chatRecId() {
		TdVisitorInfoForm form = MainCtrl.getInstance().getMessageCtrl().getCurrentVisitor();
		return form == null ? null : form.getRecId();
	}

	@Test
	public void aMessageFromAVisitorNotShownCountsAndFlashesInTheShownList() throws Exception {
		Long other = arrive("name", "卫十五");
		waitInGroup(other, Messages.dl_visitor_reading, 5000);
		// Selecting another visitor means the chatting visitor is not the one shown, so its
		// message counts as unread.
		MainCtrl.getInstance().getVisitorCtrl().selectVisitor(DialogListCtrl.getInstance().getVisitorForm(other).getVisitorId(), other);
		Long recId = arrive("name", "蒋十六", "chat", "true");
		waitInGroup(recId, Messages.dl_visitor_waiting, 5000);
		SocketCtrl.getInstance().acceptVisitor(recId);
		waitInGroup(recId, Messages.dl_visitor_dialoging, 5000);
		TestEnv.tester("visitor/say", "recId", recId.toString(), "text", "在吗");
		// One message must add the count to the row text and give the row a background colour.
		TestEnv.until(() -> newRow(recId).getText().equals("蒋十六(1/1)") && newRow(recId).getBackgroundColor() != null, 5000);
		KSItem group = newRow(recId).getParentItem();
		// Collapsing the group hides the row, so the highlight must move to the group's text
		// colour; the group is expanded again in finally.
		list().getVisitorList().setItemExpanded(group, false);
		try {
			TestEnv.until(() -> group.getTextColor() != null, 3000);
		} finally {
			list().getVisitorList().setItemExpanded(group, true);
		}
	}
}
