/*
 * A text tip built on SystemTip whose lifetime follows an owner control: a Dispose listener on the
 * owner disposes the tip, and open and close only toggle visibility, so one instance is reused.
 */
package org.eclipse.swt.widgets;

import org.eclipse.swt.SWT;

/**
 * 文本提示窗：SystemTip 的小窗口，显示一段文本。open() 只显示不激活，close() 只隐藏，
 * 可反复使用；所属控件销毁时一起销毁。
 */
public class SystemShellTip extends SystemTip {

	public SystemShellTip(Composite owner, Shell parent) {
		super(parent, SWT.NONE);
		owner.addListener(SWT.Dispose, new Listener() {
			@Override
			public void handleEvent(Event event) {
				if (!isDisposed()) dispose();
			}
		});
	}

	public void setTipText(String text) {
		label.setText(text);
		// Lays out again at the current size instead of packing, unlike SystemTip.setMessage.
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
