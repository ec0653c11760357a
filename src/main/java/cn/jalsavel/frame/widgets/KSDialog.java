/*
 * Builds an undecorated dialog whose window shape and border the code draws itself. A 30-pixel
 * header panel goes on top, and a center composite below it that subclasses fill through
 * createContent. The composite is given a two-line rounded border. The shell is clipped to a
 * region with notched corners, and that region is rebuilt after every resize. After the content
 * exists, every single-line Text, Combo and Button under the center gets one shared key listener.
 * On release, Enter runs saveOrUpate and the select-all branch acts on a Text. The header flags
 * are read when contents are created, so setIsShow must come before open.
 */
package cn.jalsavel.frame.widgets;

import cn.jalsavel.cs.util.PrintInfoUtil;
import cn.jalsavel.frame.ResourceUiInterface;
import cn.jalsavel.resource.FontResources;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ControlAdapter;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.graphics.Region;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Widget;

public abstract class KSDialog extends Dialog implements ResourceUiInterface{
	protected String tipText;

	private Rectangle leftEdge;
    private Rectangle rightEdge;
    private Rectangle bottomLeftCorner;
    private Rectangle bottomRightCorner;
    private Rectangle bottomEdge;
    /**
     * Header display flags, handed to NorthPanel once in createContents; the default shows only
     * the middle two entries.
     */
    private boolean[] showFlags = new boolean[]{false,true,true,false};
    
	public KSDialog(Shell parentShell) {
		super(parentShell);
	}
	
    protected void configureShell(Shell shell) {
    	// JFace calls this while creating the shell, and all shell setup is left to the subclass
    	// hook.
    	setConfigureShell(shell);
    }
    
    public abstract void setConfigureShell(Shell shell);
    protected void setShellStyle(int newShellStyle) {
        // NO_TRIM is ORed into every requested style, so the native title bar and border never
        // appear; the header panel and the painted border take their place.
        super.setShellStyle(SWT.NO_TRIM|newShellStyle);
    }

	/**
	 * Order matters here: createContent must run before addControlKeyListener, because the key
	 * listeners reach only controls that exist at that moment. The region is applied last, once
	 * the shell has its centered bounds.
	 */
	protected Control createContents(Composite parent) {
		final Shell shell = getShell();
		parent.setBackgroundImage(swtResources.getImage(SKINR.mainImg_mainbg));
		parent.setBackgroundMode(SWT.INHERIT_FORCE);
		GridLayout layout = new GridLayout();
		layout.marginHeight=0;
		layout.marginWidth=0;
		layout.horizontalSpacing=0;
		layout.verticalSpacing=0;
		// The left, right and bottom margins keep children off the two-pixel painted border and
		// the five-pixel bottom band.
		layout.marginLeft = 2;
		layout.marginRight = 2;
		layout.marginBottom = 6;
		parent.setLayout(layout);
		// showFlags is passed by reference at this point, so a later setIsShow no longer changes
		// this panel.
		final NorthPanel northPanel = new NorthPanel(parent,SWT.NONE,showFlags);
	    GridData layoutData = new GridData(GridData.FILL_HORIZONTAL);
	    layoutData.heightHint = 30;
		northPanel.setFont(swtResources.getBoldFont(FontResources.f10));
		northPanel.setLayoutData(layoutData);
	    Composite cen = new Composite(parent,SWT.NONE);
	    cen.setLayoutData(new GridData(SWT.FILL,SWT.FILL,true,true));
		createContent(cen);
		installBorderListeners(parent);
		frameUtil.centerShell(shell);
		addControlKeyListener(cen);
		applyRoundedRegion();
		return parent;
	}
	
	private void installBorderListeners(final Composite parent) {
        parent.addPaintListener(new PaintListener() {
            public void paintControl(PaintEvent event) {
            	leftEdge = null;
                bottomLeftCorner = null;
                bottomRightCorner = null;
                bottomEdge = null;
                // Drawing uses a new GC on the shell rather than the event's GC, so it must be
                // disposed at the end of the handler.
                GC gc = new GC(getShell());
                Rectangle clientArea = parent.getClientArea();
                gc.setForeground(swtResources.getColor(R.color_black0));
                // Example with a 400x300 client area: the black outline spans (0,0) to 399x299,
                // and the blue one spans (1,1) to 397x297, one pixel inside it; both use an
                // 8-pixel corner arc.
                gc.drawRoundRectangle(0, 0, clientArea.width - 1, clientArea.height -1, 8, 8);
                
                gc.setForeground(swtResources.getColor(R.color_blue4));
                gc.drawRoundRectangle(1, 1, clientArea.width - 3, clientArea.height -3, 8, 8);
                gc.drawImage(swtResources.getImage(R.main_menu), 0, 0);
                // These rebuild five-pixel bands along the left, right and bottom edges and in the
                // two lower corners. At 400x300, rightEdge is (395,5,5,290) and bottomEdge is
                // (5,295,390,5).
                leftEdge = new Rectangle(0, 5, 5, clientArea.height-10);
                rightEdge = new Rectangle(clientArea.width -5, 5, 5, clientArea.height-10);
                bottomLeftCorner = new Rectangle(0, clientArea.height - 5, 5, 5);
                bottomRightCorner = new Rectangle(clientArea.width - 5,
                        clientArea.height - 5, 5, 5);
                bottomEdge = new Rectangle(5, clientArea.height - 5, clientArea.width - 10,5);
                gc.dispose();
            }
        });
        // The region is sized from the shell bounds, so it has to be rebuilt whenever the shell is
        // resized.
        getShell().addControlListener(new ControlAdapter() {
			public void controlResized(ControlEvent e) {
				applyRoundedRegion();//圆角
			}
		});
    }
	
