/*
 * Checks that a department added and then renamed on the service-manage tab shows up in three
 * places: the table, the server and the local memory service. The test opens the setup shell on
 * that tab, presses the add and modify buttons, and fills the department dialog through
 * saveInDialog, which returns only once that dialog is disposed. serverDepts reads the departments
 * back from a fresh cs_login2 reply, so the assertions compare against server state.
 */
package cn.jalsavel.cs.setup.servicemanage;

import static org.junit.Assert.*;

import java.util.List;

import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.Text;
import org.junit.Test;

import cn.jalsavel.TestEnv;
import cn.jalsavel.comm.KsMessage;
import cn.jalsavel.cs.controller.LocalSourceCtrl;
import cn.jalsavel.cs.setup.Widgets;
import cn.jalsavel.cs.setup.hiccup.HiccupShell;
import cn.jalsavel.main.MainCtrl;
import cn.jalsavel.resource.Messages;
import cn.jalsavel.web.form.managecenter.McDepartmentInfoForm;
import cn.jalsavel.web.form.share.CsLoginNewForm2;

public class ServiceListTest {

	/** Types the name into the open department dialog and saves; waits until it has closed. */
	private static void saveInDialog(String name) {
		// Finds the open ServiceDeptEdit dialog; the first Text in it is taken as the name field.
		Shell edit = Widgets.shellOf(ServiceDeptEdit.class);
		Widgets.find(edit, Text.class).setText(name);
		Widgets.press(edit, Messages.base_ok);
		// Waiting for disposal keeps the assertions that follow from running before the save has
		// updated the table.
		TestEnv.until(edit::isDisposed, 5000);
	}

	/** The stand-in's departments, as a new login reads them. */
	private static List<McDepartmentInfoForm> serverDepts() throws Exception {
		KsMessage reply = TestEnv.post("cs_login2", "userToken", LocalSourceCtrl.getInstance().getLocalMemoryService().getUserToken());
		return ((CsLoginNewForm2) reply.getBean()).getDepartments();
	}

	@Test
	public void departmentAddedAndRenamedRoundTrips() throws Exception {
		TestEnv.login("agent1");
		MainCtrl.getInstance().getSetupCtrl().openSetupShell(HiccupShell.SERVICE_MANAGE_TAB);
		Shell shell = Widgets.shellOf(HiccupShell.class);
		try {
			TabFolder tabs = Widgets.find(shell, TabFolder.class);
			ServiceList list = (ServiceList) tabs.getItem(HiccupShell.SERVICE_MANAGE_TAB).getControl();
			Table table = Widgets.find(list, Table.class);
			// The count before adding gives the new row's index: with 2 existing rows, for
			// example, the new one is row 2.
			int before = table.getItemCount();

			Widgets.press(list, Messages.service_addbranch);
			saveInDialog("技术支持部");
			assertEquals(before + 1, table.getItemCount());
			McDepartmentInfoForm added = (McDepartmentInfoForm) table.getItem(before).getData();
			// The new row must already carry a server-assigned id, which is then matched against
			// the server's list.
			assertNotNull(added.getDeptId());
			assertTrue(serverDepts().stream().anyMatch(d -> added.getDeptId().equals(d.getDeptId()) && "技术支持部".equals(d.getDeptName())));

			table.setSelection(before);
			Widgets.press(list, Messages.service_modifybranch);
			// The modify dialog must open prefilled with the current name.
			assertEquals("技术支持部", Widgets.find(Widgets.shellOf(ServiceDeptEdit.class), Text.class).getText());
			saveInDialog("技术服务部");
			assertEquals("技术服务部", table.getItem(before).getText());
			// A rename must update the row in place; the count staying at before + 1 shows that no
			// second row was added.
			assertEquals(before + 1, table.getItemCount());
			assertTrue(serverDepts().stream().anyMatch(d -> added.getDeptId().equals(d.getDeptId()) && "技术服务部".equals(d.getDeptName())));
			// The renamed department must also reach the client's local memory copy, not only the
			// table and the server.
			assertTrue(LocalSourceCtrl.getInstance().getLocalMemoryService().getDepartments().stream()
					.anyMatch(d -> "技术服务部".equals(d.getDeptName())));
		} finally {
			shell.close();
		}
	}
}
