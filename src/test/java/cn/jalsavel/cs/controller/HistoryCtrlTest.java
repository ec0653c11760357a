/*
 * Tests the visitor-history item of the tray menu, plus small UI helpers that CardCtrlTest also
 * uses. The first test checks that with the privilege granted but the service unbought, the menu
 * has no history item. The second runs a dialog to its end through the stub server, marks the
 * service bought in the client's cached login form, and builds a fresh tray menu. It then finds
 * the dialog by visitor name.
 */
package cn.jalsavel.cs.controller;

import static org.junit.Assert.*;

import java.lang.reflect.Field;

import org.apache.commons.lang.StringEscapeUtils;
import org.eclipse.nebula.widgets.cdatetime.CDateTime;
import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Widget;
import org.junit.Test;

import cn.jalsavel.TestEnv;
import cn.jalsavel.cs.setup.Widgets;
import cn.jalsavel.enums.IncrementServices;
import cn.jalsavel.enums.Privileges;
import cn.jalsavel.main.MainCtrl;
import cn.jalsavel.main.history.CommonRecordPanel;
import cn.jalsavel.main.history.VisitorHistoryInfo;
import cn.jalsavel.main.status.SystemTrayMenu;
import cn.jalsavel.resource.Messages;
import cn.jalsavel.service.local.LocalMemoryService;
import cn.jalsavel.web.form.share.CsLoginNewForm2;

public class HistoryCtrlTest {

	/** The open window with this title. */
	static Shell window(String title) {
		// An array lets the lambda hand back the match. If several visible windows share the
		// title, the last one getShells lists wins; no match fails after 10 s.
		final Shell[] found = new Shell[1];
		TestEnv.until(() -> {
			for (Shell s : Display.getDefault().getShells()) {
				if (s.isVisible() && title.equals(s.getText())) found[0] = s;
			}
			return found[0] != null;
		}, 10000);
		return found[0];
	}

	/** The window's own text field (not a date field's). */
	static Text keywordText(Shell window) {
		// Skips the Text inside each CDateTime, so the date pickers' inner fields are never
		// picked.
		return Widgets.find(window, Text.class, t -> !(t.getParent() instanceof CDateTime));
	}

	/** Types into the field and presses the window's 查找 button. */
	static void search(Shell window, String keyword) {
		keywordText(window).setText(keyword);
		Widgets.press(window, Messages.word_query);
	}

	/** The page a browser shows, entities decoded (the pages escape non-ASCII text). */
	static String page(Browser browser) {
		return StringEscapeUtils.unescapeHtml(browser.getText());
	}

	static void click(Widget w) {
		// Calls the Selection listeners directly with an empty event; no real click happens, so
		// enabled state and visibility play no part.
		w.notifyListeners(SWT.Selection, new Event());
	}

	private static Object field(Object owner, String name) throws Exception {
		// getDeclaredField looks only at the runtime class, so a field declared in a superclass
		// gives NoSuchFieldException.
		Field f = owner.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(owner);
	}

	@Test
	public void theVisitorHistoryItemIsAbsentWhileTheServiceIsUnbought() throws Exception {
		TestEnv.login("agent1");
		LocalMemoryService memory = LocalSourceCtrl.getInstance().getLocalMemoryService();
		assertTrue(memory.isConfigEnabled(Privileges.RE_OCHDHISTORY_QUERY.name()));
		assertFalse(memory.isConfigSet(IncrementServices.AF_RO_REC.name()));
		assertNull(field(MainCtrl.getInstance().getTrayMenu(), "visitorHistoryItem"));
	}

	@Test
	public void aFinishedDialogIsFoundInTheVisitorHistory() throws Exception {
		TestEnv.login("agent1");
		final String recId = TestEnv.tester("visitor/arrive", "name", "历史测试访客", "chat", "true");
		SocketCtrl.getInstance().acceptVisitor(Long.valueOf(recId));
		TestEnv.until(() -> {
			try {
				// Polls the stub server until the dialog reports status=1 after acceptVisitor;
				// request exceptions are rethrown unchecked to fit the lambda.
				return TestEnv.tester("visitor/show", "recId", recId).contains("status=1");
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}, 5000);
		TestEnv.tester("visitor/say", "recId", recId, "text", "请问你们几点下班？");
		TestEnv.tester("visitor/leave", "recId", recId);

		// The purchase is set by the test alone: the stand-in answers every service unbought.
		LocalMemoryService memory = LocalSourceCtrl.getInstance().getLocalMemoryService();
		CsLoginNewForm2 form2 = (CsLoginNewForm2) TestEnv.post("cs_login2", "userToken", memory.getUserToken()).getBean();
		form2.getIncrementServices().add(IncrementServices.AF_RO_REC.name());
		memory.cacheLoginForm2(form2);
		// The SystemTrayMenu is built after the cache update, so it sees the service as bought and
		// creates the item the first test found null.
		Shell trayShell = new Shell();
		try {
			click((MenuItem) field(new SystemTrayMenu(trayShell), "visitorHistoryItem"));
			Shell window = window(Messages.dialog_history_visitor);
			final Table table = Widgets.find(window, Table.class);
			TestEnv.until(() -> table.getItemCount() > 0, 5000);
			search(window, "历史测试访客");
			// The search must narrow the table to exactly one row whose first cell is the
			// visitor's name.
			TestEnv.until(() -> table.getItemCount() == 1 && "历史测试访客".equals(table.getItem(0).getText(0)), 5000);
			// VisitorHistoryInfo can also match CommonRecordPanel, so it is excluded to reach the
			// dialog record panel.
			final CommonRecordPanel recordPanel = Widgets.find(window, CommonRecordPanel.class, p -> !(p instanceof VisitorHistoryInfo));
			TestEnv.until(() -> page(recordPanel.getBrowser()).contains("请问你们几点下班？"), 5000);
			window.close();
		} finally {
			trayShell.dispose();
			// Restores the cached form even when the test fails, because the login and its cache
			// last for the whole JVM.
			form2.getIncrementServices().remove(IncrementServices.AF_RO_REC.name());
			memory.cacheLoginForm2(form2);
		}
	}
}
