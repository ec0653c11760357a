/*
 * Abstract base for the app's borderless dialogs, built on KSDialog. setConfigureShell runs the
 * subclass's setSize and records whether it resized the shell. createContents uses that record: if
 * setSize gave no size, it sizes the shell from its content and re-centers it. createContent lays
 * out the subclass body, adds the OK bar when showButtons is set, then calls addListener. When
 * resizable stays true, mouse handlers on the shell let the user drag its right edge, bottom edge
 * or corner.
 */
package cn.jalsavel.cs.ui;

import cn.jalsavel.frame.widgets.KSDialog;
import cn.jalsavel.resource.Messages;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;

/**
 * 公共对话框。模板顺序：
 * configureShell 时 setSize(Shell)；建内容前 setShow()；然后 createCenter(Composite)；
 * showButtons 时 addButtons(Composite)；最后 addListener()。
 * 数据由子类自己调用 initData() 加载。
 */
public abstract class KSPublicDialog extends KSDialog {

	/** 是否显示进度条（由子类在 setSize/setShow 中设置） */
	protected boolean showProgress = true;
	/** 是否由基类添加底部按钮栏 */
	protected boolean showButtons = true;
	/** 提示框：确定后是否同时关闭所属窗口 */
	protected boolean close = false;
	/** 确定按钮 */
	protected Button ok;

	/** 标题栏显示标志，见 NorthPanel */
	private final boolean[] titleFlags = new boolean[]{false, true, true, false};
	/** 可否拖动右边/下边框改变大小 */
	private boolean resizable = true;
	/** setSize 中是否设置了窗口大小 */
	private boolean sizeSet;

	public KSPublicDialog(Shell parentShell) {
		super(parentShell);
		// The same titleFlags array is passed here and again by setShowMaxButton and
		// setShowMinButton after they change index 2 or 1. The defaults therefore show the
		// minimize and maximize buttons.
		setIsShow(titleFlags);
	}

	@Override
	public void setConfigureShell(Shell shell) {
		// The listener is removed right after setSize, so only a resize made by setSize sets
		// sizeSet. Later resizes from dragging or from the fallback sizing in createContents never
		// do.
		Listener sized = new Listener() {
			public void handleEvent(Event event) {
				sizeSet = true;
			}
		};
		shell.addListener(SWT.Resize, sized);
		setSize(shell);
		shell.removeListener(SWT.Resize, sized);
	}

	/** 设置窗口大小和标题（configureShell 时调用） */
	public abstract void setSize(Shell shell);

	/**
	 * 设置显示标志，在创建内容之前调用。默认不改任何标志，因而 setSize 中设置的标志保留。
	 */
	public void setShow() {
	}

	@Override
	protected Control createContents(Composite parent) {
		// setShow runs before any content is built, so a showButtons value it sets is already in
		// force when createContent reads it.
		setShow();
		Control control = super.createContents(parent);
		// Example: a subclass whose setSize only sets a title leaves sizeSet false, so the shell
		// gets getInitialSize() and is re-centered. One whose setSize resizes the shell keeps that
		// size.
		if (!sizeSet) {
			// KSDialog 设置圆角区域时会改变窗口大小，JFace 因而不再按内容计算初始大小，
			// 所以 setSize 没有给出大小的窗口在这里按内容设置大小并重新居中。
			Shell shell = getShell();
			shell.setSize(getInitialSize());
			frameUtil.centerShell(shell);
		}
		// This only adds mouse handlers, so setResizable(false) takes effect only if called before
		// createContents.
		if (resizable) {
			installResize(getShell());
		}
		return control;
	}

	@Override
	public void createContent(Composite parent) {
		// Zero margins and spacing let the body and the button bar span the full width with no gap
		// between them.
		GridLayout layout = new GridLayout();
		layout.marginHeight = 0;
		layout.marginWidth = 0;
		layout.horizontalSpacing = 0;
		layout.verticalSpacing = 0;
		parent.setLayout(layout);
		createCenter(parent);
		if (showButtons) {
			addButtons(parent);
		}
		addListener();
	}

	/** 创建对话框主体 */
	public abstract void createCenter(Composite parent);

	/** 添加控件监听 */
	public abstract void addListener();

	/** 默认按钮栏：一个确定按钮，关闭对话框 */
	public void addButtons(Composite parent) {
		// Two columns: an empty label that grabs the spare width pushes the OK button to the right
		// edge. createFocusButton also makes it the shell's default button, so Enter closes the
		// dialog.
		Composite bar = createButtonBar(parent, 2);
		projectGuiUtil.createLabel(bar).setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		ok = projectGuiUtil.createFocusButton(bar, Messages.base_ok, new Listener() {
			public void handleEvent(Event event) {
				close();
			}
		});
	}

