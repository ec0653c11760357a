/*
 * Exercises the order panel through its OrderManageCtrl: adding and editing in the editor dialog,
 * the advanced query dialog, a save with an empty name, sorting by a header column, and an add
 * made while a visitor is current in the micro message panel. Each test logs in with the KSMessage
 * panel shown and builds a fresh OrderManageShell in its own host shell, which tearDown disposes.
 * Results are checked against the table rows and against oc_appoint_query posted directly through
 * TestEnv.post. Private widgets and the controller's query form are reached by field name through
 * the reflective get helper.
 */
package cn.jalsavel.cs.maintool.orderdalmedico;

import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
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
import cn.jalsavel.cs.controller.maintool.OrderManageCtrl;
import cn.jalsavel.cs.micro.KSMicroMessage;
import cn.jalsavel.cs.setup.Widgets;
import cn.jalsavel.cs.view.KSTable;
import cn.jalsavel.cs.view.KsTableColumn;
import cn.jalsavel.main.KSMessage;
import cn.jalsavel.main.MainCtrl;
import cn.jalsavel.main.dialoglist.DialogListCtrl;
import cn.jalsavel.resource.Messages;
import cn.jalsavel.web.form.onlinecs.OcAppointRecordForm;
import cn.jalsavel.web.form.query.OcAppointRecordQueryForm;

/**
 * The order panel against the stand-in: add, edit, advanced query, a missing required field, sorting.
 */
public class OrderManageShellTest {

	/**
	 * Shell that holds the panel under test; disposing it in tearDown removes the panel too.
	 */
	private Shell host;
	private OrderManageShell panel;
	private OrderManageCtrl ctrl;

	@Before
	public void setUp() throws Exception {
		TestEnv.login("agent1").showMessagePanel(KSMessage.class);
		host = new Shell(Display.getDefault());
		host.setLayout(new FillLayout());
		panel = new OrderManageShell(host);
		// The controller is read from the panel's own field, so the dialogs opened by the tests
		// belong to this panel.
		ctrl = (OrderManageCtrl) get(panel, "orderManageCtrl");
		host.setSize(420, 640);
		host.open();
		// Pumps events for half a second so the panel's first load settles before a test acts.
		TestEnv.pump(500);
	}

	@After
	public void tearDown() {
		host.dispose();
	}

	@Test
	public void addEditAndQueryThroughTheStandIn() throws Exception {
		// A nanoTime appId keeps the lookups by appId limited to this run's order.
		String appId = "T" + System.nanoTime();
		OcAppointRecordForm added = addOrder(appId, "测试甲", false);
		// These values come from the save and not from the dialog: customer id 1001 and an add
		// time, while the female button set by addOrder gives the sex.
		assertEquals(Integer.valueOf(1001), added.getCustomerId());
		assertNotNull(added.getAddtime());
		assertEquals("女", added.getSex());

		// edit the selected order
		OrderEditeDialog editor = ctrl.openEditor(added);
		set(editor, "patientText", "测试乙");
		editor.saveData();
		// Waits for the closed dialog and for the selected row to show the new name.
		TestEnv.until(() -> editor.getShell() == null && "测试乙".equals(selected().getPatient()), 5000);
		assertEquals(added.getId(), selected().getId());
		assertEquals(Integer.valueOf(1001), selected().getUpdateCsId());
		// Exactly one stored order has the new name and this appId, so the edit changed the
		// existing order rather than adding another.
		assertEquals(1, storedByPatient("测试乙", appId).size());

		// advanced query: name as substring, sex exactly, appointment day
		OrderQuery query = ctrl.openQuery();
		set(query, "patientText", "试乙");
		((Combo) get(query, "sexCombo")).select(2);
		((org.eclipse.nebula.widgets.cdatetime.CDateTime) get(query, "apptimeField")).setSelection(new java.util.Date());
		query.saveData();
		// The name part is a substring of the edited name; every row must contain it and this
		// run's appId must be among them.
		TestEnv.until(() -> query.getShell() == null && appIds().contains(appId) && allMatch("试乙"), 5000);
		for (OcAppointRecordForm form : rows()) {
			assertEquals("女", form.getSex());
		}

		// the other sex finds none of them
		((OcAppointRecordQueryForm) get(ctrl, "queryForm")).setSex("男");
		ctrl.doQuery();
		TestEnv.until(() -> !appIds().contains(appId), 5000);
	}

