package org.eclipse.swt.widgets;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;

/**
 * 文本提示窗：置顶、不取焦点的小窗口，显示一段文本。open() 只显示不激活，close() 只隐藏，
 * 可反复使用；所属控件销毁时一起销毁。
 * 放在 SWT 的包里，才能直接继承 Shell（Widget.checkSubclass 只接受 org.eclipse.swt 包中的子类）。
 */
public class SystemShellTip extends Shell {

	private Label label;

	public SystemShellTip(Composite owner, Shell parent) {
		super(parent, SWT.ON_TOP | SWT.TOOL | SWT.NO_FOCUS | SWT.NO_TRIM);
		FillLayout layout = new FillLayout();
		layout.marginWidth = 4;
		layout.marginHeight = 2;
		setLayout(layout);
		setBackground(getDisplay().getSystemColor(SWT.COLOR_INFO_BACKGROUND));
		label = new Label(this, SWT.NONE);
		label.setBackground(getDisplay().getSystemColor(SWT.COLOR_INFO_BACKGROUND));
		label.setForeground(getDisplay().getSystemColor(SWT.COLOR_INFO_FOREGROUND));
		owner.addListener(SWT.Dispose, new Listener() {
			@Override
			public void handleEvent(Event event) {
				if (!isDisposed()) dispose();
			}
		});
	}

	public void setTipText(String text) {
		label.setText(text);
		layout(true);
	}

	/** 显示而不激活 */
	@Override
	public void open() {
		setVisible(true);
	}

	/** 隐藏，留待下次使用 */
	@Override
	public void close() {
		setVisible(false);
	}
}
