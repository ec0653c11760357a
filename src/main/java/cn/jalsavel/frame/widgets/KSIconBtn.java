/*
 * Draws a custom clickable button from images. One frame of a horizontal sprite strip is chosen by
 * state, with optional centered text and a small icon taken from one half of a second, two-part
 * image. setImages must run before the first paint, because painting loads both images by their
 * keys. The first call also installs the paint, mouse, focus and traversal listeners exactly once.
 * Hovering, focus and pressing switch state between 0, 1 and 2, and each switch triggers a redraw.
 * State 3 blocks every mouse change and grays the text. A click fires only when the mouse is
 * released inside the rectangle painted last.
 */
package cn.jalsavel.frame.widgets;

import cn.jalsavel.cs.util.PrintInfoUtil;
import cn.jalsavel.frame.ResourceInterface;
import cn.jalsavel.resource.FontResources;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.events.MouseMoveListener;
import org.eclipse.swt.events.MouseTrackListener;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.events.TraverseEvent;
import org.eclipse.swt.events.TraverseListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;

/**图标按钮
 *
 */
public class KSIconBtn extends Composite implements ResourceInterface, MouseListener, MouseTrackListener, MouseMoveListener {

	/**
	 * Number of frames in the strip; the three-argument setImages passes 4. It must be positive,
	 * because image widths are divided by it.
	 */
	private int  frameCount;
	/**
	 * Selects the strip frame: mouse and focus set 0, 1 or 2, and 3 is left unchanged by them.
	 */
	private int state = 0;
	private Listener clickListener;
	private String imageKey;
	private String backgroundKey;
	private int iconIndex = 0;
	private String text;
	/**
	 * Rebuilt on every paint to the drawn frame's rectangle. It stays null until the first paint,
	 * and until then no release counts as a click.
	 */
	private Rectangle hitBounds;
	
	public KSIconBtn(Composite parent, int style) {
		super(parent,style);
	}
	
	public void setImages(String imageKey,String backgroundKey,Listener clickListener){
	    this.setImages(imageKey,backgroundKey,4,clickListener);
	}

