/*
 * Drives the robot knowledge window through its controller and dialogs, then checks the results in
 * the window's table and in what cc_rk_query returns through TestEnv.post. Each test logs in,
 * marks the smart-input services as bought and opens the window from a KSCommonWord panel in its
 * own host shell. tearDown disposes both shells and caches the login form again without the
 * services. Private widgets are reached by field name through the reflective get helper, so
 * renaming a dialog field breaks these tests only at run time. Question texts carry a nanoTime
 * mark, so lookups by contains pick out the entries made in this run.
 */
package cn.jalsavel.cs.maintool;

import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import cn.jalsavel.TestEnv;
import cn.jalsavel.comm.KsMessage;
import cn.jalsavel.comm.QueryResult;
import cn.jalsavel.cs.controller.LocalSourceCtrl;
import cn.jalsavel.cs.controller.maintool.RobotKnowledgeCtrl;
import cn.jalsavel.cs.maintool.robot.RobotKnowAdd;
import cn.jalsavel.cs.maintool.robot.RobotKnowAdvQuery;
import cn.jalsavel.cs.setup.Widgets;
import cn.jalsavel.main.history.HtmlEditor;
import cn.jalsavel.main.shortcut.KSCommonWord;
import cn.jalsavel.service.local.LocalMemoryService;
import cn.jalsavel.web.form.commoncfg.CcRobotKnowForm;
import cn.jalsavel.web.form.share.CsLoginNewForm2;

/**
 * The knowledge window against the stand-in, with the smart-input services set bought here in the
 * test: add, edit, query, delete, a new type from the add dialog, a refused save.
 */
public class RobotKnowShellTest {

	/**
	 * Parent shell of the KSCommonWord panel that the window is opened from; disposed after each
	 * test.
	 */
	private Shell host;
	private RobotKnowShell window;
	private RobotKnowledgeCtrl ctrl;

	@Before
	public void setUp() throws Exception {
		TestEnv.login("agent1");
		setServicesBought(true);
		host = new Shell(Display.getDefault());
		host.setLayout(new FillLayout());
		KSCommonWord commonWord = new KSCommonWord(host, SWT.NONE);
		commonWord.createControls();
		host.setSize(300, 600);
		host.open();
		window = RobotKnowShell.open(commonWord);
		// Taken from the window's own knowledgeCtrl field, so dialogs opened here go through the
		// same controller instance the window uses.
		ctrl = (RobotKnowledgeCtrl) get(window, "knowledgeCtrl");
		// Waits until the page label has any text, which the test treats as the window having
		// finished its first load, before anything touches the table.
		TestEnv.until(() -> ((Label) get(window, "pageLabel")).getText().length() > 0, 5000);
	}

	@After
	public void tearDown() throws Exception {
		// The window shell goes first and the host second; setServicesBought(false) then caches
		// the login form as returned, without the added services.
		window.getShell().dispose();
		host.dispose();
		setServicesBought(false);
	}

	@Test
	public void addEditQueryAndDeleteThroughTheStandIn() throws Exception {
		// The nanoTime mark makes question and keyword texts unique, so stored(mark) and the title
		// query below match only this entry.
		String mark = "T" + System.nanoTime();
		CcRobotKnowForm added = addKnow(mark + "能开发票吗", "发票 " + mark, "可以开增值税发票。");
		// Keywords typed with a space between them are expected back joined by a comma.
		assertEquals("发票," + mark, added.getKeywords());
		// No site was chosen in the add dialog, so the stored entry has no site id.
		assertNull(added.getCompSiteId());
		assertTrue(TestEnv.tester("robot").contains(mark + "能开发票吗"));

		// edit: another site, another question; the same entry
		RobotKnowAdd editor = ctrl.openKnowDialog(added);
		((Combo) get(editor, "belongCombo")).select(1);
		((Text) get(editor, "questionText")).setText(mark + "发票怎么开");
		editor.saveData();
		// The test waits for both the closed dialog and a single selected row titled with the new
		// question, since neither is checked directly after saveData.
		TestEnv.until(() -> editor.getShell() == null && (mark + "发票怎么开").equals(selectedTitle()), 5000);
		// The edit must keep the original id, and selecting index 1 in belongCombo is expected to
		// store site 11 with belong 1.
		CcRobotKnowForm stored = stored(mark).get(0);
		assertEquals(added.getId(), stored.getId());
		assertEquals(Integer.valueOf(11), stored.getCompSiteId());
		assertEquals(Integer.valueOf(1), stored.getBelong());

		// advanced query: the mark is only in question and keywords, so the answer alone finds nothing
		RobotKnowAdvQuery query = ctrl.openAdvQuery();
		((Button) get(query, "answerButton")).setSelection(true);
		((Text) get(query, "contentText")).setText(mark);
		query.saveData();
		// With only the answer box ticked, the mark matches nothing and the table must empty.
		TestEnv.until(() -> query.getShell() == null && rows().isEmpty(), 5000);
		RobotKnowAdvQuery again = ctrl.openAdvQuery();
		// The reopened dialog is expected to keep the previous choice of answerButton.
		assertTrue(((Button) get(again, "answerButton")).getSelection());
		((Button) get(again, "answerButton")).setSelection(false);
		((Button) get(again, "titleButton")).setSelection(true);
		again.saveData();
		// Searching question titles for the mark must return exactly the one entry added above.
		TestEnv.until(() -> again.getShell() == null && rows().size() == 1 && rows().get(0).getId().equals(added.getId()), 5000);

		// delete the selected entry
		Table table = (Table) get(window, "table");
		// Setting the selection in code fires no Selection event in SWT, so the event is sent by
		// hand before the delete button is pressed.
		table.setSelection(0);
		table.notifyListeners(SWT.Selection, new Event());
		((Button) get(window, "deleteButton")).notifyListeners(SWT.Selection, new Event());
		// After the delete, the table must be empty and the query must find no question that
		// contains the mark.
		TestEnv.until(() -> rows().isEmpty(), 5000);
		assertTrue(stored(mark).isEmpty());
	}

