/*
 * Wraps a bordered, multi-line, wrapping StyledText that fills this composite through FillLayout.
 * getContent returns the text as typed. setContent passes its argument through KSUtil.getString
 * before storing it. The constructor sets the composite's own GridData, so callers do not need to.
 */
package cn.jalsavel.main.history;

import cn.jalsavel.cs.util.KSUtil;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;

/**
 * 答案编辑框（机器人知识的答案）：多行可换行的文本框，内容原样存取，
 * 与聊天输入框一样是文字（双击智能输入的知识时原样放进聊天输入框）。
 * 放在 GridLayout 的面板里时占满剩余的空间。
 */
public class HtmlEditor extends Composite {

	private StyledText text;

	public HtmlEditor(Composite parent) {
		super(parent, SWT.NONE);
		setLayout(new FillLayout());
		setLayoutData(new GridData(GridData.FILL_BOTH));
		text = new StyledText(this, SWT.BORDER | SWT.MULTI | SWT.WRAP | SWT.V_SCROLL);
	}

	public String getContent() {
		return text.getText();
	}

	public void setContent(String content) {
		// StyledText.setText rejects null, so the value goes through KSUtil.getString first.
		text.setText(KSUtil.getString(content));
	}
}
