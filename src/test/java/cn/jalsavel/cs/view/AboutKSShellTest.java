/*
 * Opens the about dialog without blocking under a throwaway parent shell, checks that it is
 * visible with the expected title, presses OK and confirms its shell is gone; the parent is
 * disposed in finally.
 */
package cn.jalsavel.cs.view;

import static org.junit.Assert.*;

import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.junit.Test;

import cn.jalsavel.cs.setup.Widgets;
import cn.jalsavel.resource.Messages;

public class AboutKSShellTest {

	@Test
	public void opensTheAboutBoxAndClosesWithOk() {
		Display display = Display.getDefault();
		Shell parent = new Shell(display);
		try {
			AboutKSShell about = new AboutKSShell(parent);
			// Without this, open() would run its own event loop and the test would never reach its
			// assertions.
			about.setBlockOnOpen(false);
			about.open();
			Shell shell = about.getShell();
			assertTrue(shell.isVisible());
			assertEquals(Messages.about_kst, shell.getText());
			Widgets.press(shell, Messages.base_ok);
			// Drains pending events so the close triggered by OK is processed before the check.
			while (display.readAndDispatch()) { }
			assertTrue(about.getShell() == null || about.getShell().isDisposed());
		} finally {
			parent.dispose();
		}
	}
}