	@Test
	public void missingNameKeepsTheDialogOpen() throws Exception {
		// A null form opens the editor for a new order.
		OrderEditeDialog editor = ctrl.openEditor(null);
		set(editor, "appIdText", "T-missing-" + System.nanoTime());
		set(editor, "patientText", "");
		final List<String> prompts = new ArrayList<String>();
		final Shell editorShell = editor.getShell();
		// The required-field prompt is a child of the editor, so a timer started before saveData
		// looks for a visible child shell other than host and the editor, records its text and
		// closes it, retrying every 200 ms.
		Display.getDefault().timerExec(500, new Runnable() {
			public void run() {
				for (Shell s : Display.getDefault().getShells()) {
					if (s.isVisible() && s != host && s != editorShell && s.getParent() == editorShell) {
						prompts.add(text(s));
						s.close();
						return;
					}
				}
				Display.getDefault().timerExec(200, this);
			}
		});
		editor.saveData();
		// Checked straight after saveData, so the prompt must have been shown and closed before
		// saveData returned.
		assertEquals(1, prompts.size());
		assertTrue(prompts.get(0), prompts.get(0).contains("姓名不能为空"));
		TestEnv.pump(500);
		// The refused save must leave the editor open.
		assertFalse(editorShell.isDisposed());
		editor.close();
	}

	@Test
	public void tableSortsByClickedColumn() throws Exception {
		// Two male orders whose names share a prefix guarantee at least two rows to sort.
		addOrder("T" + System.nanoTime(), "测试丙", true);
		addOrder("T" + System.nanoTime(), "测试丁", true);
		((OcAppointRecordQueryForm) get(ctrl, "queryForm")).setPatient("测试");
		ctrl.doQuery();
		TestEnv.until(() -> rows().size() >= 2 && allMatch("测试"), 5000);
		// original is the order the query returned; ascending and descending come from sorting the
		// appIds as strings.
		List<String> original = appIds();
		List<String> ascending = new ArrayList<String>(original);
		java.util.Collections.sort(ascending);
		List<String> descending = new ArrayList<String>(ascending);
		java.util.Collections.reverse(descending);

		// Three clicks on the first header must give ascending order, then descending, then the
		// original order again.
		KsTableColumn appIdColumn = firstColumn(table());
		clickHeader(appIdColumn);
		assertEquals(ascending, appIds());
		clickHeader(appIdColumn);
		assertEquals(descending, appIds());
		clickHeader(appIdColumn);
		assertEquals(original, appIds());
	}

	@Test
	@SuppressWarnings("unchecked")
	public void anOrderAddedBesideAWeChatDialogIsTiedToNoVisitor() throws Exception {
		String visitorId = "v" + System.nanoTime();
		// The tester replies with the new record id as text, which is trimmed before parsing.
		final Long recId = Long.valueOf(TestEnv.tester("visitor/arrive", "name", "隐藏访客", "chat", "false", "visitorId", visitorId).trim());
		// The visitor can only be made current once the dialog list knows its record.
		TestEnv.until(() -> DialogListCtrl.getInstance().getVisitorForm(recId) != null, 5000);
		MainCtrl.getInstance().getMessageCtrl().setCurrentVisitor(recId, 1);
		MainCtrl.getInstance().getMainShell().showMessagePanel(KSMicroMessage.class);
		// Adds through the panel's own button, so the editor is found by its window class rather
		// than through the controller.
		Widgets.press(panel, Messages.ororder_add);
		OrderEditeDialog editor = (OrderEditeDialog) Widgets.shellOf(OrderEditeDialog.class).getData();
		set(editor, "appIdText", "T" + System.nanoTime());
		set(editor, "patientText", "测试己");
		editor.saveData();
		TestEnv.until(() -> editor.getShell() == null, 5000);

		final List<Object> reply = new ArrayList<Object>();
		// listVisitorOrders answers through a callback; an empty list for this visitor means the
		// new order was not tied to it.
		OrderManageCtrl.listVisitorOrders(visitorId, result -> reply.add(result));
		TestEnv.until(() -> !reply.isEmpty(), 5000);
		assertEquals(0, ((List<OcAppointRecordForm>) reply.get(0)).size());
	}

	// ---- helpers ----

