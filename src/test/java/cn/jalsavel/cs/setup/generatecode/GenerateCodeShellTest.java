/*
 * Checks the generated-code settings: saving the mobile leave-message page through its browser
 * form, the code detection window against a loopback HTTP server, and the error shown when the
 * code has no mobile settings. openCodeShell logs in, opens the setup shell on the generate-code
 * tab, opens the first listed code and returns its window. Each test ends by calling closeAll in a
 * finally block. Page values are read by evaluating the page's getValue function in the Browser.
 */
package cn.jalsavel.cs.setup.generatecode;

import static org.junit.Assert.*;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import org.eclipse.swt.SWTException;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.Text;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import cn.jalsavel.TestEnv;
import cn.jalsavel.comm.KsMessage;
import cn.jalsavel.cs.controller.LocalSourceCtrl;
import cn.jalsavel.cs.setup.Widgets;
import cn.jalsavel.cs.setup.hiccup.HiccupShell;
import cn.jalsavel.cs.setup.phonecode.PhoneDetectionCode;
import cn.jalsavel.cs.setup.phonecode.PhoneMessage;
import cn.jalsavel.frame.widgets.KSPromptDialog;
import cn.jalsavel.main.MainCtrl;
import cn.jalsavel.resource.Messages;
import cn.jalsavel.web.form.generatecode2.Gc2BasicCfgForm;
import cn.jalsavel.web.form.generatecode2.Gc2MobileCfgForm;

public class GenerateCodeShellTest {

	/** Opens the settings on the code tab and the seed's code in its window. */
	private static Shell openCodeShell() {
		TestEnv.login("agent1");
		MainCtrl.getInstance().getSetupCtrl().openSetupShell(HiccupShell.GENERATE_CODE_TAB);
		Shell setup = Widgets.shellOf(HiccupShell.class);
		TabFolder tabs = Widgets.find(setup, TabFolder.class);
		// The setup shell must have opened on the requested tab.
		assertEquals(HiccupShell.GENERATE_CODE_TAB, tabs.getSelectionIndex());
		GenerateCodeList list = (GenerateCodeList) tabs.getItem(HiccupShell.GENERATE_CODE_TAB).getControl();
		Table table = Widgets.find(list, Table.class);
		// Waits for the list to load; the first row must be the seeded code that the tests then
		// open.
		TestEnv.until(() -> table.getItemCount() > 0, 5000);
		assertEquals("官网代码", table.getItem(0).getText());
		table.setSelection(0);
		// Presses the list's button with this text to open the selected code in its own window.
		Widgets.press(list, "打开");
		Shell code = Widgets.shellOf(GenerateCodeShell.class);
		assertNotNull(code);
		return code;
	}

	/** A value of the page; null while it has not loaded yet. */
	private static Object pageValue(Browser browser, String key) {
		try {
			// evaluate throws SWTException while the page or its getValue is not ready yet, and
			// returning null then lets TestEnv.until keep polling.
			return browser.evaluate("return getValue('" + key + "')");
		} catch (SWTException e) {
			return null;
		}
	}

	private static void closeAll() {
		// Closes whichever of these windows is still open; shellOf returns null for a window that
		// is already gone.
		for (Class<?> c : new Class<?>[] {PhoneMessage.class, PhoneDetectionCode.class, GenerateCodeShell.class, HiccupShell.class}) {
			Shell s = Widgets.shellOf(c);
			if (s != null) s.close();
		}
	}

