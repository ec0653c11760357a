/*
 * Plain holder for one list-row icon: the image name and tip set by the list, plus the rectangle
 * it was last drawn in, which stays null until setBounds is called.
 */
package cn.jalsavel.main.dialoglist;

import org.eclipse.swt.graphics.Rectangle;

/**
 * 访客列表项上的一个图标：图片名、提示文本和最近一次绘制的区域（用于鼠标悬浮提示）。
 */
public class KSIconsFrom {

	/** 图片资源名, 交给 swtResources.drawImage */
	private String icon;

	/** 悬浮提示文本 */
	private String tip;

	/** 最近一次绘制的区域, 未绘制时为 null */
	private Rectangle bounds;

	public void setIcon(String icon) {
		this.icon = icon;
	}

	public String getImageUrl() {
		return icon;
	}

	public void setTip(String tip) {
		this.tip = tip;
	}

	public String getTipText() {
		return tip;
	}

	public void setBounds(Rectangle bounds) {
		this.bounds = bounds;
	}

	public Rectangle getBounds() {
		return bounds;
	}
}
