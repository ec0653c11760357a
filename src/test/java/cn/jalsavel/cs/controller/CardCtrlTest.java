/*
 * Opens the quick-card window after the stub server sets up a card for one visitor id, searches by
 * visitor name, and waits up to 5 s for the result browser to show that id and the card text. The
 * window, search and page helpers come from HistoryCtrlTest.
 */
package cn.jalsavel.cs.controller;

import static cn.jalsavel.cs.controller.HistoryCtrlTest.*;

import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.widgets.Shell;
import org.junit.Test;

import cn.jalsavel.TestEnv;
import cn.jalsavel.cs.setup.Widgets;
import cn.jalsavel.main.MainCtrl;
import cn.jalsavel.main.history.VisitorHistoryInfo;
import cn.jalsavel.resource.Messages;

public class CardCtrlTest {

	@Test
	public void theQuickCardFindsAVisitorByNameAndShowsTheCard() throws Exception {
		TestEnv.login("agent1");
		TestEnv.tester("viscard", "visitorId", "v20250513007");
		MainCtrl.getInstance().getCardCtrl().openQuickCard();
		Shell window = window(Messages.main_card);
		search(window, "上海访客");
		final Browser browser = Widgets.find(window, VisitorHistoryInfo.class).getBrowser();
		TestEnv.until(() -> page(browser).contains("v20250513007") && page(browser).contains("已建名片"), 5000);
		window.close();
	}
}
