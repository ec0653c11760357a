/*
 * Drives the phrase panel (KSCommonWord) in a live SWT display after logging in as agent1 through
 * TestEnv. Each test builds a fresh panel in its own shell. It reads the panel's private hit
 * rectangles and widgets by reflection, sends synthetic mouse events to the toolbar composite at
 * those rectangles, and pumps the display so the handlers and repaints run. With the services flag
 * set, the first test checks three things: the tab lists the same titles as a direct cc_rk_query
 * for the session token, a double-click writes an entry's answer into the chat input, and the
 * settings area opens the knowledge window. Without the flag, the second test checks that no tab
 * area, tab state, loaded knowledge or settings area exists. tearDown closes opened windows and
 * the host shell and clears the flag, so neither test leaks state into the other.
 */
package cn.jalsavel.main.shortcut;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import cn.jalsavel.TestEnv;
import cn.jalsavel.comm.KsMessage;
import cn.jalsavel.comm.QueryResult;
import cn.jalsavel.cs.controller.LocalSourceCtrl;
import cn.jalsavel.cs.maintool.RobotKnowShellTest;
import cn.jalsavel.cs.util.KS;
import cn.jalsavel.main.MainShell;
import cn.jalsavel.web.form.commoncfg.CcRobotKnowForm;

/**
 * The smart-input tab of the phrase panel: with the services set bought in the test it lists the
 * company's knowledge for the chat and its settings icon opens the knowledge window; without them
 * the tab is absent.
 */
public class SmartInputTabTest {

	private MainShell main;
	private Shell host;
	private KSCommonWord panel;

	@Before
	public void setUp() {
		main = TestEnv.login("agent1");
	}

	@After
	public void tearDown() throws Exception {
		for (Shell s : Display.getDefault().getShells()) {
			// Knowledge windows opened by the first test are closed here; if they stayed open,
			// knowledgeWindowOpen() would report true in the other test.
			if ("机器人知识库".equals(s.getText())) s.dispose();
		}
		if (host != null) host.dispose();
		// unboughtTabIsAbsent never sets the flag itself, so it relies on this reset, or on the
		// default, to run unbought.
		RobotKnowShellTest.setServicesBought(false);
	}

	@Test
	public void boughtTabListsKnowledgeForTheChat() throws Exception {
		RobotKnowShellTest.setServicesBought(true);
		buildPanel();
		List<String> expected = new ArrayList<String>();
		for (CcRobotKnowForm k : stored()) expected.add(k.getTitle());
		// If the query returned nothing, the title comparison below would pass on an empty tree
		// without proving anything.
		assertFalse(expected.isEmpty());

		click((Rectangle) get("robotTabArea"));
		Tree tree = (Tree) get("robotKnowTree");
		// List equality needs the same titles in the same order as the query returned. Only
		// top-level tree items are compared.
		TestEnv.until(() -> titles(tree).equals(expected), 5000);

		// double-click puts the answer into the chat input
		TreeItem first = tree.getItem(0);
		Rectangle b = first.getBounds();
		Event e = new Event();
		// The +2 offset puts the point just inside the first row's top-left corner, so it lands on
		// that item.
		e.x = b.x + 2;
		e.y = b.y + 2;
		e.button = 1;
		// notifyListeners calls the tree's listeners directly, with no OS event, so the handler
		// must locate the item from x and y.
		tree.notifyListeners(SWT.MouseDoubleClick, e);
		assertEquals(((CcRobotKnowForm) first.getData(KS.VALUE)).getAnswerContent(), main.getMessage().getInputText());
		// The input is cleared so the next step starts from empty text.
		main.getMessage().setInputText("");

		// the settings icon of the tab opens the knowledge window
		click((Rectangle) get("settingsArea"));
		TestEnv.until(() -> knowledgeWindowOpen(), 5000);
	}

	@Test
	public void unboughtTabIsAbsent() throws Exception {
		// This is the panel the main shell built at login; the cast unboxes the field, so a null
		// value would throw instead of failing the assertion.
		assertFalse((Boolean) field(main.getShortcut().getCommonWord(), "autoInputEnabled"));
		buildPanel();
		assertNotNull(get("commonTitleArea"));
		assertNull(get("robotTabArea"));
		// where the tab would be, a click does nothing; no knowledge is loaded
		Rectangle title = (Rectangle) get("commonTitleArea");
		// The rectangle starts 10 px right of the title and is 40 px wide. For a title at
		// (0,0,60,24) this gives (70,0,40,24), and click() then targets (90,12).
		click(new Rectangle(title.x + title.width + 10, title.y, 40, title.height));
		TestEnv.pump(500);
		// The 0 is boxed to Integer, so the field must hold an Integer 0; a Long or Short zero
		// would not be equal.
		assertEquals(0, get("robotTabState"));
		assertNull(get("robotKnowForms"));
		assertNull(get("settingsArea"));
		assertFalse(knowledgeWindowOpen());
	}

	// ---- helpers ----

	/** A phrase panel built as KSShortcut builds it, shown and painted. */
	private void buildPanel() {
		host = new Shell(Display.getDefault());
		host.setLayout(new FillLayout());
		panel = new KSCommonWord(host, SWT.NONE);
		panel.createControls();
		host.setSize(320, 640);
		host.open();
		panel.initData();
		TestEnv.pump(500);
		repaint();
	}

	private void repaint() {
		Composite toolbar = (Composite) get("toolbarComposite");
		// update() after redraw() paints the toolbar at once, so whatever the paint draws for the
		// new state is done before the next field read.
		toolbar.redraw();
		toolbar.update();
		TestEnv.pump(100);
	}

	private void click(Rectangle area) {
		// A missing area, as in the unbought case, fails the test here rather than with a
		// NullPointerException below.
		assertNotNull(area);
		Event e = new Event();
		// The event aims at the area's centre; for (10,5,40,20) that is (30,15). Only a MouseUp is
		// sent, so the toolbar must act on button release.
		e.x = area.x + area.width / 2;
		e.y = area.y + area.height / 2;
		e.button = 1;
		((Composite) get("toolbarComposite")).notifyListeners(SWT.MouseUp, e);
		TestEnv.pump(100);
		repaint();
	}

	private static boolean knowledgeWindowOpen() {
		for (Shell s : Display.getDefault().getShells()) {
			if (s.isVisible() && "机器人知识库".equals(s.getText())) return true;
		}
		return false;
	}

	private static List<String> titles(Tree tree) {
		List<String> list = new ArrayList<String>();
		// getItems returns only direct children, so nested entries are not listed.
		for (TreeItem item : tree.getItems()) list.add(item.getText());
		return list;
	}

	/** All the company's knowledge the stand-in holds. */
	@SuppressWarnings("unchecked")
	private static List<CcRobotKnowForm> stored() throws Exception {
		// The token is taken from the client's current login, so the query runs as the logged-in
		// agent.
		KsMessage reply = TestEnv.post("cc_rk_query", "userToken", LocalSourceCtrl.getInstance().getLocalMemoryService().getUserToken());
		return ((QueryResult<CcRobotKnowForm>) reply.getBean()).getResultlist();
	}

	private Object get(String name) {
		return field(panel, name);
	}

	private static Object field(KSCommonWord o, String name) {
		try {
			// getDeclaredField finds only fields declared in KSCommonWord itself, not inherited
			// ones.
			java.lang.reflect.Field f = KSCommonWord.class.getDeclaredField(name);
			f.setAccessible(true);
			return f.get(o);
		} catch (Exception e) {
			// A renamed or missing field surfaces as a test error that wraps the reflection
			// failure.
			throw new RuntimeException(e);
		}
	}
}
