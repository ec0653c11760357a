/*
 * Exercises the tray's auto-answer submenu end to end. Selecting its custom item opens HiccupShell
 * on the auto-answer tab; the test then adds a response through that tab's list and deletes it
 * again. After each step it checks both the tray submenu and a fresh login reply from the server.
 * The helpers read the submenu through reflection and find items by their text, and the shell is
 * closed in finally so a failed assertion leaves no window open for later tests.
 */
package cn.jalsavel.cs.setup.hiccup;

import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.Text;
import org.junit.Test;

import cn.jalsavel.TestEnv;
import cn.jalsavel.comm.KsMessage;
import cn.jalsavel.cs.controller.LocalSourceCtrl;
import cn.jalsavel.cs.setup.Widgets;
import cn.jalsavel.main.MainCtrl;
import cn.jalsavel.resource.Messages;
import cn.jalsavel.web.form.individual.PcStatusResponseForm;
import cn.jalsavel.web.form.share.CsLoginNewForm2;

public class HiccupShellTest {

	/**
	 * Reads the tray menu's private autoAnswerMenu field through reflection; if that field is
	 * renamed, getDeclaredField throws NoSuchFieldException.
	 */
	private static Menu autoAnswerMenu() throws Exception {
		Field f = MainCtrl.getInstance().getTrayMenu().getClass().getDeclaredField("autoAnswerMenu");
		f.setAccessible(true);
		return (Menu) f.get(MainCtrl.getInstance().getTrayMenu());
	}

	/**
	 * Returns the first item whose text matches exactly, or null when none does; the null result
	 * is what the deletion check waits for.
	 */
	private static MenuItem item(Menu menu, String text) {
		for (MenuItem i : menu.getItems()) {
			if (text.equals(i.getText())) return i;
		}
		return null;
	}

	/** The stand-in's responses, as a new login reads them. */
	private static boolean storedOnServer(String title) throws Exception {
		// Posts cs_login2 with the current user token so the check reads what the server stored,
		// not the client's own cache.
		KsMessage reply = TestEnv.post("cs_login2", "userToken", LocalSourceCtrl.getInstance().getLocalMemoryService().getUserToken());
		List<PcStatusResponseForm> list = ((CsLoginNewForm2) reply.getBean()).getStatusResponses();
		return list.stream().anyMatch(f -> title.equals(f.getReplyTitle()));
	}

	@Test
	public void responseAddedThroughTheTrayCustomItemShowsInTheSubmenuAndGoesWhenDeleted() throws Exception {
		TestEnv.login("agent1");
		Menu menu = autoAnswerMenu();
		// Fires the Selection listeners directly, so no real tray click is needed to open the
		// shell.
		item(menu, Messages.tray_define).notifyListeners(SWT.Selection, new Event());
		Shell shell = Widgets.shellOf(HiccupShell.class);
		assertNotNull(shell);
		try {
			TabFolder tabs = Widgets.find(shell, TabFolder.class);
			assertEquals(HiccupShell.AUTO_ANSWER_TAB, tabs.getSelectionIndex());
			StatusResponseList list = (StatusResponseList) tabs.getItem(HiccupShell.AUTO_ANSWER_TAB).getControl();

			Widgets.find(list, Text.class).setText("开会中，半小时后回复");
			Widgets.press(list, "添加");
			// The submenu is updated asynchronously, so the test polls with a 5-second limit
			// instead of asserting at once.
			TestEnv.until(() -> item(menu, "开会中，半小时后回复") != null, 5000);
			assertTrue(storedOnServer("开会中，半小时后回复"));

			Table table = Widgets.find(list, Table.class);
			// Selects the last row, relying on the added response being appended at the end of the
			// table.
			table.setSelection(table.getItemCount() - 1);
			Widgets.press(list, "删除");
			TestEnv.until(() -> item(menu, "开会中，半小时后回复") == null, 5000);
			assertFalse(storedOnServer("开会中，半小时后回复"));
			// Only the deleted response's item may go; the custom item must stay in the submenu.
			assertNotNull(item(menu, Messages.tray_define));
		} finally {
			shell.close();
		}
	}
}
