/*
 * Puts an SWT Combo inside a KSSkinPanel: the panel paints the skin and lays the Combo out within
 * the margins, and a click on the right outer margin opens the list. combo stays null until
 * initSkin runs, so setValue and getValue need initSkin to be called first. Values are matched
 * through data keys set per index, so code that fills the items must also store data under "0",
 * "1" and so on.
 */
package cn.jalsavel.frame.widgets;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;

/**
 * 带皮肤边框的下拉列表：外层面板画皮肤图片，里面放一个 Combo（由 initSkin 创建）。
 * 边距见 KSSkinPanel；外边距的右端是下拉箭头，点击打开列表。
 * 值的约定与 SystemFrame 相同：第 i 项的值存放在 Combo 的 data "i" 上。
 */
public class KSCombo extends KSSkinPanel {

	protected Combo combo;

	public KSCombo(Composite parent, int style) {
		// Only the BORDER bit of the caller's style reaches the panel; the Combo's own style is
		// supplied separately through initSkin.
		super(parent, (style & SWT.BORDER) | SWT.DOUBLE_BUFFERED);
		// 点击皮肤右端的箭头打开列表
		addListener(SWT.MouseDown, new Listener() {
			@Override
			public void handleEvent(Event event) {
				Rectangle area = getClientArea();
				// Example: with a client area 200 wide starting at x 0 and outerMargin.width 20, a
				// left press at x 180 or beyond opens the list.
				if (combo != null && event.button == 1 && event.x >= area.x + area.width - outerMargin.width) {
					combo.setFocus();
					combo.setListVisible(true);
				}
			}
		});
	}

	@Override
	protected Control getInner() {
		return combo;
	}

	/**
	 * 创建里面的下拉列表并设置皮肤，使用前调用一次。
	 * @param style 下拉列表的样式（如 SWT.READ_ONLY）
	 * @param skinKey 皮肤图片资源名
	 * @param listener 选中项改变时的监听器，可为 null
	 */
	public void initSkin(int style, String skinKey, Listener listener) {
		this.skinKey = skinKey;
		// BORDER is removed because the skin already paints the frame around the Combo.
		combo = new Combo(this, style & ~SWT.BORDER);
		combo.setFont(getFont());
		if (listener != null) {
			combo.addListener(SWT.Selection, listener);
		}
		// layout(true) places the newly created Combo inside the margins, because the panel's
		// layout skips placement while getInner returns null.
		layout(true);
		redraw();
	}

	@Override
	public void setFont(Font font) {
		super.setFont(font);
		// The combo is null before initSkin; the font set here is applied to it when initSkin
		// creates it.
		if (combo != null) combo.setFont(font);
	}

	/**
	 * 选中值为 value 的项；null 或 "" 选中值为空的项。可编辑的列表找不到时显示 value 的文本。
	 */
	public void setValue(Object value) {
		boolean empty = value == null || "".equals(value);
		// Items are scanned in order and the first match wins, so if two items share a value the
		// lower index is selected.
		for (int i = 0; i < combo.getItemCount(); i++) {
			Object dm = combo.getData(i + "");
			// For an empty value, an item whose data is null or "" matches. Otherwise equals is
			// called on value, so types must agree; for example, Integer 1 does not match "1".
			if (empty ? (dm == null || "".equals(dm)) : value.equals(dm)) {
				combo.select(i);
				return;
			}
		}
		// If no item matches, a read-only list shows no selection, while an editable one shows the
		// value's text instead.
		if ((combo.getStyle() & SWT.READ_ONLY) != 0) {
			combo.deselectAll();
		} else {
			combo.setText(empty ? "" : value.toString());
		}
	}

	/**
	 * 只读时取选中项的值，可编辑时取输入的文本。
	 */
	public Object getValue() {
		if ((combo.getStyle() & SWT.READ_ONLY) != 0) {
			// With no selection the index is -1, so the key looked up is "-1".
			return combo.getData(combo.getSelectionIndex() + "");
		}
		// An editable combo returns its trimmed text, not item data, even when the text equals an
		// item label.
		return combo.getText().trim();
	}
}
