/*
 * Builds a title bar as a single GridLayout row with one column for each widget: the title label,
 * an optional minimize button, an optional maximize button and the close button. One listener on
 * both the panel and the label drags the shell by storing the pointer's offset on press and moving
 * the shell on each mouse move until release. A double click toggles maximize when the maximize
 * button is shown. The buttons are Labels that act on a left release inside their own bounds.
 */
package cn.jalsavel.frame.widgets;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;

/**
 * 无边框窗口（NO_TRIM）的标题栏：标题文字、拖动移动窗口、最小化/最大化/关闭按钮。
 * showFlags 与 KSDialog 的约定相同：[1] 显示最小化按钮，[2] 显示最大化按钮；[0]、[3] 此处不用。
 * 关闭按钮总是显示。标题取创建时 Shell 的文字，之后用 setTitle 修改。
 */
public class NorthPanel extends Composite {

	private final Label titleLabel;

	/** 拖动时鼠标相对窗口左上角的位置，null 表示未在拖动 */
	private Point dragOffset;

	public NorthPanel(Composite parent, int style, boolean[] showFlags) {
		super(parent, style);
		final Shell shell = getShell();
		// A null or short flags array simply hides the optional buttons rather than failing.
		boolean showMin = showFlags != null && showFlags.length > 1 && showFlags[1];
		final boolean showMax = showFlags != null && showFlags.length > 2 && showFlags[2];

		// The column count matches the widgets created below. Example: with both optional buttons
		// there are 4 columns (title, minimize, maximize, close).
		GridLayout layout = new GridLayout(2 + (showMin ? 1 : 0) + (showMax ? 1 : 0), false);
		layout.marginHeight = 0;
		layout.marginLeft = 8;
		layout.marginRight = 4;
		layout.horizontalSpacing = 2;
		setLayout(layout);

		titleLabel = new Label(this, SWT.NONE);
		// The title is copied once here; later changes to the shell text do not reach it, but
		// setTitle does.
		titleLabel.setText(shell.getText());
		titleLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, true));

		// 在标题栏上按住左键拖动窗口，双击切换最大化
		Listener dragListener = new Listener() {
			public void handleEvent(Event e) {
				switch (e.type) {
				case SWT.MouseDown:
					// No drag starts while the shell is maximized, so dragging cannot move a
					// maximized window.
					if (e.button == 1 && !shell.getMaximized()) {
						// The panel and the label report positions relative to their own origins,
						// so the point is converted to display coordinates. Example: pointer at
						// (500, 300) with the shell at (400, 280) gives an offset of (100, 20).
						Point p = ((Control) e.widget).toDisplay(e.x, e.y);
						Point loc = shell.getLocation();
						dragOffset = new Point(p.x - loc.x, p.y - loc.y);
					}
					break;
				case SWT.MouseMove:
					if (dragOffset != null) {
						Point p = ((Control) e.widget).toDisplay(e.x, e.y);
						shell.setLocation(p.x - dragOffset.x, p.y - dragOffset.y);
					}
					break;
				case SWT.MouseUp:
					dragOffset = null;
					break;
				case SWT.MouseDoubleClick:
					// Clearing the offset stops a later mouse move from dragging after a double
					// click.
					dragOffset = null;
					if (showMax) {
						shell.setMaximized(!shell.getMaximized());
					}
					break;
				}
			}
		};
		int[] types = {SWT.MouseDown, SWT.MouseMove, SWT.MouseUp, SWT.MouseDoubleClick};
		for (int type : types) {
			addListener(type, dragListener);
			// The label fills most of the bar, so without its own listeners a drag would only
			// start in the margins.
			titleLabel.addListener(type, dragListener);
		}

		if (showMin) {
			createButton("\uFF0D", new Runnable() {
				public void run() {
					shell.setMinimized(true);
				}
			});
		}
		if (showMax) {
			createButton("\u25A1", new Runnable() {
				public void run() {
					shell.setMaximized(!shell.getMaximized());
				}
			});
		}
		// Shell.close() 触发 JFace 的关闭处理，最终调用对话框的 close()
		createButton("\u00D7", new Runnable() {
			public void run() {
				shell.close();
			}
		});
	}

	private void createButton(String text, final Runnable action) {
		final Label button = new Label(this, SWT.CENTER);
		button.setText(text);
		GridData data = new GridData(SWT.CENTER, SWT.CENTER, false, true);
		// A fixed width of 22 pixels keeps each button the same size whatever its glyph.
		data.widthHint = 22;
		button.setLayoutData(data);
		button.setCursor(getDisplay().getSystemCursor(SWT.CURSOR_HAND));
		button.addListener(SWT.MouseUp, new Listener() {
			public void handleEvent(Event e) {
				// 只在按钮范围内松开才算点击
				Point size = button.getSize();
				// Pressing on a button and then releasing outside it does nothing.
				if (e.button == 1 && e.x >= 0 && e.y >= 0 && e.x < size.x && e.y < size.y) {
					action.run();
				}
			}
		});
	}

	/** 字体用于标题文字 */
	@Override
	public void setFont(Font font) {
		super.setFont(font);
		titleLabel.setFont(font);
	}

	/** 修改标题文字 */
	public void setTitle(String title) {
		titleLabel.setText(title == null ? "" : title);
		// layout lets the label resize to fit the new text.
		layout();
	}
}