	@Test
	public void newTypeFromTheAddDialogIsSelectable() throws Exception {
		String name = "类型" + System.nanoTime();
		RobotKnowAdd editor = ctrl.openKnowDialog(null);
		((Label) get(editor, "addTypeLabel")).notifyListeners(SWT.MouseUp, mouseAt(2, 2));
		TestEnv.until(() -> Widgets.shellOf(RobotKnowledgeCtrl.TypeDialog.class) != null, 5000);
		RobotKnowledgeCtrl.TypeDialog typeDialog = (RobotKnowledgeCtrl.TypeDialog) Widgets.shellOf(RobotKnowledgeCtrl.TypeDialog.class).getData();
		((Text) get(typeDialog, "nameText")).setText(name);
		typeDialog.saveData();
		Combo types = (Combo) get(editor, "typeCombo");
		// The new type must end up selected in typeCombo once the type dialog has closed.
		TestEnv.until(() -> typeDialog.getShell() == null && types.getSelectionIndex() >= 0 && name.equals(types.getText()), 5000);
		// The id behind the selected type, compared below with the stored entry's category id.
		Integer typeId = editor.getRKTypeId();
		assertNotNull(typeId);

		fill(editor, "用新分类的问题" + name, "新分类", "答案");
		editor.saveData();
		TestEnv.until(() -> editor.getShell() == null, 5000);
		// stored(name) works here because the question text contains the type name.
		assertEquals(typeId, stored(name).get(0).getCategoryId());

		// a second add dialog offers the new type too
		RobotKnowAdd second = ctrl.openKnowDialog(null);
		// A fresh add dialog must list the new type as well, not only the first dialog's combo.
		assertTrue(Arrays.asList(((Combo) get(second, "typeCombo")).getItems()).contains(name));
		second.close();
	}

	@Test
	public void refusedSaveKeepsTheDialogOpen() throws Exception {
		String mark = "R" + System.nanoTime();
		RobotKnowAdd editor = ctrl.openKnowDialog(null);
		fill(editor, mark, "k", "a");
		// a type the stand-in does not know: it refuses, the error is shown, the dialog stays
		Combo types = (Combo) get(editor, "typeCombo");
		// The combo's data under the selected index as key is set to -1, so the save sends a type
		// id that the test expects to be refused.
		types.setData(types.getSelectionIndex() + "", -1);
		final Shell editorShell = editor.getShell();
		final List<String> prompts = new ArrayList<String>();
		// The error prompt opens as a child of the editor while saveData runs, so this timer is
		// started first; it polls every 200 ms for a visible child shell, records its texts,
		// closes it, and stops polling once the editor is disposed.
		Display.getDefault().timerExec(300, new Runnable() {
			public void run() {
				for (Shell s : Display.getDefault().getShells()) {
					if (s.isVisible() && s.getParent() == editorShell) {
						prompts.add(texts(s));
						s.close();
						return;
					}
				}
				if (!editorShell.isDisposed()) Display.getDefault().timerExec(200, this);
			}
		});
		editor.saveData();
		TestEnv.until(() -> !prompts.isEmpty(), 5000);
		// The prompt must contain the error code the test expects; the prompt text is the
		// assertion message, so a failure shows what appeared.
		assertTrue(prompts.get(0), prompts.get(0).contains("9201"));
		// After a short pump, the editor must still be open with its progress bar hidden, and
		// nothing with the mark may be stored.
		TestEnv.pump(300);
		assertFalse(editorShell.isDisposed());
		assertFalse(((org.eclipse.swt.widgets.ProgressBar) get(editor, "progressBar")).getVisible());
		assertTrue(stored(mark).isEmpty());
		editor.close();
	}