    private void applyRoundedRegion() {
    	Shell shell = getShell();
        // The region starts as the full shell rectangle and loses a stair of pixels at each
        // corner: 4, 2, 1 and 1 pixels on the four rows or columns nearest the corner. This gives
        // a corner rounded about four pixels deep.
        Region region = new Region(shell.getDisplay());
        int width = shell.getBounds().width;
	    int height = shell.getBounds().height;
	    region.add(0,0,width,height); 
	    region.subtract(0,0,4,1);
	    region.subtract(0,1,2,1);
	    region.subtract(0,2,1,1);
	    region.subtract(0,3,1,1);

	    // For the bottom-right corner the same stair is laid out by columns: the last column loses
	    // 4 rows, the next loses 2, and the two after that lose 1 each.
	    region.subtract(width-1,height-4,1,4);
	    region.subtract(width-2,height-2,1,2);
	    region.subtract(width-3,height-1,1,1);
	    region.subtract(width-4,height-1,1,1);

	    region.subtract(0,height-4,1,4);
	    region.subtract(1,height-2,1,2);
	    region.subtract(2,height-1,1,1);
	    region.subtract(3,height-1,1,1);

	    region.subtract(width-4,0,4,1);
	    region.subtract(width-2,1,2,1);
	    region.subtract(width-1,2,1,1);
	    region.subtract(width-1,3,1,1);
	    // The previous region is disposed once the new one is installed.
	    Region oldRegion = shell.getRegion();
		shell.setRegion(region);    	
		if (oldRegion != null) oldRegion.dispose();
    }
	
	/**创建对化框内容
	 * @param parent
	 */
	public abstract void createContent(Composite parent);
	/**
	 * The default hooks load nothing, and the default saveOrUpate returns false; Enter calls
	 * saveOrUpate and ignores its result.
	 */
	public void initData(){}
	public boolean saveOrUpate(){return false;}
	
	/**设置标题栏各部分的显示标志
	 */
	public void setIsShow(boolean[] showFlags){
		// This stores the caller's array itself, and it only takes effect if called before
		// createContents.
		this.showFlags = showFlags;
	}
	
	/**给Text、Combo、Button添加键监听
	 * @param com
	 */
	protected void addControlKeyListener(Composite com) {
		// The walk recurses through nested composites. Multi-line Text is skipped, so Enter there
		// does not run saveOrUpate. Controls created after this walk get no listener.
		if(com == null || com.isDisposed()) return;
		Control[] controls = com.getChildren();
		if(controls != null) {
			for(Control c : controls) {
				if(c instanceof Text) {
					if((c.getStyle()&SWT.MULTI)==0)
						c.addKeyListener(getKeyLisitener());	
				}else if (c instanceof Combo) {
					c.addKeyListener(getKeyLisitener());	
				}else if(c instanceof Button){
					c.addKeyListener(getKeyLisitener());
				}else if(c instanceof Composite){
					addControlKeyListener((Composite)c);
				}
			}
		}
	}
	
	/**
	 * The listener is created lazily, and the same instance is shared by every control it is
	 * attached to.
	 */
	KeyListener keyListener;
	KeyListener getKeyLisitener(){
		if (keyListener == null) {
			keyListener = new KeyAdapter() {
				public void keyReleased(KeyEvent e) {
					PrintInfoUtil.print("----e.keyCode"+e.keyCode+" : "+(e.keyCode == SWT.CR));
					// This acts on key release, so Enter from either the main keyboard or the
					// keypad triggers the save.
					if(e.keyCode == SWT.CR || e.keyCode == SWT.KEYPAD_CR){
						saveOrUpate();
					}else if(e.stateMask == SWT.CTRL && e.keyCode == 'a' || e.keyCode=='A'){
						// Only a Text source gets select-all; the same keys on a Combo or Button
						// do nothing.
						if(e.widget instanceof Text){
							((Text)e.widget).selectAll();
						}
					}
				}
			};
		}
		return keyListener;
	}
}
