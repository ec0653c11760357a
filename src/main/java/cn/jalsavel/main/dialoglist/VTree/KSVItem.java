/*
 * Holds the drawing state of one visitor row in the custom-drawn list: selection, percent, time
 * text and seconds, title colour, referrer page text and URL, hit rectangles and icons. Other code
 * stores the rectangles here through the setters. onVisitorMouseDown then tests the event point
 * against the referrer rectangle and opens the URL. getItemHeight gives a selected row a fixed 44
 * pixels and leaves every other row at the base height.
 */
package cn.jalsavel.main.dialoglist.VTree;

import cn.jalsavel.cs.util.KSUtil;
import cn.jalsavel.cs.util.SWTUtil;
import cn.jalsavel.main.dialoglist.KSIconsFrom;

import java.util.List;

import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Event;

/**
 * 访客行：用户对象为访客的 TdVisitorInfoForm。选中时两行高：名称与时间一行，图标与来源页一行。
 */
public class KSVItem extends KSItem {

	private static final long serialVersionUID = 1L;

	/** 选中时的高度 */
	private static final int SELECTED_HEIGHT = 44;

	private boolean selected;
	/** 营销指数（百分比），-1 为不显示 */
	private int percent = -1;
	private String timeText;
	/** 已等待/对话的秒数 */
	private int seconds;
	/**
	 * The graphics and layout fields are transient, so a deserialized copy has them null. Until
	 * they are set again, mouse presses on that copy open nothing, because onVisitorMouseDown
	 * requires a non-null rectangle.
	 */
	private transient Color titleColor;
	private String refPageUrl;
	private String refPageText;
	private transient Rectangle refPageRect;
	private transient Rectangle imageBounds;
	private transient Rectangle textBounds;
	private transient List<KSIconsFrom> iconsFroms;

	public KSVItem(KSTree tree, Integer type) {
		super(tree, type);
	}

	@Override
	public int getItemHeight() {
		// A selected row is always 44 pixels, whatever KSItem reports; unselected rows keep the
		// base height.
		return selected ? SELECTED_HEIGHT : super.getItemHeight();
	}

	/**
	 * 按下鼠标：左键点在来源页上时用浏览器打开它。
	 */
	public void onVisitorMouseDown(Event event) {
		// Only the left button counts. The rectangle is null until someone stores it, and an empty
		// URL opens nothing. The event point is compared directly with the stored rectangle, so
		// both must be in the same coordinates.
		if (event.button == 1 && refPageRect != null && refPageRect.contains(event.x, event.y) && KSUtil.isNotEmpty(refPageUrl)) {
			SWTUtil.programLaunchByIE(refPageUrl);
		}
	}

	public boolean isSelected() {
		return selected;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}

	public int getPercent() {
		return percent;
	}

	public void setPercent(int percent) {
		this.percent = percent;
	}

	public String getTimeText() {
		return timeText;
	}

	public void setTimeText(String timeText) {
		this.timeText = timeText;
	}

	public int getSeconds() {
		return seconds;
	}

	public void setSeconds(int seconds) {
		this.seconds = seconds;
	}

	public Color getTitleColor() {
		return titleColor;
	}

	public void setTitleColor(Color titleColor) {
		this.titleColor = titleColor;
	}

	/** 来源页的完整地址（提示与打开用） */
	public String getRefPageUrl() {
		return refPageUrl;
	}

	public void setRefPageUrl(String refPageUrl) {
		this.refPageUrl = refPageUrl;
	}

	/** 来源页显示的文字，null 为不显示 */
	public String getRefPageText() {
		return refPageText;
	}

	public void setRefPageText(String refPageText) {
		this.refPageText = refPageText;
	}

	public void setRefPageRect(Rectangle refPageRect) {
		this.refPageRect = refPageRect;
	}

	/** 来源页的区域：鼠标在上面时显示手形 */
	public Rectangle getLinkBounds() {
		return refPageRect;
	}

	/** 来源页的区域：鼠标在上面时提示完整地址 */
	public Rectangle getRefPageTipBounds() {
		return refPageRect;
	}

	public void setImageBounds(Rectangle imageBounds) {
		this.imageBounds = imageBounds;
	}

	public Rectangle getTextBounds() {
		return textBounds;
	}

	public void setTextBounds(Rectangle textBounds) {
		this.textBounds = textBounds;
	}

	/** 访客的图标（SystemFrame.buildVisitorIcons） */
	public List<KSIconsFrom> getIconsFroms() {
		return iconsFroms;
	}

	public void setIconsFroms(List<KSIconsFrom> iconsFroms) {
		this.iconsFroms = iconsFroms;
	}
}
