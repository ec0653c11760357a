/*
 * Tests ShortcutCtrl's common-word handling for agent1: loading and filtering phrases, adding,
 * editing, moving and deleting phrases and types, the type context menu, Excel export and import,
 * and double-click insertion. Before each test, setUp waits until the company and personal phrases
 * are loaded, clears the search box and rebuilds the tree. Work runs in background jobs, so each
 * step polls up to three views with TestEnv.until: the server, read directly through Httptools by
 * stored and serverType; the client's wordStore and typeCache; and the tree in KSCommonWord. A
 * nanoTime tag makes the titles created in one run unique, so lookups by title find only that
 * run's rows.
 */
package cn.jalsavel.main.shortcut;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Sheet;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.junit.Before;
import org.junit.Test;

import cn.jalsavel.TestEnv;
import cn.jalsavel.comm.KsMessage;
import cn.jalsavel.cs.util.Httptools;
import cn.jalsavel.cs.util.KS;
import cn.jalsavel.frame.ResourceInterface;
import cn.jalsavel.main.KSReduceSchedule;
import cn.jalsavel.main.MainShell;
import cn.jalsavel.web.form.commoncfg.CcCommonLangForm;
import cn.jalsavel.web.form.commoncfg.CcCommonLangTypeForm;

/**
 * Common words against the stand-in, logged in as agent1 (customer 1001 of company 1).
 */
public class ShortcutCtrlTest {

	private MainShell shell;
	private ShortcutCtrl ctrl;
	private KSCommonWord view;

	@Before
	public void setUp() {
		shell = TestEnv.login("agent1");
		ctrl = shell.getShortcut().getShortcutCtrl();
		view = shell.getShortcut().getCommonWord();
		// Covers the company list (company 1), agent1's own list and the recent-phrase list, all
		// of which fill asynchronously after login.
		TestEnv.until(() -> !ctrl.wordStore.getCompanyWords(1, 1001).isEmpty() && !ctrl.wordStore.getPersonalWords(1, 1001, 1001).isEmpty()
				&& view.getRecentLangForms() != null, 10000);
		// Clears any search left by an earlier test, then rebuilds the tree from the unfiltered
		// store.
		search("");
		ctrl.refreshWordView(false);
		TestEnv.pump(300);
	}

	@Test
	public void phrasesLoadAndFilterByOwnerLanguageAndSearch() {
		List<CcCommonLangForm> all = ctrl.findCommonWords(null);
		assertTrue(titles(all).contains("欢迎") && titles(all).contains("自我介绍"));
		for (CcCommonLangForm w : all) {
			assertEquals("zh_CN", w.getLanguageType());
			// belongType 1 marks company phrases, which are owned by company 1; every other phrase
			// must be owned by agent1 (1001).
			assertTrue(w.getBelongType() == 1 ? w.getCompCsId() == 1 : w.getCompCsId() == 1001);
		}
		for (CcCommonLangForm w : ctrl.findCommonWords("1C")) assertEquals(Integer.valueOf(1), w.getBelongType());
		// another agent's phrases are downloaded when chosen
		ctrl.downloadCommonWords("1002P");
		TestEnv.until(() -> !ctrl.wordStore.getPersonalWords(1, 1001, 1002).isEmpty(), 5000);
		List<CcCommonLangForm> other = ctrl.findCommonWords("1002P");
		assertTrue(titles(other).contains("加微信"));
		for (CcCommonLangForm w : other) assertEquals(Integer.valueOf(1002), w.getCompCsId());

		search("回访");
		// findCommonWords(null) honours the search box, so only the single match is left.
		assertEquals(List.of("回访"), titles(ctrl.findCommonWords(null)));
		search("欢迎光临");
		ctrl.refreshWordView(true);
		TestEnv.pump(300);
		// The title 欢迎 does not contain 欢迎光临, so the tree search matches more than titles; the
		// item under key 1 keeps just that one phrase.
		TreeItem greetings = view.getTypeItems().get(1);
		assertEquals(1, greetings.getItemCount());
		assertEquals("欢迎", greetings.getItem(0).getText());
	}

