/*
 * Tests paging and name search in the recent-contact list of the micro last panel, using contacts
 * created through wx/say tester posts. The third test checks, on a bare page bar, which page a
 * next-page click asks for before any result has been loaded.
 */
package cn.jalsavel.cs.micro;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.Text;
import org.junit.Test;

import cn.jalsavel.TestEnv;
import cn.jalsavel.cs.setup.Widgets;
import cn.jalsavel.main.MainShell;
import cn.jalsavel.main.dialoglist.KTree.KItem;
import cn.jalsavel.resource.Messages;
import cn.jalsavel.web.form.weixin.WxVisitorDialogForm;

public class KSMicroRContactListTest {

	/**
	 * Collects the wxId of each item's form, so two pages can be compared as sets.
	 */
	static Set<String> wxIds(KSMicroRContactList list) {
		Set<String> ids = new HashSet<String>();
		for (KItem item : list.getItems()) ids.add(((WxVisitorDialogForm) item.getUserObject()).getWxId());
		return ids;
	}

	@Test
	public void theRecentContactsPageAndSearchByName() throws Exception {
		MainShell shell = TestEnv.login("agent1");
		KSMicroLastPanel panel = shell.getMicroLastPanel();
		((TabFolder) panel.getParent()).setSelection(1);
		// 22 contacts are more than the 20 items a page shows here, so the list needs a second
		// page.
		for (int i = 0; i < 22; i++) {
			TestEnv.tester("wx/say", "wxId", "oWx_page" + i, "name", "翻页用户" + i, "text", "在吗");
		}
		final KSMicroRContactList list = Widgets.find(panel, KSMicroRContactList.class);
		KSMicroPageLast pageBar = Widgets.find(panel, KSMicroPageLast.class);
		final CLabel pageLabel = Widgets.find(pageBar, CLabel.class);
		panel.initData();
		TestEnv.until(() -> list.getItems().size() == 20 && pageLabel.getText().startsWith("1/"), 10000);
		assertNotEquals("more than one page", "1/1", pageLabel.getText());
		Set<String> first = wxIds(list);

		// The next-page label is found by its tooltip and is triggered by a left-button MouseUp.
		Label next = Widgets.find(pageBar, Label.class, c -> Messages.base_nextpage.equals(c.getToolTipText()));
		Event up = new Event();
		up.button = 1;
		up.x = 1;
		up.y = 1;
		next.notifyListeners(SWT.MouseUp, up);
		TestEnv.until(() -> pageLabel.getText().startsWith("2/"), 10000);
		assertFalse(list.getItems().isEmpty());
		// No contact on page 2 may also appear on page 1.
		for (String id : wxIds(list)) assertFalse(id + " is on both pages", first.contains(id));

		Text search = Widgets.find(panel, Text.class);
		search.setText("翻页用户7");
		Event enter = new Event();
		enter.keyCode = SWT.CR;
		search.notifyListeners(SWT.KeyDown, enter);
		// Searching one full name must narrow the list to that contact on a single page.
		TestEnv.until(() -> wxIds(list).equals(java.util.Collections.singleton("oWx_page7")), 10000);
		assertEquals("1/1", pageLabel.getText());
		TestEnv.until(() -> "翻页用户7".equals(list.getItems().get(0).getText()), 5000);

		search.setText("没有这个人");
		search.notifyListeners(SWT.KeyDown, enter);
		// A search with no match empties the list and hides it; an empty search must bring it
		// back.
		TestEnv.until(() -> list.getItems().isEmpty() && !list.isVisible(), 10000);
		search.setText("");
		search.notifyListeners(SWT.KeyDown, enter);
		TestEnv.until(() -> !list.getItems().isEmpty() && list.isVisible(), 10000);
	}

	@Test
	public void aSearchFromALaterPageShowsTheFirstPageOfItsResults() throws Exception {
		MainShell shell = TestEnv.login("agent1");
		KSMicroLastPanel panel = shell.getMicroLastPanel();
		((TabFolder) panel.getParent()).setSelection(1);
		for (int i = 0; i < 22; i++) TestEnv.tester("wx/say", "wxId", "oWx_find" + i, "name", "查找用户" + i, "text", "在吗");
		KSMicroRContactList list = Widgets.find(panel, KSMicroRContactList.class);
		KSMicroPageLast pageBar = Widgets.find(panel, KSMicroPageLast.class);
		CLabel pageLabel = Widgets.find(pageBar, CLabel.class);
		list.searchByName("查找用户");
		TestEnv.until(() -> "1/2".equals(pageLabel.getText()), 10000);
		// Jumps straight to page 2; searching again afterwards must restart at page 1 with a full
		// page of 20.
		pageBar.onPageChange(2, pageBar.getServiceId());
		TestEnv.until(() -> "2/2".equals(pageLabel.getText()), 10000);
		list.searchByName("查找用户");
		TestEnv.until(() -> "1/2".equals(pageLabel.getText()), 5000);
		assertEquals(20, list.getItems().size());
		// Clears the name filter so later tests start without one.
		list.searchByName("");
	}

	@Test
	public void aPageClickBeforeAnyResultAsksForPageOne() {
		TestEnv.login("agent1");
		Shell shell = new Shell();
		List<Integer> pages = new ArrayList<Integer>();
		// The override records each requested page instead of running a query.
		KSMicroPageLast pageBar = new KSMicroPageLast(shell, SWT.NONE) {
			@Override
			public void onPageChange(Integer curPage, Integer cusId) {
				pages.add(curPage);
			}
		};
		pageBar.pack();
		Event up = new Event();
		up.button = 1;
		up.x = 1;
		up.y = 1;
		Widgets.find(pageBar, Label.class, c -> Messages.base_nextpage.equals(c.getToolTipText())).notifyListeners(SWT.MouseUp, up);
		shell.dispose();
		// Before any result, a next-page click must ask for page 1 only.
		assertEquals(Arrays.asList(1), pages);
	}
}
