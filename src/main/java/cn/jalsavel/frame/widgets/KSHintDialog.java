/*
 * Shows a fixed-size prompt dialog with an icon, a bold title, a styled message body and a single
 * OK button. setShow turns off resizing, the maximize and minimize buttons and the progress
 * display. createCenter lays out two columns. On the left, the icon is painted as one fifth of a
 * five-frame sprite strip, chosen by promptType. On the right, the title label and the styled text
 * sit one above the other. createCenter ends by calling the subclass's setTitle to fill them. OK
 * closes this dialog, and when the inherited close flag is set it also closes the shell the dialog
 * was opened from.
 */
package cn.jalsavel.frame.widgets;

import cn.jalsavel.cs.ui.KSPublicDialog;
import cn.jalsavel.resource.FontResources;
import cn.jalsavel.resource.Messages;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;

/**
 * 操作提示对话框
 *
 */
public abstract class KSHintDialog extends KSPublicDialog {
	/**
	 * The parent shell is kept so OK can also close it when the close flag is set.
	 */
	private Shell ownerShell;
	protected CLabel iconImg;
	protected CLabel title;// 标题
	protected StyledText styleText;
	
	/**
	 * These values index the five frames of the prompt strip, left to right; for example
	 * PROMPT_WARN (3) paints the fourth frame.
	 */
	public static final int PROMPTTYPE_SUCC = 0;//操作成功
	public static final int PROMPT_INFO = 1;
	public static final int PROMPT_QUEST = 2;
	public static final int PROMPT_WARN = 3;
	public static final int PROMPT_ERROR = 4;
	protected int promptType;
	protected KSHintDialog(Shell parentShell) {
		// With no type given, the dialog uses the info frame.
		this(parentShell,PROMPT_INFO);
	}
	
	protected KSHintDialog(Shell parentShell,int promptType) {
		super(parentShell);
		ownerShell = parentShell;
		this.promptType = promptType;
	}

	/**
	 * This override is left empty, so the dialog sets no explicit size here.
	 */
	@Override
	public void setSize(Shell shell) {
	}

	public void setShow() {
		this.setResizable(false);
		setShowMaxButton(false);
		setShowMinButton(false);
		showProgress = false;
	}

	public void createCenter(Composite parent) {
		Composite comp = new Composite(parent,SWT.NONE);
		comp.setLayoutData(new GridData(SWT.FILL,SWT.FILL,true,true));
		GridLayout gridLayout = new GridLayout(2,false);
		gridLayout.marginTop = 0;
		gridLayout.marginLeft = 7;
		gridLayout.marginRight = 12;
		gridLayout.marginBottom = 15;
		comp.setLayout(gridLayout);
		final Image backImage = swtResources.getImage(R.person_back);
		// If the background image is missing, a flat gray background is used instead.
		if (backImage != null) {
			comp.setBackgroundImage(backImage);
		}else{
			comp.setBackground(swtResources.getColor(R.color_grayf8));
		}
		comp.setBackgroundMode(SWT.INHERIT_FORCE);
		
		//提示图标
		final Composite roleImgComp = new Composite(comp,SWT.NONE);
		GridData gridData = new GridData(GridData.FILL_VERTICAL);
		gridData.widthHint = 44;
		roleImgComp.setLayoutData(gridData);
		gridLayout = new GridLayout(1,false);
		roleImgComp.setLayout(gridLayout);
		iconImg = projectGuiUtil.createCLabel(roleImgComp, SWT.WRAP);
		// 36x36 is used as the frame size only when the strip image is missing.
		int width = 36;
		int height = 36;
		final Image promptIcons = swtResources.getImage(R.main_prompt);
		gridData = new GridData(GridData.FILL_VERTICAL);
		if (promptIcons != null) {
			Rectangle bounds = promptIcons.getBounds();
			// The frame width is one fifth of the strip. For example, a 180x36 strip gives
			// 36-pixel frames, a widthHint of 41 and a minimumHeight of 36.
			width = bounds.width / 5;
			height = bounds.height;
			gridData.widthHint = width+5;
			gridData.minimumHeight = height;
		}else{
			gridData.widthHint = width+5;
			gridData.minimumHeight = height;
		}
		// The icon spans two rows of its one-column grid.
		gridData.verticalSpan=2;
		iconImg.setLayoutData(gridData);
		iconImg.addPaintListener(new PaintListener() {
			public void paintControl(PaintEvent e) {
				GC gc = e.gc;
				if (promptIcons != null) {
					int x = promptIcons.getBounds().width / 5;
					int y = promptIcons.getBounds().height;
					// The source x is the frame width times promptType. With 36-pixel frames,
					// PROMPT_ERROR (4) copies columns 144 to 179 to the label's origin.
					gc.drawImage(promptIcons, x * promptType, 0, x, y, 0, 0, x, y);
				}
			}
		});
		
		//内容
		Composite titleComp = new KsEnableVisiblePanel(comp,SWT.NONE);
		gridData = new GridData(SWT.FILL,SWT.FILL,true,true);
		// The 320-pixel width hint sets how wide the wrapping title and message column is.
		gridData.widthHint = 320;
		titleComp.setLayoutData(gridData);
		gridLayout = new GridLayout(1,false);
		titleComp.setLayout(gridLayout);
		frameUtil.setPanelType(titleComp, 3);
		title = projectGuiUtil.createCLabel(titleComp, SWT.WRAP);
		gridData = new GridData(GridData.FILL_HORIZONTAL);
		title.setLayoutData(gridData);
		title.setFont(swtResources.getBoldFont(FontResources.f11));
		styleText = projectGuiUtil.createStyledText(titleComp);
		gridData = new GridData(SWT.FILL,SWT.FILL,true,true);
		gridData.horizontalIndent = 3;
		
		styleText.setLayoutData(gridData);
		styleText.setFont(swtResources.getFont(FontResources.f10, SWT.NONE));
		
		// setTitle runs last, once title and styleText exist, so the subclass can fill them in.
		setTitle();
	}
	
	public abstract void setTitle();
	
	public void addButtons(Composite parent) {
		Composite btnComp = new Composite(parent,SWT.NONE);
		Image bgImage=swtResources.getImage(R.insideBar_bottomback);
		GridData data = new GridData(GridData.FILL_HORIZONTAL);
		// The button row spans both columns of the parent grid.
		data.horizontalSpan=2;
		btnComp.setLayoutData(data);
		GridLayout layout = new GridLayout(3,false);
		layout.marginRight = 10;
		btnComp.setLayout(layout);
		btnComp.setBackgroundImage(bgImage);
		btnComp.setBackgroundMode(SWT.INHERIT_FORCE);
		// This empty label takes up the spare width, which pushes the OK button to the right edge.
		projectGuiUtil.createLabel(btnComp).setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		ok = projectGuiUtil.createFocusButton(btnComp, Messages.base_ok,  new Listener() {
			public void handleEvent(Event event) {
				// The dialog closes first; the owner shell closes only if the close flag is set
				// and that shell is still alive.
				getShell().close();
				if(close){
					if(ownerShell != null && !ownerShell.isDisposed()){
						ownerShell.close();
					}					
				}
			}

		});
	}

	public void addListener(){
		 
	}
	
	public int open() {
		// This only forwards to the inherited open and passes its result through.
		return super.open();
	}

}