	@Test
	public void phraseAddEditMoveAndDeleteRoundTrip() throws Exception {
		String tag = "T" + System.nanoTime();
		CcCommonLangForm a = save(newWord(tag + "a"));
		CcCommonLangForm b = save(newWord(tag + "b"));
		Long idA = a.getId();
		Long idB = b.getId();
		assertEquals(tag + "a", stored(idA).getTitle());
		assertNotNull(find(idA));

		a.setContent("改过的内容");
		// Because a already has an id, the same call updates it instead of adding a new phrase.
		ctrl.saveCommonWord(null, a);
		TestEnv.until(() -> "改过的内容".equals(storedContent(idA)), 5000);
		// the edit's tree refresh has run before the next step, so it cannot bring back a deleted row
		TestEnv.until(() -> !running("saveCommonWord"), 5000);
		TestEnv.pump(300);

		// a move swaps the two phrases' contents; ids keep their places. As for a user, both phrases
		// are in the tree before one is moved onto the other.
		TestEnv.until(() -> find(idA) != null && find(idB) != null, 5000);
		ctrl.moveCommonWord(a, b);
		TestEnv.until(() -> (tag + "b").equals(storedTitle(idA)) && (tag + "a").equals(storedTitle(idB)), 5000);
		// the tree follows once the client has the server's answer
		TestEnv.until(() -> find(idA) != null && (tag + "b").equals(find(idA).getText()), 5000);

		// Deletion works on the tree's selection, so idB's row is selected in its own tree first.
		find(idB).getParent().setSelection(find(idB));
		view.deleteSelected();
		TestEnv.until(() -> stored(idB) == null, 5000);
		TestEnv.until(() -> find(idB) == null, 5000);
		// The phrase must also be gone from the local store, not just from the server and the
		// tree.
		for (Object w : ctrl.wordStore.getPersonalWords(1, 1001, 1001)) assertNotEquals(idB, ((CcCommonLangForm) w).getId());
	}

	@Test
	public void deletingAPhraseLinksTheNextOneToTheOneBefore() {
		String tag = "T" + System.nanoTime();
		CcCommonLangForm a = save(newWord(tag + "a"));
		CcCommonLangForm b = newWord(tag + "b");
		// b is chained after a, and c after b, through preId.
		b.setPreId(a.getId());
		save(b);
		CcCommonLangForm c = newWord(tag + "c");
		c.setPreId(b.getId());
		save(c);
		// Acts on the local store only; no server answer is awaited.
		ctrl.removeLocalWord(b);
		for (Object o : ctrl.wordStore.getPersonalWords(1, 1001, 1001)) {
			// c must now point at a, closing the gap left by b.
			if (c.getId().equals(((CcCommonLangForm) o).getId())) assertEquals(a.getId(), ((CcCommonLangForm) o).getPreId());
		}
	}

	@Test
	public void typeAddRenameMoveAndDeleteRoundTrip() throws Exception {
		String tag = "T" + System.nanoTime();
		// The adjacent index numbers 90 and 91 make x and y neighbours for the move below.
		CcCommonLangTypeForm x = addType(tag + "x", 90);
		CcCommonLangTypeForm y = addType(tag + "y", 91);

		// The copy carries only the id, owner and new name, so the rename sends no pid, level or
		// index.
		CcCommonLangTypeForm renamed = copy(x);
		renamed.setContent(tag + "z");
		ctrl.saveWordType(renamed);
		TestEnv.until(() -> serverType(x.getTypeId()) != null && (tag + "z").equals(serverType(x.getTypeId()).getContent())
				&& cachedType(tag + "z") != null, 5000);

		ctrl.moveWordType(x, y);
		// x takes y's index number, 91, both on the server and in the cache.
		TestEnv.until(() -> serverType(x.getTypeId()).getIndexNo() == 91 && cachedType(tag + "z").getIndexNo() == 91, 5000);

		// deleting a type removes its phrases from the stand-in and the local store
		CcCommonLangForm w = newWord(tag + "w");
		w.setTypeId(y.getTypeId());
		save(w);
		// A one-element array lets the callback lambda set a flag that the test polls.
		final boolean[] done = {false};
		ctrl.deleteWordType(y, result -> done[0] = true);
		TestEnv.until(() -> done[0], 5000);
		assertNull(serverType(y.getTypeId()));
		// Phrase w belonged to type y, so it is deleted along with the type.
		assertNull(stored(w.getId()));
		assertNull(cachedType(tag + "y"));
		for (Object o : ctrl.wordStore.getPersonalWords(1, 1001, 1001)) assertNotEquals(w.getId(), ((CcCommonLangForm) o).getId());
	}

