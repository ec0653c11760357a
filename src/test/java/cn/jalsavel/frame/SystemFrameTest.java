/*
 * Covers form filling and validation in SystemFrame, its image-to-region conversion, and KSIconBtn
 * click handling. fillControlValues and collectFormValues match each control to a map entry
 * through the control's KS.NAME data. validateControls must stop on an empty required field. The
 * icon-button tests share the clicks counter; JUnit 4 creates a new instance for each test method,
 * so it starts at 0 in each. Each test builds its own Shell or image and disposes it in finally.
 */
package cn.jalsavel.frame;

import static org.junit.Assert.*;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.PaletteData;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.graphics.Region;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.junit.Test;

import cn.jalsavel.TestEnv;
import cn.jalsavel.cs.util.KS;
import cn.jalsavel.cs.util.SWTUtil;
import cn.jalsavel.frame.exception.KsValidateException;
import cn.jalsavel.frame.validate.KSValidateText;
import cn.jalsavel.frame.widgets.KSIconBtn;

public class SystemFrameTest {

	@Test
	public void fillsAFormFromAMapThenCollectsAndValidatesItBack() {
		final Display display = Display.getDefault();
		Shell shell = new Shell(display);
		try {
			SystemFrame frame = SystemFrame.getInstance();
			Text name = SWTUtil.getInstance().createText(shell, SWT.BORDER, 10, new KSValidateText("名称", true, 10));
			// The KS.NAME data is the map key for this control: "patient" here and "ifSee" for the
			// check box.
			name.setData(KS.NAME, "patient");
			Button seen = new Button(shell, SWT.CHECK);
			seen.setData(KS.NAME, "ifSee");

			Map<String, Object> dto = new HashMap<String, Object>();
			dto.put("patient", "张三");
			dto.put("ifSee", Boolean.TRUE);
			frame.fillControlValues(shell, dto);
			assertEquals("张三", name.getText());
			assertTrue(seen.getSelection());

			Map<String, Object> back = frame.collectFormValues(shell, null);
			assertEquals("张三", back.get("patient"));
			assertEquals(Boolean.TRUE, back.get("ifSee"));

			// an empty required field stops the collection with the validation dialog
			name.setText("");
			// validateControls shows a modal validation dialog; this timer closes any visible
			// child shell after 500 ms so the call returns with the exception instead of waiting
			// for a user.
			display.timerExec(500, new Runnable() {
				public void run() {
					for (Shell s : display.getShells()) {
						if (s.getParent() != null && s.isVisible()) s.close();
					}
				}
			});
			try {
				frame.validateControls(shell, new HashMap<String, Object>());
				fail("an empty required field must not validate");
			} catch (KsValidateException expected) {
			}
			// errorMessages is static, so any message left over after the failed validation would
			// carry into later validations.
			assertTrue(KSValidateText.errorMessages.isEmpty());
		} finally {
			shell.dispose();
		}
	}

	@Test
	public void anOpaqueCornerImageCutsNothingFromTheShell() {
		// without an alpha channel the image's transparency mask decides, and it marks every pixel opaque
		ImageData data = new ImageData(2, 1, 8, new PaletteData(new RGB[] {new RGB(0, 0, 0), new RGB(255, 255, 255)}));
		Image img = new Image(Display.getDefault(), data);
		Region region = SystemFrame.getInstance().imageToRegion(img, new Point(10, 10));
		try {
			assertNull(img.getImageData().alphaData);
			assertTrue(region.isEmpty());
		} finally {
			region.dispose();
			img.dispose();
		}
	}

	private int clicks;

	private KSIconBtn iconButton(Shell shell) {
		shell.setLayout(new GridLayout());
		KSIconBtn btn = new KSIconBtn(shell, SWT.NONE);
		// The handler adds one to clicks each time it fires, so the count shows how many handlers
		// a single click reached.
		btn.setImages("shImg_wordQuery", "blank", e -> clicks++);
		shell.open();
		// Pumps events for 300 ms so the shell is open and the button laid out before events are
		// sent to it.
		TestEnv.pump(300);
		return btn;
	}

	private void click(KSIconBtn btn) {
		Event e = new Event();
		// (2, 2) lies inside the button and button 1 is the left button; the MouseDown and MouseUp
		// pair is what the button treats as a click.
		e.x = 2;
		e.y = 2;
		e.button = 1;
		btn.notifyListeners(SWT.MouseDown, e);
		btn.notifyListeners(SWT.MouseUp, e);
	}

	@Test
	public void anIconButtonGivenNewImagesStillClicksOnce() {
		Shell shell = new Shell(Display.getDefault());
		try {
			KSIconBtn btn = iconButton(shell);
			// Setting images a second time must not leave the first handler attached as well; if
			// it did, one click would bring clicks to 2.
			btn.setImages("shImg_wordRefresh", "blank", e -> clicks++);
			click(btn);
			assertEquals(1, clicks);
		} finally {
			shell.dispose();
		}
	}

	@Test
	public void aDisabledIconButtonTakingFocusStaysDisabled() {
		Shell shell = new Shell(Display.getDefault());
		try {
			KSIconBtn btn = iconButton(shell);
			btn.setState(3);
			// A focus event must not undo the state set just before, so the click after it must
			// leave clicks at 0.
			btn.notifyListeners(SWT.FocusIn, new Event());
			click(btn);
			assertEquals(0, clicks);
		} finally {
			shell.dispose();
		}
	}
}
