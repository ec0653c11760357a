/*
 * Fixed 450 by 220 prompt with resizing and maximize turned off and the base dialog's progress
 * area and button row switched off. createCenter stacks a title band, a three-column grid and a
 * bottom image band on a white background. The grid shows two read-only contact rows and a code
 * field filled from SystemProcess.getCpuidAndMacs passed through MD5.MD5Encode. Next to the field,
 * a copy button puts the code on the clipboard and confirms with a success prompt.
 */
package cn.jalsavel.cs.view;

import cn.jalsavel.comm.MD5;
import cn.jalsavel.cs.ui.KSPublicDialog;
import cn.jalsavel.cs.util.KSUtil;
import cn.jalsavel.cs.util.SystemProcess;
import cn.jalsavel.frame.widgets.KSArrowBtn;
import cn.jalsavel.frame.widgets.KSPromptDialog;
import cn.jalsavel.resource.Messages;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * 机器标识码
 * 
 *
 */
public class KSMachineCode extends KSPublicDialog
{

	private KSArrowBtn copyButton;

	private Text codeText;

	public KSMachineCode(Shell parentShell)
	{
		super(parentShell);
	}

	@Override
	public void setSize(Shell parentShell)
	{
		parentShell.setSize(450, 220);
		parentShell.setText(Messages.base_ksprompt);
	}

	@Override
	public void setShow()
	{
		showProgress = false;
		showButtons = false;
		setShowMaxButton(false);
		setResizable(false);
	}

	@Override
	public void createCenter(Composite parent)
	{
		parent.setLayout(frameUtil.createGridLayout(1));
		parent.setBackground(swtResources.getColor(R.color_white));
		// INHERIT_FORCE pushes the white background onto all child widgets.
		parent.setBackgroundMode(SWT.INHERIT_FORCE);

		Composite top = new Composite(parent, SWT.NONE);
		GridData data = new GridData(GridData.FILL_HORIZONTAL);
		data.heightHint = 38;
		data.horizontalSpan = 2;
		top.setLayoutData(data);
		top.setBackgroundImage(swtResources.getImage(R.code_title2));
		top.setBackgroundMode(SWT.INHERIT_FORCE);
		GridLayout layout = new GridLayout(3, false);
		layout.marginLeft = 8;
		layout.marginRight = 10;
		top.setLayout(layout);

		CLabel tip = projectGuiUtil.createCLabel(top, Messages.base_prompt + "：" + Messages.code_error, R.base_promptGif);
		tip.setLayoutData(new GridData(GridData.FILL, 2, false, true));

		Composite center = new Composite(parent, SWT.NONE);
		center.setLayoutData(new GridData(GridData.FILL_BOTH));
		// Three columns: a caption, then either a value spanning two columns or the code text
		// followed by the copy button.
		GridLayout gridLayout = new GridLayout(3, false);
		gridLayout.marginTop = 15;
		gridLayout.marginLeft = 35;
		gridLayout.marginRight = 15;
		gridLayout.verticalSpacing = 10;
		gridLayout.marginBottom = 10;
		center.setLayout(gridLayout);

		GridData gridData = new GridData(GridData.FILL_HORIZONTAL);
		// Spans the two cells after the caption, so each info row fills the grid's width.
		gridData.horizontalSpan = 2;
		gridData.widthHint = 260;

		createInfoRow(center, Messages.code_qq, "123456789", gridData);
		createInfoRow(center, Messages.code_phone, "0000-1234567", gridData);

		GridData gridData1 = new GridData(GridData.FILL_HORIZONTAL);
		codeText = createTextField(center, Messages.code_computer, gridData1);
		// Computed again in each new dialog when createCenter runs.
		codeText.setText(KSUtil.getString(MD5.MD5Encode(SystemProcess.getCpuidAndMacs())));

		copyButton = new KSArrowBtn(center, SWT.NONE);
		copyButton.setText(Messages.code_copy);
		// The handler selects all the code text first, because Text.copy copies only the current
		// selection.
		copyButton.setButtonStyle(R.widget_blueBtn,5,new Listener(){

			@Override
			public void handleEvent(Event event)
			{
                codeText.selectAll();
                codeText.copy();
                KSPromptDialog.openSuccess(getShell(), Messages.code_copysucc);
			}

		});


		Composite bottom = new Composite(parent, SWT.NONE);
		Image bottomImage = swtResources.getImage(R.insideBar_bottomback);
		data = new GridData(GridData.FILL_HORIZONTAL);
		// The bottom band is exactly as tall as its background image.
		data.heightHint = bottomImage.getBounds().height;
		bottom.setLayoutData(data);
		bottom.setBackgroundImage(bottomImage);
		bottom.setBackgroundMode(SWT.INHERIT_FORCE);
		bottom.setLayout(frameUtil.createGridLayout(3));

		// Called last, once all widgets exist; it is empty in this class.
		addListener();
	}

	/**
	 * When data is null, a vertically centered 72 by 22 default is used.
	 */
	public CLabel createCLabel(Composite parent, String text, GridData data)
	{
		if (data == null)
		{
			data = new GridData();
			data.verticalAlignment = SWT.CENTER;
			data.widthHint = 72;
			data.heightHint = 22;
		}
		CLabel label = projectGuiUtil.createCLabel(parent, SWT.CENTER);
		label.setText(text);
		label.setLayoutData(data);
		return label;
	}

	/**
	 * Adds a caption label and then a bordered text, so the two take consecutive grid cells.
	 */
	private Text createTextField(Composite bianjiqu, String labelName, GridData gridData)
	{
		projectGuiUtil.createLabel(bianjiqu,SWT.NONE,labelName + "：");
		Text value = projectGuiUtil.createText(bianjiqu,SWT.BORDER);
		value.setLayoutData(gridData);
		return value;
	}

	@Override
	public void addListener()
	{

	}

	private void createInfoRow(Composite parent, String labelName, String value, GridData gridData)
	{
		projectGuiUtil.createLabel(parent, SWT.NONE, labelName + "：");

		// READ_ONLY leaves the contact values selectable but not editable.
		Text text = projectGuiUtil.createText(parent,SWT.READ_ONLY);
		text.setLayoutData(gridData);
		text.setText(value);
	}
}