	@Test
	public void aRightClickOnATypeOpensItsMenuAndMovesItWithinItsOwner() {
		// 结束语 is the company's last top-level type; agent1's own types follow it
		TreeItem closing = view.getTypeItems().get(4);
		Tree tree = closing.getParent();
		int index = tree.indexOf(closing);
		final Menu[] shown = {null};
		// A display filter sees the Show event of every menu, so the test can catch the one the
		// right-click opens.
		Listener onShow = event -> {
			if (event.widget instanceof Menu) shown[0] = (Menu) event.widget;
		};
		tree.getDisplay().addFilter(SWT.Show, onShow);
		// as on GTK, the row is selected before the tree hears the button
		tree.setSelection(closing);
		Rectangle r = closing.getBounds();
		Event e = new Event();
		// The event point lies just inside the row's left edge, vertically centred; button 3 is
		// the right button.
		e.x = r.x + 2;
		e.y = r.y + r.height / 2;
		e.button = 3;
		tree.notifyListeners(SWT.MouseDown, e);
		// the same right-click shows the menu it built
		TestEnv.until(() -> shown[0] != null, 2000);
		tree.getDisplay().removeFilter(SWT.Show, onShow);
		// Hides the menu so it does not stay up during the later steps.
		shown[0].setVisible(false);
		Map<String, MenuItem> items = new HashMap<String, MenuItem>();
		for (MenuItem item : shown[0].getItems()) items.put(item.getText(), item);
		assertTrue(items.containsKey("重命名"));
		assertFalse("the next type is another owner's", items.get("下移").getEnabled());

		// a tree refresh while the menu is open replaces its rows; 上移 still moves the type it was opened for
		ctrl.refreshWordView(false);
		// The refresh disposes the old rows, so closing is stale from here on.
		TestEnv.until(() -> closing.isDisposed(), 2000);
		items.get("上移").notifyListeners(SWT.Selection, new Event());
		// Waits for the move job to finish and for the new item under key 4 to sit one row higher
		// than before.
		TestEnv.until(() -> !running("moveCommonWordType") && tree.indexOf(view.getTypeItems().get(4)) == index - 1, 5000);
		// the moved type stays selected, not the phrase with the same id
		assertSame(view.getTypeItems().get(4), tree.getSelection()[0]);
	}

	@Test
	public void anExportedSheetImportsBack() throws Exception {
		File file = File.createTempFile("words", ".xls");
		TestEnv.closeDialogs(300);
		try {
			// The data of the item under key 2 is a type form, which selects the phrases to
			// export.
			CcCommonLangTypeForm product = (CcCommonLangTypeForm) view.getTypeItems().get(2).getData(KS.VALUE);
			KSReduceSchedule export = new KSReduceSchedule(shell);
			export.open();
			export.start(ctrl, product, "导出", file.getPath(), 1, "zh_CN");
			// getShell() returns null once the progress window has closed.
			TestEnv.until(() -> export.getShell() == null && file.length() > 0, 5000);

			// into agent1's own phrases: the type tree and the zh_CN phrases come back
			CommonExcel excel = new CommonExcel(shell, ctrl);
			// Uses the same owner values as newWord and addType for agent1's personal rows:
			// belongType 0 and id 1001.
			excel.start(0, 1001, "zh_CN");
			excel.importFile(file.getPath());
			// Pid 0 is the top level, so this looks for 价格 under the top-level 产品咨询; the inner
			// lookup may return null until the import lands.
			TestEnv.until(() -> personalType("价格", personalType("产品咨询", 0)) != null, 5000);
			Integer price = personalType("价格", personalType("产品咨询", 0)).getTypeId();
			TestEnv.until(() -> wordTitles(price).contains("报价"), 5000);
			// The English Price phrase is not imported for zh_CN.
			assertFalse(wordTitles(price).contains("Price"));
		} finally {
			TestEnv.stopClosingDialogs();
			file.delete();
		}
	}