	public void setImages(String imageKey,String backgroundKey,int frameCount,Listener clickListener){
		// The listeners read these fields, so a later call only swaps the images and listener.
		boolean installed = this.imageKey != null;
		this.frameCount = frameCount;
		this.imageKey = imageKey;
		this.backgroundKey = backgroundKey;
		this.clickListener = clickListener;
        Image image = swtResources.getImage(imageKey);
        // Example: a 320x30 strip with 4 frames gives an 80x30 size hint.
        int width = image.getBounds().width/frameCount;
        int height = image.getBounds().height;
        GridData gridData=new GridData(GridData.FILL,GridData.CENTER,false,true);
        gridData.widthHint=width;
        gridData.heightHint = height;
        setLayoutData(gridData);
        if(!installed) installListeners();
	}
	private void installListeners() {
		addPaintListener(new PaintListener() {
			public void paintControl(PaintEvent e) {
				GC gc = e.gc;
				gc.setFont(swtResources.getFont(FontResources.f9, SWT.NONE));
				Image backImage = swtResources.getImage(backgroundKey);
				// The background image holds two icons side by side, so each one is half its
				// width.
				int backImgWidth = backImage.getBounds().width/2;
				// Only rect.width is read from here on, and it serves as the icon width when
				// placing the text.
				Rectangle rect = new Rectangle(0, 0, backImgWidth, 0);
				Image image = swtResources.getImage(imageKey);
				int width = image.getBounds().width/frameCount;
				int height = image.getBounds().height;
				int x = rect.x;
				hitBounds = new Rectangle(x, rect.y, width, height);
				// The source offset steps one frame per state; with 80-pixel frames, state 2
				// copies columns 160 to 239.
				int offset = width * state;
				gc.drawImage(image, offset, 0, width, height, x, rect.y, width, height);
				if(text != null && !"".equals(text)) {
					Point ext = gc.textExtent(text);
					int textX = 0;
					int iconWidth = rect.width;
					if(iconWidth > 0){
						// When there is an icon, the text is shifted right by half its width. For
						// an 80-pixel frame, a 16-pixel icon and 40-pixel text, textX is
						// ceil(56/2)=28 instead of 20.
						textX = (int) Math.ceil((width+iconWidth-ext.x)/2.0);
					}else{
						textX = (width-ext.x)/2;
					}
					int textY = (height-ext.y)/2;
					if(state == 3) {
						// In state 3 the text is drawn gray, and the old foreground is restored
						// afterwards for any later drawing.
						Color old = gc.getForeground();
						gc.setForeground(swtResources.getColor(R.color_gray8));
						gc.drawString(text, textX, textY, true);						
						gc.setForeground(old);
					} else {						
						gc.drawString(text, textX, textY, true);						
					}					
				}
				height = backImage.getBounds().height;
				width = backImgWidth;
				x = 5;
				
				// The icon sits 5 pixels from the left and is centered vertically in the frame; a
				// 30-pixel frame with a 16-pixel icon gives y=7.
				int y = (hitBounds.height-height)/2+hitBounds.y;
				// iconIndex picks which half of the background image is drawn: 0 is the left half
				// and 1 is the right.
				gc.drawImage(backImage, width*iconIndex, 0, backImgWidth, height, x, y, backImgWidth, height);
			}
		});
		addMouseListener(this);
		addMouseTrackListener(this);
		addMouseMoveListener(this);
		addFocusListener(new FocusListener() {
			public void focusLost(FocusEvent e) {
				// Losing focus resets only the hover look; the pressed and state-3 frames are left
				// as they are.
				if(state == 1) {
					state = 0;
					redraw();
				}
				
			}
			public void focusGained(FocusEvent e) {
				if(state != 1 && state != 3) {
					state = 1;
					redraw();
				}
			}
		});
		addTraverseListener(new TraverseListener() {
			public void keyTraversed(TraverseEvent e) {
				// Setting doit to true lets Tab and the other traversal keys move focus past this
				// composite.
				e.doit = true;				
			}
		});
	}
	public void mouseEnter(MouseEvent e) {
		// While in state 3 the frame does not respond to hover.
		if(state != 3) {
			state = 1;
			redraw();
		}
	}
	public void mouseExit(MouseEvent e) {
		if(state != 3) {
			state = 0;
			redraw();
		}
		
	}
	public void mouseHover(MouseEvent e) {
		
	}
	public void mouseMove(MouseEvent e) {
		
	}
	public void mouseDoubleClick(MouseEvent e) {
		
	}
	public void mouseDown(MouseEvent e) {
		if(state != 3) {
			// Focus is forced before state becomes 2. A focus-gained event delivered during
			// forceFocus would set state 1, and this order keeps the pressed frame.
			this.forceFocus();			
			state = 2;
			redraw();
		}
	}
	public void mouseUp(MouseEvent e) {
		if(state != 3) {
			Point clickOffset = new Point(e.x, e.y);
			Event event = new Event();
			event.widget = e.widget;
			event.button = e.button;
			event.count = e.count;
			event.data = e.data;
			event.display = e.display;
			// A release counts as a click only inside the last painted frame. Releasing outside
			// leaves state 2 until the mouse exits.
			if(hitBounds != null && hitBounds.contains(clickOffset)) {
				if(clickListener != null) {
					event.type = SWT.None;
					clickListener.handleEvent(event);
				}
				state = 0;
				// The click listener may have disposed this button, for example by closing its
				// dialog, so redraw is skipped then.
				if(!isDisposed()) {
					redraw();
				}
				
			}
		}	
	}
	
	public void setText(String text) {
		this.text = text;
		redraw();
	}	
	public void setState(int state) {
		PrintInfoUtil.print(" state: "+state);
		// The value is not range-checked, and 3 makes the button ignore the mouse.
		this.state = state;
		redraw();
	}
	public void setIconIndex(int iconIndex) {
		// Valid values are 0 and 1, one per half of the background image.
		this.iconIndex = iconIndex;
		redraw();
	}
	public int getIconIndex() {
		return iconIndex;
	}
}
