package cn.jalsavel.cs.setup;

import java.util.function.Predicate;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;

/** Test support for the settings windows: find windows and widgets, press buttons. */
public class Widgets {

	/** The open shell of a JFace window of this class, or null. */
	public static Shell shellOf(Class<?> windowClass) {
		for (Shell s : Display.getDefault().getShells()) {
			if (!s.isDisposed() && windowClass.isInstance(s.getData())) return s;
		}
		return null;
	}

	@SuppressWarnings("unchecked")
	public static <T extends Control> T find(Composite parent, Class<T> type, Predicate<T> match) {
		for (Control c : parent.getChildren()) {
			if (type.isInstance(c) && match.test((T) c)) return (T) c;
			if (c instanceof Composite) {
				T t = find((Composite) c, type, match);
				if (t != null) return t;
			}
		}
		return null;
	}

	public static <T extends Control> T find(Composite parent, Class<T> type) {
		return find(parent, type, c -> true);
	}

	/** Presses the button with this text. */
	public static void press(Composite parent, String text) {
		Button b = find(parent, Button.class, c -> text.equals(c.getText()));
		if (b == null) throw new AssertionError("no button " + text);
		b.notifyListeners(SWT.Selection, new Event());
	}
}
