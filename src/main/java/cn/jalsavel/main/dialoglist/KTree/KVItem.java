/*
 * Visitor-style row that adds three things to KItem: a corner mark, a second-line tip with its own
 * color, and the image rectangle. KSMTree.paintItem reads these to draw the row.
 */
package cn.jalsavel.main.dialoglist.KTree;

import cn.jalsavel.main.dialoglist.tree.KSTree;

import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Rectangle;

/**
 * 访客行：在 KItem 之上有头像的位置、右上角的标记（如“已分配给我”）和第二行的状态提示。
 */
public class KVItem extends KItem {

	private String mark = "";
	private String tip = "";
	/**
	 * Color of the tip text; when it is null, KSMTree paints the tip in its gray default.
	 */
	private Color tipColor;
	/** 头像在行内的位置（相对行的左上角） */
	private Rectangle imageBounds;

	public KVItem(KSTree tree, Object userObject) {
		super(tree, userObject);
	}

	public String getMark() {
		return mark;
	}

	public void setMark(String mark) {
		// Null is stored as the empty string, so painters can test length() > 0 to decide whether
		// to draw the mark. setTip follows the same rule.
		this.mark = mark == null ? "" : mark;
	}

	public String getTip() {
		return tip;
	}

	public void setTip(String tip) {
		this.tip = tip == null ? "" : tip;
	}

	public Color getTipColor() {
		return tipColor;
	}

	public void setTipColor(Color tipColor) {
		this.tipColor = tipColor;
	}

	public Rectangle getImageBounds() {
		return imageBounds;
	}

	public void setImageBounds(Rectangle imageBounds) {
		this.imageBounds = imageBounds;
	}
}
