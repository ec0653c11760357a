/*
 * Node of the self-drawn list. It is built on Swing's DefaultMutableTreeNode, which provides the
 * parent and child links, and adds SWT display data: height, image, text, expansion, bounds,
 * colors, counts and indent. The type is set in the constructor and never changes; the list's user
 * decides what it means. Group rows use this class directly with the count subtitle, while visitor
 * and colleague rows extend it.
 */
package cn.jalsavel.main.dialoglist.VTree;

import javax.swing.tree.TreeNode;
import javax.swing.tree.DefaultMutableTreeNode;

import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Rectangle;

/**
 * 自绘列表（KSTree）的一项：分组行；访客行（KSVItem）和同事行（KSCItem）由它派生。
 * 子项用 DefaultMutableTreeNode 的 add/insert 挂上，新项是收起的。
 */
public class KSItem extends DefaultMutableTreeNode {

	private static final long serialVersionUID = 1L;

	/**
	 * The tree and the SWT objects are transient, so they are not serialized and come back null
	 * after deserialization.
	 */
	private final transient KSTree tree;
	private final Integer type;
	/**
	 * Default row height in pixels.
	 */
	private int itemHeight = 25;
	private transient Image image;
	private String text;
	private boolean expanded;
	private transient Rectangle bounds;
	private transient Color backgroundColor;
	private transient Color textColor;
	private String messageCount;
	private String subTitle;
	private int indent;

	/**
	 * @param tree 所在的列表
	 * @param type 项的类别，由使用列表的一方定义
	 */
	public KSItem(KSTree tree, Integer type) {
		this.tree = tree;
		this.type = type;
	}

	/** 上一级项；挂在树根下的为 null */
	public KSItem getParentItem() {
		TreeNode parent = getParent();
		// The root of the node structure may be a plain TreeNode, so any parent that is not a
		// KSItem is reported as null.
		return parent instanceof KSItem ? (KSItem) parent : null;
	}

	/** 分组显示的数目，作为小标题 "(n)" */
	public void setChildCount(int count) {
		// Example: a count of 3 gives the subtitle "(3)". The number passed in is used as it is,
		// independent of the node's real getChildCount().
		subTitle = "(" + count + ")";
	}

	public int getItemHeight() {
		return itemHeight;
	}

	public void setItemHeight(int itemHeight) {
		this.itemHeight = itemHeight;
	}

	public Image getImage() {
		return image;
	}

	public void setImage(Image image) {
		this.image = image;
	}

	public String getText() {
		// Null text reads as the empty string, so callers can measure or draw it directly.
		return text == null ? "" : text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public boolean isExpanded() {
		return expanded;
	}

	public void setExpanded(boolean expanded) {
		this.expanded = expanded;
	}

	/** 最近一次绘制的区域，未绘制时为 null */
	public Rectangle getBounds() {
		return bounds;
	}

	public void setBounds(Rectangle bounds) {
		this.bounds = bounds;
	}

	public Color getBackgroundColor() {
		return backgroundColor;
	}

	public void setBackgroundColor(Color backgroundColor) {
		this.backgroundColor = backgroundColor;
	}

	/** 文字颜色（闪烁的分组），null 为默认颜色 */
	public Color getTextColor() {
		return textColor;
	}

	public void setTextColor(Color textColor) {
		this.textColor = textColor;
	}

	public String getSubTitle() {
		return subTitle;
	}

	/** 小标题颜色；本列表用默认颜色，为 null */
	public Color getSubTitleColor() {
		return null;
	}

	/** 消息数，如 "(3/5)"；分组行画在小标题后，访客行接在名称后（KSVisitorList），null 为不显示 */
	public String getMessageCount() {
		return messageCount;
	}

	public void setMessageCount(String messageCount) {
		this.messageCount = messageCount;
	}

	/** 左边缩进的像素 */
	public int getIndent() {
		return indent;
	}

	public void setIndent(int indent) {
		this.indent = indent;
	}
}
