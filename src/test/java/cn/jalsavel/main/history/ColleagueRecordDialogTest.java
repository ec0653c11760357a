/*
 * Seeds the local colleague-record table with 25 alternating messages between customers 1001 and
 * 1003. It then drives a non-blocking ColleagueRecordDialog for 1003 through paging, a content
 * search, a date range and the all-colleagues choice. Every check reads either the dialog's page
 * label or the text its browser renders, polled through TestEnv.until because results arrive
 * asynchronously. The dialog is closed in finally so that a failed assertion does not leave it
 * open.
 */
package cn.jalsavel.main.history;

import static org.junit.Assert.*;

import cn.jalsavel.TestEnv;
import cn.jalsavel.dao.local.impl.LocalDBColleagueDaoImpl;
import cn.jalsavel.main.MainShell;
import cn.jalsavel.main.message.MessageCtrl;
import cn.jalsavel.web.form.onlinecs.OcColleagueDialogRecordForm;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Event;
import org.junit.Test;

public class ColleagueRecordDialogTest {

	private static String text(ColleagueRecordDialog d) {
		// Returns the page's visible text, or an empty string while the body is not built yet;
		// String.valueOf turns a null result into "null" instead of throwing.
		return String.valueOf(d.browser.evaluate("return document.body ? document.body.innerText : '';"));
	}

	private static void click(Button b) {
		// Fires the selection listeners directly and synchronously, with no real mouse event.
		b.notifyListeners(SWT.Selection, new Event());
	}

	private static void waitFor(ColleagueRecordDialog d, String text) {
		TestEnv.until(() -> text(d).contains(text), 5000);
	}

	@Test
	public void recordsPageAndFilter() throws Exception {
		MainShell shell = TestEnv.login("agent1");
		// 25 messages with agent3 (1003), every two hours from 2024-03-01 00:30; every fifth one about <b>报价
		SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		long start = fmt.parse("2024-03-01 00:30").getTime();
		LocalDBColleagueDaoImpl dao = new LocalDBColleagueDaoImpl();
		dao.deleteColleagueRecords(1003); // only this test writes records with 1003; the DB outlives a run
		for (int i = 0; i < 25; i++) {
			OcColleagueDialogRecordForm f = new OcColleagueDialogRecordForm();
			// Even i sends from 1001 to 1003 and odd i sends back, so both directions of the
			// conversation are stored.
			f.setSenderId(i % 2 == 0 ? 1001 : 1003);
			f.setReceiverId(i % 2 == 0 ? 1003 : 1001);
			f.setSenderName(i % 2 == 0 ? "小王" : "小张");
			f.setRecContent(MessageCtrl.toHtml("记录" + i + (i % 5 == 0 ? " <b>报价" : ""))); // stored as it is sent
			// Times are start + i × 2 h; the 1000L factor widens the product to long, e.g. i = 24
			// gives 172800000 ms, which is 48 h.
			f.setSendTime(new Timestamp(start + i * 2 * 3600 * 1000L));
			dao.addColleagueRecord(f);
		}

		ColleagueRecordDialog d = new ColleagueRecordDialog(shell, 1003);
		// Without this, open() would run its own event loop and the test would not continue until
		// the dialog closed.
		d.setBlockOnOpen(false);
		d.open();
		try {
			// newest first by page: page 1 is 记录5..记录24
			waitFor(d, "记录24");
			// 25 rows, with page 1 holding 记录5..记录24 (20 rows), leave 记录0..记录4 for a second page.
			assertEquals(2, d.pages);
			assertTrue(d.pageLabel.getText().contains("25"));
			assertFalse(text(d).contains("记录4"));
			assertFalse(d.prevButton.getEnabled());
			click(d.nextButton);
			waitFor(d, "记录0");
			assertTrue(text(d).contains("记录4"));
			assertFalse(text(d).contains("记录5"));

			d.contentText.setText("<b>报价");
			click(d.searchButton);
			// Only i = 0, 5, 10, 15 and 20 carry the phrase, hence 5 rows.
			TestEnv.until(() -> d.pageLabel.getText().contains("共 5 条"), 5000);
			waitFor(d, "记录20 <b>报价");

			// one day, its last hour included (the end date counts up to 23:59:59)
			d.contentText.setText("");
			d.startDate.setSelection(fmt.parse("2024-03-02 00:00"));
			d.endDate.setSelection(fmt.parse("2024-03-02 00:00"));
			click(d.searchButton);
			// Messages sit at 00:30 plus 2·i hours, so the second day holds i = 12 (00:30) through
			// i = 23 (22:30), which is 12 rows; i = 24 falls at 00:30 on the next day.
			TestEnv.until(() -> d.pageLabel.getText().contains("共 12 条"), 5000);
			waitFor(d, "2024-03-02 22:30:00");
			assertFalse(text(d).contains("记录24"));

			// all colleagues: filtered and paged here
			d.startDate.setSelection(null);
			d.endDate.setSelection(null);
			d.contentText.setText("<b>报价");
			d.colleagueCombo.select(0);
			click(d.searchButton);
			TestEnv.until(() -> d.pageLabel.getText().contains("共 5 条"), 5000);
		} finally {
			d.close();
		}
	}
}