	@Test
	public void aSheetWithANonNumberInANumberColumnIsRefused() throws Exception {
		File file = File.createTempFile("bad", ".xls");
		// try-with-resources closes the workbook and the file before the parser reads them.
		try (HSSFWorkbook workbook = new HSSFWorkbook(); OutputStream out = new FileOutputStream(file)) {
			Sheet sheet = workbook.createSheet();
			sheet.createRow(0).createCell(0).setCellValue("分类编号");
			// "一" is text in the column headed 分类编号, which must hold integers.
			sheet.createRow(1).createCell(0).setCellValue("一");
			sheet.getRow(1).createCell(1).setCellValue("问候");
			workbook.write(out);
		}
		try {
			CommonExcel.toXml(file.getPath(), ctrl.getExcelColumns());
			// fail() is reached only if toXml accepts the sheet.
			fail();
		} catch (IOException e) {
			// 第 2 行 is POI row index 1, counted from 1.
			assertTrue(e.getMessage(), e.getMessage().contains("第 2 行") && e.getMessage().contains("应为整数"));
		} finally {
			file.delete();
		}
	}

	@Test
	public void aDoubleClickedPhraseLandsInTheChatInput() {
		ResourceInterface.myDao.updateConfigValue("a_dcds_e", "false");
		// Expands the tree and scrolls to the row so that getBounds gives its on-screen place for
		// the click.
		view.expandAll();
		TestEnv.pump(200);
		TreeItem item = find(1L);
		item.getParent().setSelection(item);
		item.getParent().showItem(item);
		TestEnv.pump(100);
		Rectangle r = item.getBounds();
		Event e = new Event();
		e.x = r.x + 2;
		e.y = r.y + r.height / 2;
		e.button = 1;
		item.getParent().notifyListeners(SWT.MouseDoubleClick, e);
		TestEnv.pump(200);
		// The double-click puts the phrase's content, not its title, into the chat input.
		assertEquals("您好，欢迎光临！请问有什么可以帮您？", shell.getMessage().getInputText());
		// A use count is recorded for id 1, and id 1 moves to the head of the recent list.
		assertTrue(ctrl.loadClickCounts().get(1L) >= 1);
		assertEquals(Long.valueOf(1), view.getRecentLangForms().get(0).getId());
	}

	// ---- helpers ----

	private void search(String text) {
		// The search Text lies two levels down, among the children of the composites under the
		// view's first child; every Text found there is set.
		for (Control c : ((Composite) view.getChildren()[0]).getChildren()) {
			if (c instanceof Composite) {
				for (Control t : ((Composite) c).getChildren()) {
					if (t instanceof Text) ((Text) t).setText(text);
				}
			}
		}
	}

	private CcCommonLangForm newWord(String title) {
		CcCommonLangForm w = new CcCommonLangForm();
		w.setTypeId(10);
		w.setBelongType(0);
		w.setLanguageType("zh_CN");
		w.setTitle(title);
		w.setContent(title + " 的内容");
		return w;
	}

	private CcCommonLangForm save(CcCommonLangForm w) {
		ctrl.saveCommonWord(null, w);
		// The controller sets the id on this same object once the server answers, which is what
		// save waits for.
		TestEnv.until(() -> w.getId() != null, 5000);
		TestEnv.pump(300);
		return w;
	}

	private CcCommonLangTypeForm addType(String name, int index) {
		CcCommonLangTypeForm t = new CcCommonLangTypeForm();
		t.setPid(0);
		t.setLevelNo(1);
		t.setIndexNo(index);
		t.setBelongType(0);
		t.setCompCsId(1001);
		t.setContent(name);
		ctrl.saveWordType(t);
		TestEnv.until(() -> cachedType(name) != null, 5000);
		assertNotNull(serverType(cachedType(name).getTypeId()));
		// Returns the cached instance, which carries the server's type id, rather than t.
		return cachedType(name);
	}

	private static CcCommonLangTypeForm copy(CcCommonLangTypeForm t) {
		CcCommonLangTypeForm c = new CcCommonLangTypeForm();
		c.setTypeId(t.getTypeId());
		c.setBelongType(t.getBelongType());
		c.setCompCsId(t.getCompCsId());
		c.setContent(t.getContent());
		return c;
	}

