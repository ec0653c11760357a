package cn.jalsavel.frame;

import static org.junit.Assert.*;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.junit.Test;

import cn.jalsavel.cs.util.KS;
import cn.jalsavel.cs.util.SWTUtil;
import cn.jalsavel.frame.exception.KsValidateException;
import cn.jalsavel.frame.validate.KSValidateText;

public class SystemFrameTest {

	@Test
	public void fillsAFormFromAMapThenCollectsAndValidatesItBack() {
		final Display display = Display.getDefault();
		Shell shell = new Shell(display);
		try {
			SystemFrame frame = SystemFrame.getInstance();
			Text name = SWTUtil.getInstance().createText(shell, SWT.BORDER, 10, new KSValidateText("名称", true, 10));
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
			assertTrue(KSValidateText.errorMessages.isEmpty());
		} finally {
			shell.dispose();
		}
	}
}
