/*
 * Tip shell for the self-drawn visitor list, plus static helpers that the tree-based tip also
 * uses. initVisitorTip must be called once before showVisitorInfo, because it creates the label
 * that showVisitorInfo fills with describe's text. The shell is then packed to fit that text,
 * placed by fitOnScreen and made visible. describe builds the multi-line text from the visitor
 * form, names from the local memory service and localized messages. statusText turns a numeric
 * status into its label.
 */
package cn.jalsavel.main.dialoglist;

import cn.jalsavel.cs.controller.LocalSourceCtrl;
import cn.jalsavel.cs.util.KSUtil;
import cn.jalsavel.enums.Privileges;
import cn.jalsavel.frame.SystemFrame;
import cn.jalsavel.main.dialoglist.VTree.KSTree;
import cn.jalsavel.resource.Messages;
import cn.jalsavel.service.local.LocalMemoryService;
import cn.jalsavel.web.form.onlinecs.TdVisitorInfoForm;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

/**
 * 自绘访客列表（KSVisitorList）的访客提示：鼠标停在访客行上时，在行的右边显示访客的信息。
 */
public class KSVistorTip extends Shell {

	private final KSTree tree;
	private Label label;

	public KSVistorTip(KSTree tree, Shell parent, int style) {
		super(parent, style | SWT.ON_TOP | SWT.NO_TRIM);
		this.tree = tree;
	}

	/**
	 * This empty override lets the class extend Shell. SWT's default check rejects subclasses of
	 * its widgets made outside SWT itself.
	 */
	@Override
	protected void checkSubclass() {
	}

	/** 建好提示的内容区 */
	public void initVisitorTip() {
		label = createTipLabel(this, 6, 4, SWT.NONE);
	}

	/** 提示窗口 tip 的内容：提示底色，铺满窗口（留边距）的一个 Label */
	public static Label createTipLabel(Shell tip, int marginWidth, int marginHeight, int labelStyle) {
		// FillLayout stretches the single label over the shell minus the margins. With 6 and 4
		// passed, pack() makes the tip the text size plus 12 pixels in width and 8 in height.
		FillLayout layout = new FillLayout();
		layout.marginWidth = marginWidth;
		layout.marginHeight = marginHeight;
		tip.setLayout(layout);
		// The shell and the label both use the system info background, so the margin area matches
		// the text area.
		tip.setBackground(tip.getDisplay().getSystemColor(SWT.COLOR_INFO_BACKGROUND));
		Label label = new Label(tip, labelStyle);
		label.setBackground(tip.getDisplay().getSystemColor(SWT.COLOR_INFO_BACKGROUND));
		label.setForeground(tip.getDisplay().getSystemColor(SWT.COLOR_INFO_FOREGROUND));
		return label;
	}

	/**
	 * 显示访客的信息。
	 * @param visitor 访客
	 * @param at 提示的左上角（屏幕坐标）
	 * @param itemRect 访客行的区域（列表坐标）
	 */
	public void showVisitorInfo(TdVisitorInfoForm visitor, Point at, Rectangle itemRect) {
		label.setText(describe(visitor));
		pack();
		// itemRect is in tree coordinates, so its top-left point is converted to screen
		// coordinates before fitOnScreen uses it as the left-side anchor.
		setLocation(fitOnScreen(at, getSize(), tree.toDisplay(itemRect.x, itemRect.y)));
		setVisible(true);
	}

	/** 提示放在 at，超出屏幕右边时放到行的左边，超出底边时上移 */
	static Point fitOnScreen(Point at, Point size, Point itemLeftTop) {
		// This uses the current display's client area, so it must run on the UI thread; on any
		// other thread Display.getCurrent() returns null.
		Rectangle screen = Display.getCurrent().getClientArea();
		int x = at.x;
		int y = at.y;
		// Example: on a screen from 0 to 1920, a 300-wide tip at x 1800 would end at 2100, past
		// 1920. With the row starting at 1500, the tip moves to 1200. Math.max stops it from going
		// past the screen's left edge.
		if (x + size.x > screen.x + screen.width) x = Math.max(screen.x, itemLeftTop.x - size.x);
		// If the tip runs past the bottom, it is shifted up so its bottom meets the screen's
		// bottom edge. x and y are adjusted independently of each other.
		if (y + size.y > screen.y + screen.height) y = screen.y + screen.height - size.y;
		return new Point(x, y);
	}

