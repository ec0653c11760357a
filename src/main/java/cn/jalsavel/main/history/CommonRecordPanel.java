/*
 * Composite whose only child, created here, is a browser stretched over it by FillLayout.
 * Subclasses reuse it, and callers load pages through getBrowser.
 */
package cn.jalsavel.main.history;

import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;

/**
 * 记录面板：用浏览器显示 HtmlUtil 生成的记录页面。
 */
public class CommonRecordPanel extends Composite {

	/**
	 * Protected so subclasses can use the browser directly.
	 */
	protected Browser browser;

	public CommonRecordPanel(Composite parent) {
		super(parent, SWT.NONE);
		setLayout(new FillLayout());
		browser = new Browser(this, SWT.NONE);
	}

	public Browser getBrowser() {
		return browser;
	}
}