	/** Adds an order through the add dialog, waits until it is saved and selected. */
	private OcAppointRecordForm addOrder(String appId, String patient, boolean male) throws Exception {
		OrderEditeDialog editor = ctrl.openEditor(null);
		set(editor, "appIdText", appId);
		set(editor, "patientText", patient);
		((org.eclipse.swt.widgets.Button) get(editor, male ? "maleButton" : "femaleButton")).setSelection(true);
		((org.eclipse.swt.widgets.Button) get(editor, male ? "femaleButton" : "maleButton")).setSelection(false);
		editor.saveData();
		// Returns only when the editor has closed and the selected row carries this appId.
		TestEnv.until(() -> editor.getShell() == null && selected() != null && appId.equals(selected().getAppId()), 5000);
		assertEquals(1, storedByPatient(patient, appId).size());
		return selected();
	}

	/** The orders the stand-in answers to the client's own query action. */
	@SuppressWarnings("unchecked")
	private List<OcAppointRecordForm> storedByPatient(String patient, String appId) throws Exception {
		// Posts oc_appoint_query with the client's token and requires reply code 8 before reading
		// the result list.
		String token = LocalSourceCtrl.getInstance().getLocalMemoryService().getUserToken();
		KsMessage reply = TestEnv.post("oc_appoint_query", "userToken", token, "patient", patient, "appId", appId);
		assertEquals(8, reply.getCode());
		return ((QueryResult<OcAppointRecordForm>) reply.getBean()).getResultlist();
	}

	private OcAppointRecordForm selected() {
		return (OcAppointRecordForm) table().getSelectionData();
	}

	private KSTable table() {
		return Widgets.find(panel, KSTable.class);
	}

	private List<OcAppointRecordForm> rows() {
		List<OcAppointRecordForm> list = new ArrayList<OcAppointRecordForm>();
		// The SWT Table is found inside the KSTable, and each item's data is an order form.
		for (TableItem item : Widgets.find(table(), Table.class).getItems()) {
			list.add((OcAppointRecordForm) item.getData());
		}
		return list;
	}

	/**
	 * Also true for an empty table, so callers pair it with a row count or an appId check.
	 */
	private boolean allMatch(String patientPart) {
		for (OcAppointRecordForm form : rows()) {
			if (!form.getPatient().contains(patientPart)) return false;
		}
		return true;
	}

	private List<String> appIds() {
		List<String> list = new ArrayList<String>();
		for (OcAppointRecordForm form : rows()) list.add(form.getAppId());
		return list;
	}

	/**
	 * Sends a left-button MouseUp to the header, then pumps 100 ms so the new order is in the
	 * table before the next assertion.
	 */
	private static void clickHeader(KsTableColumn column) {
		Event e = new Event();
		e.button = 1;
		e.x = 1;
		e.y = 1;
		column.notifyListeners(SWT.MouseUp, e);
		TestEnv.pump(100);
	}

	/**
	 * Joins, depth first and without separators, the text of every Label, CLabel, StyledText and
	 * Text child.
	 */
	private static String text(org.eclipse.swt.widgets.Composite c) {
		StringBuilder sb = new StringBuilder();
		for (org.eclipse.swt.widgets.Control child : c.getChildren()) {
			if (child instanceof org.eclipse.swt.widgets.Label) sb.append(((org.eclipse.swt.widgets.Label) child).getText());
			if (child instanceof org.eclipse.swt.custom.CLabel) sb.append(((org.eclipse.swt.custom.CLabel) child).getText());
			if (child instanceof org.eclipse.swt.custom.StyledText) sb.append(((org.eclipse.swt.custom.StyledText) child).getText());
			if (child instanceof Text) sb.append(((Text) child).getText());
			if (child instanceof org.eclipse.swt.widgets.Composite) sb.append(text((org.eclipse.swt.widgets.Composite) child));
		}
		return sb.toString();
	}

	private static void set(Object dialog, String field, String value) throws Exception {
		((Text) get(dialog, field)).setText(value);
	}

	private static Object get(Object owner, String field) throws Exception {
		Class<?> c = owner.getClass();
		while (true) {
			try {
				Field f = c.getDeclaredField(field);
				f.setAccessible(true);
				return f.get(owner);
			} catch (NoSuchFieldException e) {
				c = c.getSuperclass();
			}
		}
	}

	/** The first header column: the first child of the table's header row. */
	private static KsTableColumn firstColumn(KSTable table) throws Exception {
		return (KsTableColumn) ((org.eclipse.swt.widgets.Composite) get(table, "body")).getChildren()[0];
	}
}
