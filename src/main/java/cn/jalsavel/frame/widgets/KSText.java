/*
 * The inner Text is created in the constructor, so getInner returns it from the start, and setSkin
 * adds the skin image later. The panel itself gets only DOUBLE_BUFFERED, while the caller's style
 * goes to the Text with BORDER removed, because the skin draws the border.
 */
package cn.jalsavel.frame.widgets;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Text;

/**
 * 带皮肤边框的文本框：外层面板画皮肤图片，里面放一个无边框的 Text（边距见 KSSkinPanel）。
 */
public class KSText extends KSSkinPanel {

	private Text text;

	public KSText(Composite parent, int style) {
		super(parent, SWT.DOUBLE_BUFFERED);
		text = new Text(this, style & ~SWT.BORDER);
	}

	@Override
	protected Control getInner() {
		return text;
	}

	/**
	 * 设置皮肤图片。
	 * @param skinKey 图片资源名
	 * @param backgroundMode 面板的背景继承方式（SWT.NONE 时文本保留自己的背景）
	 */
	public void setSkin(String skinKey, int backgroundMode) {
		this.skinKey = skinKey;
		setBackgroundMode(backgroundMode);
		// This relayouts and repaints so the newly set skin shows at once.
		layout(true);
		redraw();
	}

	public Text getTextControl() {
		return text;
	}
}
