/*
 * A ScrolledComposite with both scroll bars that creates its own content Composite and stretches
 * it to fill the viewport. Scroll bars appear only once refreshSize has set a minimum size larger
 * than the viewport, taken from the content's preferred size.
 */
package cn.jalsavel.frame.widgets;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;

/**
 * 带滚动条的面板：控件放在 getContent() 里，内容大小变化后调用 refreshSize()。
 */
public class KSScrollComposite extends ScrolledComposite {

	public KSScrollComposite(Composite parent) {
		super(parent, SWT.V_SCROLL | SWT.H_SCROLL);
		// 父控件是网格布局时填满它
		if (parent.getLayout() instanceof GridLayout) {
			// GridData is set only under a GridLayout parent, because other layouts expect other
			// layout data types.
			setLayoutData(new GridData(GridData.FILL_BOTH));
		}
		setContent(new Composite(this, SWT.NONE));
		setExpandHorizontal(true);
		setExpandVertical(true);
	}

	@Override
	public Composite getContent() {
		// The cast holds as long as the content is only the Composite created in the constructor.
		return (Composite) super.getContent();
	}

	/**
	 * 按内容的首选大小重设滚动范围。
	 */
	public void refreshSize() {
		// The minimum size has to be reset after children change; until then the scroll range
		// reflects the previous content size.
		setMinSize(getContent().computeSize(SWT.DEFAULT, SWT.DEFAULT));
	}
}
