/*
 * Exercises the visitor info page shown in the main window's embedded browser. A visitor arrives
 * through the test server and is selected, then the page's own script functions are called to
 * rename the visitor and to report a wrong IP location; answerDialog fills the prompt that each
 * call opens. A second test checks that selecting the same visitor twice does not duplicate its
 * order list, and a third opens the IP location dialog directly and checks label sizing after a
 * resize.
 */
package cn.jalsavel.main;

import static org.junit.Assert.*;

import cn.jalsavel.TestEnv;
import cn.jalsavel.cs.controller.LocalSourceCtrl;
import cn.jalsavel.cs.setup.Widgets;
import cn.jalsavel.cs.view.KSMIplocation;
import cn.jalsavel.main.dialoglist.DialogListCtrl;
import cn.jalsavel.main.history.CommonRecordPanel;
import cn.jalsavel.resource.Messages;
import cn.jalsavel.web.form.generalmanage.GmCsErrorIpSourceForm;

import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.junit.Test;

public class KSMessageTest {

	/** When a dialog with a text field opens, types value into it and presses OK. */
	private static void answerDialog(final String value) {
		final Display display = Display.getDefault();
		// Checks every 300 ms until a visible shell other than the main one holds a Text, then
		// fills it and presses OK once; the return ends the chain, otherwise the runnable
		// schedules itself again.
		display.timerExec(300, new Runnable() {
			public void run() {
				for (Shell s : display.getShells()) {
					// The main shell is skipped because it holds Text widgets of its own and would
					// be answered by mistake.
					Text text = s == MainCtrl.getInstance().getMainShell() || !s.isVisible() ? null : Widgets.find(s, Text.class);
					if (text != null) {
						text.setText(value);
						Widgets.press(s, Messages.base_ok);
						return;
					}
				}
				display.timerExec(300, this);
			}
		});
	}

	@Test
	public void visitorInfoPageRenamesVisitorAndReportsIpLocation() throws Exception {
		TestEnv.login("agent1");
		// the visitor tab, as when a visitor is picked from it: with the WeChat tab up, its too narrow
		// service combo makes GTK repaint the window non-stop and the page's title events starve
		((org.eclipse.swt.widgets.TabFolder) MainCtrl.getInstance().getMainShell().getDialogList().getParent()).setSelection(0);
		// The tester reply is the new record id as a decimal string.
		Long recId = Long.valueOf(TestEnv.tester("visitor/arrive", "chat", "true", "visitorId", "k1", "name", "老客户", "ip", "10.1.2.3"));
		TestEnv.until(() -> DialogListCtrl.getInstance().getVisitorForm(recId) != null, 8000);
		MainCtrl.getInstance().getVisitorCtrl().selectVisitor("k1", recId);
		Browser info = Widgets.find(MainCtrl.getInstance().getMainShell().getMessage(), CommonRecordPanel.class).getBrowser();
		// The page fills in asynchronously; once its text contains the IP it has loaded, and only
		// then are its script functions called.
		TestEnv.until(() -> String.valueOf(info.evaluate("return document.body.innerText;")).contains("10.1.2.3"), 8000);

		// The answer is set up before the script runs, so the timer is already polling when the
		// rename prompt appears.
		answerDialog("新客户");
		info.execute("changeViName('" + recId + "')");
		TestEnv.until(() -> "新客户".equals(DialogListCtrl.getInstance().getVisitorForm(recId).getVisitorName()), 8000);
		// the link works again after a change
		answerDialog("再改名");
		info.execute("changeViName('" + recId + "')");
		TestEnv.until(() -> "再改名".equals(DialogListCtrl.getInstance().getVisitorForm(recId).getVisitorName()), 8000);

		// the rename dialog closes on the server's reply, which may come after the 3/45 notice
		TestEnv.until(() -> {
			for (Shell s : Display.getDefault().getShells()) {
				if (s != MainCtrl.getInstance().getMainShell() && s.isVisible() && Widgets.find(s, Text.class) != null) return false;
			}
			return true;
		}, 8000);
		answerDialog("上海");
		info.execute("submitIpErrorReport('10.1.2.3','北京')");
		TestEnv.until(() -> {
			try {
				// The tester call lists the IP reports the server recorded; this one must hold the
				// IP, the location the page had and the corrected one.
				return TestEnv.tester("iperrors").contains("10.1.2.3 北京 -> 上海 小王");
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}, 8000);
	}

	@Test
	public void aVisitorsOrdersShowOnceOnHisInfoPage() throws Exception {
		TestEnv.login("agent1");
		((org.eclipse.swt.widgets.TabFolder) MainCtrl.getInstance().getMainShell().getDialogList().getParent()).setSelection(0);
		String token = LocalSourceCtrl.getInstance().getLocalMemoryService().getUserToken();
		// Two orders for the same visitor id; a duplicated list would show the first order id
		// twice.
		TestEnv.post("oc_appoint_add", "userToken", token, "visitorId", "k2", "appId", "YYk2a", "patient", "甲");
		TestEnv.post("oc_appoint_add", "userToken", token, "visitorId", "k2", "appId", "YYk2b", "patient", "乙");
		Long recId = Long.valueOf(TestEnv.tester("visitor/arrive", "visitorId", "k2", "name", "两单客户"));
		TestEnv.until(() -> DialogListCtrl.getInstance().getVisitorForm(recId) != null, 8000);
		MainCtrl.getInstance().getVisitorCtrl().selectVisitor("k2", recId);
		Browser info = Widgets.find(MainCtrl.getInstance().getMainShell().getMessage(), CommonRecordPanel.class).getBrowser();
		TestEnv.until(() -> String.valueOf(info.evaluate("return document.body.innerHTML;")).contains("YYk2a"), 8000);
		// A duplicate would come from rendering again onto a page that has already loaded, so the
		// visitor is selected a second time.
		MainCtrl.getInstance().getVisitorCtrl().selectVisitor("k2", recId); // again, on the loaded page
		TestEnv.pump(1000);
		String html = String.valueOf(info.evaluate("return document.body.innerHTML;"));
		// Equal first and last index means the order id occurs exactly once; the earlier wait
		// already proved it occurs at all.
		assertEquals(html.indexOf("YYk2a"), html.lastIndexOf("YYk2a"));
	}

	@Test
	public void theIpLocationDialogSizesEachFieldToItsOwnContent() {
		TestEnv.login("agent1");
		GmCsErrorIpSourceForm form = new GmCsErrorIpSourceForm();
		form.setIp("10.1.2.3");
		KSMIplocation dialog = new KSMIplocation(MainCtrl.getInstance().getMainShell(), form, null, MainCtrl.getInstance());
		dialog.setBlockOnOpen(false);
		dialog.open();
		try {
			// a resize lays the dialog out again from the sizes its layout has kept
			dialog.getShell().setSize(dialog.getShell().getSize().x + 10, dialog.getShell().getSize().y);
			Label ip = Widgets.find(dialog.getShell(), Label.class, l -> "10.1.2.3".equals(l.getText()));
			// The label's laid-out height must equal what it needs at a width hint of 200, so a
			// size kept from another field would show up as a mismatch.
			assertEquals(ip.computeSize(200, SWT.DEFAULT).y, ip.getSize().y);
		} finally {
			dialog.close();
		}
	}
}
