/*
 * Holds the data for one row of a KSTree: the row's user object, text, image, height, expansion
 * and selection flags, colors and laid-out bounds. The constructor registers the row with its
 * tree. The row has no drawing logic of its own; the tree reads these values when it lays out and
 * paints.
 */
package cn.jalsavel.main.dialoglist.KTree;

import cn.jalsavel.main.dialoglist.tree.KSTree;

import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Rectangle;

/**
 * KSTree 的一行：行所代表的对象（userObject）、文字、图标、高度与颜色。
 * 创建时即加到树的末尾；位置（bounds）由树在排列时给出。
 */
public class KItem {

	private final KSTree tree;
	private Object userObject;
	private String text = "";
	private Image image;
	/**
	 * Default row height in pixels, used until setHeight changes it.
	 */
	private int height = 24;
	private boolean expanded;
	private boolean selectable;
	private Color background;
	private Color foreground;
	/** 在树的内容中的位置（不计滚动），layoutItems 设置 */
	private Rectangle bounds;

	public KItem(KSTree tree, Object userObject) {
		this.tree = tree;
		this.userObject = userObject;
		// Registration happens inside the constructor, so every new row joins the tree at once.
		// When addItem receives a subclass row, that subclass's own field initializers have not
		// run yet.
		tree.addItem(this);
	}

	public KSTree getTree() {
		return tree;
	}

	public Object getUserObject() {
		return userObject;
	}

	public void setUserObject(Object userObject) {
		this.userObject = userObject;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		// Null is stored as the empty string, so painting code can measure the text without a null
		// check.
		this.text = text == null ? "" : text;
	}

	public Image getImage() {
		return image;
	}

	public void setImage(Image image) {
		this.image = image;
	}

	public int getHeight() {
		return height;
	}

	public void setHeight(int height) {
		this.height = height;
	}

	public boolean isExpanded() {
		return expanded;
	}

	public void setExpanded(boolean expanded) {
		this.expanded = expanded;
	}

	/** 可选中的行被左键点击时，树调用 updateExpanded */
	public boolean isSelectable() {
		return selectable;
	}

	public void setSelectable(boolean selectable) {
		this.selectable = selectable;
	}

	/** 背景色，null 为树的背景 */
	public Color getBackground() {
		return background;
	}

	public void setBackground(Color background) {
		this.background = background;
	}

	/** 文字颜色，null 为树的前景色 */
	public Color getForeground() {
		return foreground;
	}

	public void setForeground(Color foreground) {
		this.foreground = foreground;
	}

	public Rectangle getBounds() {
		return bounds;
	}

	public void setBounds(Rectangle bounds) {
		this.bounds = bounds;
	}
}