	/**
	 * 访客提示的文字：名称、状态（及接待客服）、来源（要有查看来源的权限）、访问次数与时间、浏览页数、离开时间。
	 */
	static String describe(TdVisitorInfoForm visitor) {
		LocalMemoryService memory = LocalSourceCtrl.getInstance().getLocalMemoryService();
		StringBuilder sb = new StringBuilder();
		sb.append(Messages.visitor_name).append("：").append(KSUtil.getString(visitor.getVisitorName()));
		sb.append("\n").append(statusText(visitor.getCurStatus()));
		// A current agent id of null or 0 means no agent is serving, so the agent name is appended
		// only for a non-zero id.
		if (visitor.getCurCsId() != null && visitor.getCurCsId().intValue() != 0) {
			sb.append("  ").append(Messages.micro_service).append(KSUtil.getString(memory.getCustomerName(visitor.getCurCsId())));
		}
		// The source type line and the source link line appear only when the source-viewing
		// configuration is enabled.
		if (memory.isConfigEnabled(Privileges.RE_OCVIEWSOURCE.name())) {
			Integer sourceType = visitor.getSourceType();
			// Source type 2 shows the search engine name, lower-cased and looked up in the
			// language table, inside the search prompt text. Any other type is shown only when
			// SystemFrame has a non-empty key for it.
			if (sourceType != null && sourceType.intValue() == 2) {
				sb.append("\n").append(Messages.visitor_source_type).append("：")
						.append(KSUtil.getPromptingString(Messages.visitor_sourcetype_search, Messages.getLanguageString(KSUtil.getString(visitor.getSearchEngine()).toLowerCase())));
			} else if (sourceType != null && KSUtil.isNotEmpty(SystemFrame.getSourceTypeKey(sourceType))) {
				sb.append("\n").append(Messages.visitor_source_type).append("：")
						.append(Messages.getLanguageString("visitor_sourcetype_" + SystemFrame.getSourceTypeKey(sourceType)));
			}
			if (KSUtil.isNotEmpty(visitor.getSourceUrl())) {
				sb.append("\n").append(Messages.tdvi_source_link).append("：").append(visitor.getSourceUrl());
			}
		}
		// The total visit value is always printed, through KSUtil.getInt. Each line after it
		// appears only when its field is non-null.
		sb.append("\n").append(Messages.tdvi_visit_time).append("：").append(KSUtil.getInt(visitor.getTotalVisitTime()));
		if (visitor.getFirstVisitTime() != null) {
			sb.append("\n").append(Messages.tdvi_visit_first).append("：").append(KSUtil.dateToTimestampString(visitor.getFirstVisitTime()));
		}
		if (visitor.getPreVisitTime() != null) {
			sb.append("\n").append(Messages.tdvi_visit_pretime).append("：").append(KSUtil.dateToTimestampString(visitor.getPreVisitTime()));
		}
		if (visitor.getCurVisitorPages() != null) {
			sb.append("\n").append(Messages.market_pageview).append("：").append(visitor.getCurVisitorPages());
		}
		if (visitor.getLeaveTime() != null) {
			sb.append("\n").append(Messages.dl_visitor_leave).append("：").append(KSUtil.dateToTimestampString(visitor.getLeaveTime()));
		}
		return sb.toString();
	}

	/** 访客状态（1 对话中 2 转接中 3 邀请中 4 等待接入 5 浏览中 6 已离开）的文字 */
	static String statusText(Integer status) {
		// A code outside 1 to 6 gives an empty string, so describe's second line is blank for an
		// unrecognized status.
		switch (KSUtil.getInt(status)) {
			case 1: return Messages.dl_visitor_dialoging;
			case 2: return Messages.dl_visitor_turnning;
			case 3: return Messages.dl_visitor_inviting;
			case 4: return Messages.dl_visitor_waiting;
			case 5: return Messages.dl_visitor_reading;
			case 6: return Messages.dl_visitor_leave;
			default: return "";
		}
	}
}
