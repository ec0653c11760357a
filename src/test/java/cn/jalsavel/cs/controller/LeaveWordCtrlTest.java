/*
 * Checks that a leave-word posted through TestEnv.tester for site 11 shows up in the find window's
 * browser page, and that the window's start date and keyword search narrow that list.
 */
package cn.jalsavel.cs.controller;

import static cn.jalsavel.cs.controller.HistoryCtrlTest.*;

import java.util.Date;

import org.eclipse.nebula.widgets.cdatetime.CDateTime;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.widgets.Shell;
import org.junit.Test;

import cn.jalsavel.TestEnv;
import cn.jalsavel.cs.setup.Widgets;
import cn.jalsavel.main.MainCtrl;
import cn.jalsavel.resource.Messages;

public class LeaveWordCtrlTest {

	@Test
	public void aLeaveWordWrittenOnTheSiteIsFoundByKeywordAndDate() throws Exception {
		TestEnv.login("agent1");
		TestEnv.tester("visitor/leaveword", "siteId", "11", "name", "孙女士", "phone", "13700137000", "content", "请周一上午回电");
		MainCtrl.getInstance().getLeaveWordCtrl().openFindLeaveWord();
		Shell window = window(Messages.leaveword_find);
		final Browser browser = Widgets.find(window, Browser.class);
		// Waits for the first load, marked by the seeded entry appearing, so the later checks see
		// the filtered results and not the initial list.
		TestEnv.until(() -> page(browser).contains("陈女士"), 5000);
		// From today on: the seeded words of earlier days drop out, the new one stays.
		CDateTime start = Widgets.find(window, CDateTime.class);
		start.setSelection(new Date());
		search(window, "");
		TestEnv.until(() -> page(browser).contains("请周一上午回电") && !page(browser).contains("陈女士"), 5000);
		// Clearing the start date restores earlier days, so the keyword search alone must now
		// exclude the new entry.
		start.setSelection(null);
		search(window, "陈女士");
		TestEnv.until(() -> page(browser).contains("陈女士") && !page(browser).contains("请周一上午回电"), 5000);
		window.close();
	}
}