	@Test
	public void mobileLeaveMessageSettingSavedRoundTrips() throws Exception {
		Shell code = openCodeShell();
		try {
			Widgets.press(code, Messages.phone_message);
			Shell phone = Widgets.shellOf(PhoneMessage.class);
			Browser browser = Widgets.find(phone, Browser.class);
			// the page is filled from the seed once it has loaded
			TestEnv.until(() -> "示例公司".equals(pageValue(browser, "leaveTitle")), 15000);
			assertEquals("name,tel,email", browser.evaluate("return getValue('leaveField')"));
			assertEquals("tel", browser.evaluate("return getValue('leaveRequired')"));

			// dropping the phone field drops its required mark too
			browser.execute("setValue('leaveTitle','新公司');setValue('leaveField',['name','qq']);checkFieldView();");
			Widgets.press(phone, Messages.base_ok);
			TestEnv.until(phone::isDisposed, 5000);

			// Reads the saved config back through gc2_list: the bean is a map whose codes entry
			// lists the code configs, the first being the one opened.
			KsMessage reply = TestEnv.post("gc2_list", "userToken", LocalSourceCtrl.getInstance().getLocalMemoryService().getUserToken());
			@SuppressWarnings("unchecked")
			Gc2MobileCfgForm saved = ((List<Gc2BasicCfgForm>) ((Map<String, Object>) reply.getBean()).get("codes")).get(0).getMobileCfg();
			assertEquals("新公司", saved.getLeaveTitle());
			assertEquals("name,qq", saved.getLeaveField());
			assertNull(saved.getLeaveRequired());
			// The phone number and phone type were not touched on the page, so they must keep
			// their seeded values.
			assertEquals("400-800-1234", saved.getLeavePhone());
			assertEquals(Integer.valueOf(1), saved.getLeavePhoneType());
			// The code window's current composite must hold the updated form under the value key.
			Gc2BasicCfgForm shown = (Gc2BasicCfgForm) MainCtrl.getInstance().getSetupCtrl().getGenerateCodeCtrl().getCodeShell()
					.getCurCodeComposite().getData("value");
			assertEquals("新公司", shown.getMobileCfg().getLeaveTitle());
		} finally {
			closeAll();
		}
	}

	@Test
	public void detectionFindsTheCodeOnALoopbackPageAndReportsAPageWithoutIt() throws Exception {
		Shell code = openCodeShell();
		Gc2BasicCfgForm form = (Gc2BasicCfgForm) MainCtrl.getInstance().getSetupCtrl().getGenerateCodeCtrl().getCodeShell()
				.getCurCodeComposite().getData("value");
		// Port 0 lets the system pick a free port, which is read back to build the base URL.
		HttpServer site = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		site.createContext("/", ex -> {
			// Only /with.html contains the code text built from the opened form; every other path
			// gets an empty body.
			String body = "<html><body>" + (ex.getRequestURI().getPath().equals("/with.html") ? GenerateCodeShell.getCodeText(form) : "") + "</body></html>";
			byte[] b = body.getBytes(StandardCharsets.UTF_8);
			ex.sendResponseHeaders(200, b.length);
			ex.getResponseBody().write(b);
			ex.close();
		});
		site.start();
		String base = "http://127.0.0.1:" + site.getAddress().getPort();
		try {
			Widgets.press(code, Messages.code_detectionCode);
			Shell check = Widgets.shellOf(PhoneDetectionCode.class);
			// The result label is found while it shows the correct-code text and is then reused to
			// watch later results.
			Label result = Widgets.find(check, Label.class, l -> l.getText().equals(Messages.code_correct));

			Widgets.find(check, Text.class).setText(base + "/with.html");
			Widgets.press(check, Messages.code_atoncetest);
			TestEnv.until(() -> result.getText().equals(Messages.code_correct), 5000);

			// Presses the retest button before the second URL is entered.
			Widgets.press(check, Messages.code_anewtest);
			Widgets.find(check, Text.class).setText(base + "/without.html");
			Widgets.press(check, Messages.code_atoncetest);
			TestEnv.until(() -> result.getText().equals("代码安装错误"), 5000);
		} finally {
			site.stop(0);
			closeAll();
		}
	}

	@Test
	public void savingACodeWithoutMobileSettingsReportsThemMissing() throws Exception {
		Shell code = openCodeShell();
		((Gc2BasicCfgForm) MainCtrl.getInstance().getSetupCtrl().getGenerateCodeCtrl().getCodeShell()
				.getCurCodeComposite().getData("value")).setMobileCfg(null);
		try {
			Widgets.press(code, Messages.phone_message);
			Shell phone = Widgets.shellOf(PhoneMessage.class);
			Browser browser = Widgets.find(phone, Browser.class);
			TestEnv.until(() -> "0".equals(pageValue(browser, "leavePhoneType")), 15000);
			browser.execute("setValue('leaveTitle','新公司')");
			String[] shown = {null};
			// Runs once after 500 ms; it records the StyledText of the open KSPromptDialog, if
			// there is one, and closes it.
			Display.getDefault().timerExec(500, () -> {
				Shell error = Widgets.shellOf(KSPromptDialog.class);
				if (error == null) return;
				shown[0] = Widgets.find(error, StyledText.class).getText();
				error.close();
			});
			Widgets.press(phone, Messages.base_ok);
			TestEnv.until(() -> shown[0] != null, 5000);
			// The prompt must show the message for missing initial data.
			assertEquals(Messages.err_gc_noinitdata, shown[0]);
		} finally {
			closeAll();
		}
	}
}
