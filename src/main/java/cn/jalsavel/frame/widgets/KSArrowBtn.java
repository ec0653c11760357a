/*
 * Paints a button from a skin image strip laid out horizontally, picking one frame by a state of
 * normal, hover or pressed, and it can draw centered text on top. The constructor installs the
 * paint and mouse listeners. setup stores the image key, frame count and click listener and sizes
 * the layout hint to one frame, and setButtonStyle then widens that hint to fit the text. Mouse
 * events move the state through setState, which repaints only when the state changes. A left press
 * followed by a release inside the bounds sends a Selection event to the click listener. setText
 * has to come before setButtonStyle for the width to account for the text.
 */
package cn.jalsavel.frame.widgets;

import cn.jalsavel.frame.ResourceInterface;
import cn.jalsavel.resource.FontResources;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.events.MouseTrackAdapter;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;

/**
 * 皮肤按钮：皮肤图片是横向排列的 frameCount 帧，按状态取帧（0 正常，1 悬浮，2 按下；
 * 帧数不足时取最后一帧）。可带居中文字，在按钮内按下并抬起时调用点击监听器。
 */
public class KSArrowBtn extends Composite implements ResourceInterface {

	private String imageKey;
	/**
	 * Defaults to 1, so the whole image width is treated as a single frame until setup supplies
	 * the real count.
	 */
	private int frameCount = 1;
	/**
	 * After construction only setState writes this field; mouseUp reads the value 2 to tell that
	 * the press began on this button.
	 */
	private int state = 0;
	private String text;
	private Listener clickListener;

	public KSArrowBtn(Composite parent, int style) {
		// Adding DOUBLE_BUFFERED makes each repaint triggered by a state change draw off-screen
		// first.
		super(parent, style | SWT.DOUBLE_BUFFERED);
		installListeners();
	}

	/**
	 * 图标按钮：大小为一帧。
	 */
	public void setup(String imageKey, int frameCount, Listener clickListener) {
		this.imageKey = imageKey;
		this.frameCount = frameCount;
		this.clickListener = clickListener;
		Image image = swtResources.getImage(imageKey);
		GridData gridData = new GridData(GridData.FILL, GridData.CENTER, false, false);
		// Example: a strip 240 pixels wide with frameCount 3 gives an 80-pixel-wide button, and
		// the height is the full image height.
		gridData.widthHint = image.getBounds().width / frameCount;
		gridData.heightHint = image.getBounds().height;
		setLayoutData(gridData);
		redraw();
	}

	/**
	 * 文字按钮：高度为一帧，宽度至少容下文字，帧横向拉伸到按钮宽度。
	 */
	public void setButtonStyle(String imageKey, int frameCount, Listener clickListener) {
		setup(imageKey, frameCount, clickListener);
		// The text has to be set before this call; if it is not, the width stays at one frame.
		if (text != null && !"".equals(text)) {
			GC gc = new GC(this);
			gc.setFont(swtResources.getFont(FontResources.f9, SWT.NONE));
			// The extra 20 pixels leaves 10 on each side once the text is centered; text 50 wide
			// gives 70, and max(80, 70) keeps an 80-pixel frame width.
			int textWidth = gc.textExtent(text).x + 20;
			gc.dispose();
			GridData gridData = (GridData) getLayoutData();
			// This edits the GridData that setup installed. No layout is requested here, so the
			// new width applies at the parent's next layout.
			gridData.widthHint = Math.max(gridData.widthHint, textWidth);
		}
	}

	public void setText(String text) {
		this.text = text;
		redraw();
	}

	private void installListeners() {
		addPaintListener(new PaintListener() {
			@Override
			public void paintControl(PaintEvent e) {
				GC gc = e.gc;
				Rectangle area = getClientArea();
				if (imageKey != null) {
					Image image = swtResources.getImage(imageKey);
					Rectangle ib = image.getBounds();
					int frameWidth = ib.width / frameCount;
					// The state is clamped to the last frame. For example, state 2 with frameCount
					// 2 draws frame 1, and with frameCount 1 every state draws frame 0.
					int frame = Math.min(state, frameCount - 1);
					// The source frame is stretched to the whole client area, so a text button
					// wider than one frame stretches the skin.
					gc.drawImage(image, frame * frameWidth, 0, frameWidth, ib.height, 0, 0, area.width, area.height);
				}
				if (text != null && !"".equals(text)) {
					gc.setFont(swtResources.getFont(FontResources.f9, SWT.NONE));
					Point ext = gc.textExtent(text);
					// The text is centered by its extent, and the true flag draws it transparently
					// so the skin frame shows behind it.
					gc.drawString(text, (area.width - ext.x) / 2, (area.height - ext.y) / 2, true);
				}
			}
		});
		addMouseTrackListener(new MouseTrackAdapter() {
			@Override
			public void mouseEnter(MouseEvent e) {
				setState(1);
			}

			@Override
			public void mouseExit(MouseEvent e) {
				setState(0);
			}
		});
		addMouseListener(new MouseListener() {
			@Override
			public void mouseDown(MouseEvent e) {
				// Only the left button enters the pressed state, so only a left press can later
				// produce a click.
				if (e.button == 1) setState(2);
			}

			@Override
			public void mouseUp(MouseEvent e) {
				// A release without a preceding left press on this button is ignored. After a
				// press, the state goes back to hover whether or not the click counts.
				if (state != 2) return;
				setState(1);
				Point size = getSize();
				// 抬起点仍在按钮内才算点击
				if (e.x >= 0 && e.y >= 0 && e.x < size.x && e.y < size.y && clickListener != null) {
					Event event = new Event();
					event.type = SWT.Selection;
					event.widget = KSArrowBtn.this;
					event.display = e.display;
					event.button = e.button;
					clickListener.handleEvent(event);
				}
			}

			@Override
			public void mouseDoubleClick(MouseEvent e) {
			}
		});
	}

	private void setState(int newState) {
		// Returns early on a disposed control, where SWT would reject redraw, and when the state
		// has not changed, which avoids needless repaints.
		if (isDisposed() || state == newState) return;
		state = newState;
		redraw();
	}
}