	// ---- helpers ----

	/** The smart-input services bought (or not) for this client, as only a test may set them. */
	public static void setServicesBought(boolean bought) throws Exception {
		// Fetches a fresh login form via cs_login2 with the current token, adds the two service
		// codes when bought is true, and caches the form in local memory.
		LocalMemoryService memory = LocalSourceCtrl.getInstance().getLocalMemoryService();
		KsMessage reply = TestEnv.post("cs_login2", "userToken", memory.getUserToken());
		CsLoginNewForm2 form = (CsLoginNewForm2) reply.getBean();
		if (bought) form.setIncrementServices(new ArrayList<String>(Arrays.asList("AF_OC_AUTOINPUT", "AF_OC_AUTOTG")));
		memory.cacheLoginForm2(form);
	}

	private CcRobotKnowForm addKnow(String question, String keywords, String answer) throws Exception {
		RobotKnowAdd editor = ctrl.openKnowDialog(null);
		fill(editor, question, keywords, answer);
		editor.saveData();
		// Returns the data of the selected row once the dialog has closed and the new question is
		// selected alone.
		TestEnv.until(() -> editor.getShell() == null && question.equals(selectedTitle()), 5000);
		return (CcRobotKnowForm) ((Table) get(window, "table")).getSelection()[0].getData();
	}

	private static void fill(RobotKnowAdd editor, String question, String keywords, String answer) throws Exception {
		((Text) get(editor, "questionText")).setText(question);
		((Text) get(editor, "keywordsText")).setText(keywords);
		((HtmlEditor) get(editor, "answerEditor")).setContent(answer);
	}

	/**
	 * A left-button event at the given point, for widgets whose MouseUp handling reads the button
	 * and position.
	 */
	private static Event mouseAt(int x, int y) {
		Event e = new Event();
		e.x = x;
		e.y = y;
		e.button = 1;
		return e;
	}

	private List<CcRobotKnowForm> rows() {
		List<CcRobotKnowForm> list = new ArrayList<CcRobotKnowForm>();
		for (TableItem item : ((Table) get(window, "table")).getItems()) {
			list.add((CcRobotKnowForm) item.getData());
		}
		return list;
	}

	private String selectedTitle() {
		TableItem[] items = ((Table) get(window, "table")).getSelection();
		// Null unless exactly one row is selected, so waiting on a title also waits for a single
		// selection.
		return items.length == 1 ? ((CcRobotKnowForm) items[0].getData()).getTitle() : null;
	}

	/** What the stand-in holds whose question contains text. */
	@SuppressWarnings("unchecked")
	private static List<CcRobotKnowForm> stored(String text) throws Exception {
		// With title set to true, the text is matched against questions, and the result list is
		// returned unchanged.
		KsMessage reply = TestEnv.post("cc_rk_query", "userToken", LocalSourceCtrl.getInstance().getLocalMemoryService().getUserToken(),
				"title", "true", "content", text);
		return ((QueryResult<CcRobotKnowForm>) reply.getBean()).getResultlist();
	}

	/**
	 * Collects, depth first, the text of every Label, CLabel and StyledText in the tree, each
	 * followed by a space.
	 */
	private static String texts(org.eclipse.swt.widgets.Composite c) {
		StringBuilder sb = new StringBuilder();
		for (org.eclipse.swt.widgets.Control child : c.getChildren()) {
			if (child instanceof Label) sb.append(((Label) child).getText()).append(' ');
			if (child instanceof org.eclipse.swt.custom.CLabel) sb.append(((org.eclipse.swt.custom.CLabel) child).getText()).append(' ');
			if (child instanceof org.eclipse.swt.custom.StyledText) sb.append(((org.eclipse.swt.custom.StyledText) child).getText()).append(' ');
			if (child instanceof org.eclipse.swt.widgets.Composite) sb.append(texts((org.eclipse.swt.widgets.Composite) child));
		}
		return sb.toString();
	}

	/**
	 * Starts at the object's own class and walks up the superclass chain until the field is
	 * declared; if no class declares it, the name is thrown as an IllegalArgumentException.
	 */
	static Object get(Object o, String name) {
		for (Class<?> c = o.getClass(); c != null; c = c.getSuperclass()) {
			try {
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return f.get(o);
			} catch (NoSuchFieldException e) {
				// look in the superclass
			} catch (IllegalAccessException e) {
				throw new RuntimeException(e);
			}
		}
		throw new IllegalArgumentException(name);
	}
}