	/** 底部按钮栏（背景图，按钮靠右） */
	protected Composite createButtonBar(Composite parent, int columns) {
		Composite bar = new Composite(parent, SWT.NONE);
		GridData data = new GridData(GridData.FILL_HORIZONTAL);
		Image bgImage = swtResources.getImage(R.insideBar_bottomback);
		// A missing image leaves the bar's normal background.
		if (bgImage != null) {
			bar.setBackgroundImage(bgImage);
		}
		bar.setLayoutData(data);
		// INHERIT_FORCE makes the labels and buttons in the bar draw over the bar's background
		// image.
		bar.setBackgroundMode(SWT.INHERIT_FORCE);
		GridLayout layout = new GridLayout(columns, false);
		layout.marginLeft = 10;
		layout.marginRight = 10;
		bar.setLayout(layout);
		return bar;
	}

	public void setResizable(boolean resizable) {
		this.resizable = resizable;
	}

	public void setShowMaxButton(boolean show) {
		titleFlags[2] = show;
		setIsShow(titleFlags);
	}

	public void setShowMinButton(boolean show) {
		titleFlags[1] = show;
		setIsShow(titleFlags);
	}

	/** 重新应用窗口背景图 */
	public void refreshSkin() {
		Shell shell = getShell();
		// getShell() is null before the dialog is created, and the shell is disposed after
		// closing; in both cases nothing happens.
		if (shell != null && !shell.isDisposed()) {
			shell.setBackgroundImage(swtResources.getImage(SKINR.mainImg_mainbg));
			shell.redraw();
		}
	}

	/**
	 * 无边框窗口没有系统边框，这里在窗口自身的右边、下边和右下角（KSDialog 留出的边距）
	 * 用鼠标拖动改变大小。
	 */
	private void installResize(final Shell shell) {
		// Width in pixels of the grab strip inside the client area's right and bottom edges.
		final int edge = 6;
		Listener listener = new Listener() {
			private Point start;
			private Point startSize;
			private int mode; // 1 右边，2 下边，3 右下角

			// Returns a bit mask: 1 when x is in the right strip, 2 when y is in the bottom strip,
			// 3 for both. Example: client area 400x300, point (397,150) gives 1 since 397 >= 394,
			// and (397,298) gives 3.
			private int hit(int x, int y) {
				Rectangle area = shell.getClientArea();
				int m = 0;
				if (x >= area.width - edge) m |= 1;
				if (y >= area.height - edge) m |= 2;
				return m;
			}

			public void handleEvent(Event e) {
				switch (e.type) {
				case SWT.MouseDown:
					// A maximized shell gets mode 0, so neither dragging nor the resize cursors
					// apply. A drag starts only on the left button inside a strip. start is kept
					// in display coordinates so the offset stays correct while the shell grows
					// under the pointer.
					mode = shell.getMaximized() ? 0 : hit(e.x, e.y);
					if (e.button == 1 && mode != 0) {
						start = shell.toDisplay(e.x, e.y);
						startSize = shell.getSize();
					}
					break;
				case SWT.MouseMove:
					if (start != null) {
						Point p = shell.toDisplay(e.x, e.y);
						Point min = shell.getMinimumSize();
						// The new size is the start size plus the pointer's movement on the
						// resized axes, never below the shell minimum or 100x60. Example: start
						// 400x300, mode 1, pointer moved 50 right gives 450x300. Moved 350 left,
						// it gives max(50, max(min.x,100)), which is 100 when min.x <= 100.
						int w = (mode & 1) != 0 ? Math.max(startSize.x + p.x - start.x, Math.max(min.x, 100)) : startSize.x;
						int h = (mode & 2) != 0 ? Math.max(startSize.y + p.y - start.y, Math.max(min.y, 60)) : startSize.y;
						shell.setSize(w, h);
						// Lays out all descendants so the content follows the new size during the
						// drag.
						shell.layout(true, true);
					} else {
						int m = shell.getMaximized() ? 0 : hit(e.x, e.y);
						// When not dragging, the cursor shows which edge would be resized under
						// the pointer, and is an arrow elsewhere.
						int cursor = m == 3 ? SWT.CURSOR_SIZESE : m == 1 ? SWT.CURSOR_SIZEE : m == 2 ? SWT.CURSOR_SIZES : SWT.CURSOR_ARROW;
						shell.setCursor(shell.getDisplay().getSystemCursor(cursor));
					}
					break;
				case SWT.MouseUp:
					// Ends the drag; a null start also sends MouseMove back to cursor tracking.
					start = null;
					break;
				case SWT.MouseExit:
					// The cursor is reset on leaving only when no drag is active.
					if (start == null) {
						shell.setCursor(null);
					}
					break;
				}
			}
		};
		shell.addListener(SWT.MouseDown, listener);
		shell.addListener(SWT.MouseMove, listener);
		shell.addListener(SWT.MouseUp, listener);
		shell.addListener(SWT.MouseExit, listener);
	}
}
