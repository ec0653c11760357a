package cn.jalsavel.cs.view;

import static org.junit.Assert.*;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.junit.Test;

import cn.jalsavel.resource.Messages;

public class AboutKSShellTest {

	private static Button findButton(Composite parent, String text) {
		for (Control c : parent.getChildren()) {
			if (c instanceof Button && text.equals(((Button) c).getText())) return (Button) c;
			if (c instanceof Composite) {
				Button b = findButton((Composite) c, text);
				if (b != null) return b;
			}
		}
		return null;
	}

	@Test
	public void opensTheAboutBoxAndClosesWithOk() {
		Display display = Display.getDefault();
		Shell parent = new Shell(display);
		try {
			AboutKSShell about = new AboutKSShell(parent);
			about.setBlockOnOpen(false);
			about.open();
			Shell shell = about.getShell();
			assertTrue(shell.isVisible());
			assertEquals(Messages.about_kst, shell.getText());
			Button ok = findButton(shell, Messages.base_ok);
			assertNotNull(ok);
			ok.notifyListeners(SWT.Selection, new Event());
			while (display.readAndDispatch()) { }
			assertTrue(about.getShell() == null || about.getShell().isDisposed());
		} finally {
			parent.dispose();
		}
	}
}
