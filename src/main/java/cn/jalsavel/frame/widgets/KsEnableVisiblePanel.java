/*
 * A Composite whose getChildControls filters getChildren down to direct children that have their
 * own visible and enabled flags set; createControls is an empty hook for subclasses.
 */
package cn.jalsavel.frame.widgets;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

/**
 * 只把可见且可用的子控件当作表单控件的面板：SystemFrame 填充、收集和验证表单时读取
 * getChildControls()，所以被隐藏或禁用的输入项不参与。
 */
public class KsEnableVisiblePanel extends Composite {

	public KsEnableVisiblePanel(Composite parent, int style) {
		super(parent, style);
	}

	/**
	 * 创建面板内容，由子类实现，创建者在构造之后调用。
	 */
	public void createControls() {
	}

	/**
	 * 可见（自身的可见标志）且可用的直接子控件，按子控件顺序。
	 */
	public Control[] getChildControls() {
		List<Control> list = new ArrayList<Control>();
		for (Control control : getChildren()) {
			// Only direct children are examined, so controls nested inside a child Composite come
			// back as that Composite, or not at all if it is hidden or disabled.
			if (control.getVisible() && control.getEnabled()) {
				list.add(control);
			}
		}
		return list.toArray(new Control[list.size()]);
	}
}
