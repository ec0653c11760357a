/*
 * Holds a control's region and size hints for BorderLayout; the no-argument form places the
 * control in the centre with SWT.DEFAULT hints, so its own preferred size is used.
 */
package cn.jalsavel.frame.layout;

import org.eclipse.swt.SWT;

/**
 * BorderLayout 的布局数据。region 取 SWT.TOP(北)、SWT.BOTTOM(南)、SWT.LEFT(西)、SWT.RIGHT(东)
 * 或 SWT.CENTER(中)；宽高提示为 -1 时取控件自身的首选大小。
 */
public class BorderData {

	public int region = SWT.CENTER;

	public int widthHint = SWT.DEFAULT;

	public int heightHint = SWT.DEFAULT;

	/** 中间区域 */
	public BorderData() {
	}

	public BorderData(int region, int widthHint, int heightHint) {
		this.region = region;
		this.widthHint = widthHint;
		this.heightHint = heightHint;
	}
}