	private CcCommonLangTypeForm cachedType(String name) {
		// "1001P" is the cache key for agent1's personal types; the first type with that name
		// wins.
		for (Object o : ctrl.typeCache.getTypesByKey(1, 1001, "1001P")) {
			if (name.equals(((CcCommonLangTypeForm) o).getContent())) return (CcCommonLangTypeForm) o;
		}
		return null;
	}

	private CcCommonLangTypeForm personalType(String name, Object parent) {
		// parent is either a type form or a raw pid such as 0 for the top level; a null pid gives
		// null, so nested lookups can be polled before the parent exists.
		Integer pid = parent instanceof CcCommonLangTypeForm ? ((CcCommonLangTypeForm) parent).getTypeId() : (Integer) parent;
		if (pid == null) return null;
		for (Object o : ctrl.typeCache.getTypesByKey(1, 1001, "1001P")) {
			CcCommonLangTypeForm t = (CcCommonLangTypeForm) o;
			if (name.equals(t.getContent()) && pid.equals(t.getPid())) return t;
		}
		return null;
	}

	private List<String> wordTitles(Integer typeId) {
		List<String> list = new ArrayList<String>();
		for (Object o : ctrl.wordStore.getPersonalWords(1, 1001, 1001)) {
			if (typeId.equals(((CcCommonLangForm) o).getTypeId())) list.add(((CcCommonLangForm) o).getTitle());
		}
		return list;
	}

	private static boolean running(String jobName) {
		// find(null) returns every job, whether waiting or running.
		for (Job job : Job.getJobManager().find(null)) {
			if (jobName.equals(job.getName())) return true;
		}
		return false;
	}

	private static List<String> titles(List<CcCommonLangForm> words) {
		List<String> list = new ArrayList<String>();
		for (CcCommonLangForm w : words) list.add(w.getTitle());
		return list;
	}

	/** The tree item showing the phrase with this id, or null. */
	private TreeItem find(Long id) {
		for (TreeItem type : view.getTypeItems().values()) {
			// Type items replaced by a refresh are disposed and skipped; only the direct children
			// of each type are searched.
			if (type.isDisposed()) continue;
			for (TreeItem item : type.getItems()) {
				Object v = item.getData(KS.VALUE);
				if (v instanceof CcCommonLangForm && id.equals(((CcCommonLangForm) v).getId())) return item;
			}
		}
		return null;
	}

	/** agent1's phrase as the stand-in has it, or null. */
	private static CcCommonLangForm stored(Long id) {
		try {
			Map<String, Object> p = new HashMap<String, Object>();
			p.put("customerId", 1001);
			// Loads customer 1001's phrases straight from the server, bypassing the client's
			// store.
			for (Object o : (List<?>) ((KsMessage) Httptools.requestCore("cc_cl_loadBC", p)).getBean()) {
				if (id.equals(((CcCommonLangForm) o).getId())) return (CcCommonLangForm) o;
			}
			return null;
		} catch (Exception e) {
			// Wraps failures in AssertionError, so polling lambdas need no checked-exception
			// handling and the test fails.
			throw new AssertionError(e);
		}
	}

	private static String storedTitle(Long id) {
		CcCommonLangForm w = stored(id);
		return w == null ? null : w.getTitle();
	}

	private static String storedContent(Long id) {
		CcCommonLangForm w = stored(id);
		return w == null ? null : w.getContent();
	}

	/** The type as the stand-in has it, or null. */
	private static CcCommonLangTypeForm serverType(Integer typeId) {
		try {
			Map<String, Object> p = new HashMap<String, Object>();
			p.put("customerId", 1001);
			// The reply's bean is a map whose "types" entry lists the customer's types.
			Map<?, ?> bean = (Map<?, ?>) ((KsMessage) Httptools.requestCore("cc_cl_redown", p)).getBean();
			for (Object o : (List<?>) bean.get("types")) {
				if (typeId.equals(((CcCommonLangTypeForm) o).getTypeId())) return (CcCommonLangTypeForm) o;
			}
			return null;
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}
}
