/*
 * Builds the about dialog on top of LeaveWordDialog by overriding its hooks: setSize titles the
 * shell and sizes it at 420 by 300, setShow turns off the cancel button, crateLeave lays out the
 * content, and saveData closes the dialog. The content is a two-column grid. The left column holds
 * an image, a spacer, a version label, two messages passed through KSStringUtil.getCurrentYear,
 * and a link whose click hands its address to SWTUtil.programLaunchByIE. The right column holds a
 * second image.
 */
package cn.jalsavel.cs.view;

import cn.jalsavel.cs.maintool.leaveword.LeaveWordDialog;
import cn.jalsavel.cs.util.KSStringUtil;
import cn.jalsavel.cs.util.SWTUtil;
import cn.jalsavel.frame.listener.MouseClickListener;
import cn.jalsavel.resource.Messages;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Shell;

/**
 * 类说明：关于对话框
 */
public class AboutKSShell extends LeaveWordDialog
{

	public AboutKSShell(Shell parentShell)
	{
		super(parentShell);
	}

	@Override
	public void setSize(Shell parentShell)
	{
		parentShell.setText(Messages.about_kst);
		parentShell.setSize(420, 300);
	}

	@Override
	public void setShow()
	{
		super.setShow();
		// Set after super.setShow so that the base default cannot switch cancel back on.
		this.showCancel = false;
	}

	@Override
	public void crateLeave(Composite parent)
	{
		GridLayout gridLayout = frameUtil.createGridLayout(2);
		gridLayout.marginRight = 28;
		parent.setLayout(gridLayout);

		Composite leftParent = new Composite(parent, SWT.NONE);
		GridData data = new GridData(GridData.FILL_BOTH);
		gridLayout = new GridLayout(1, false);
		gridLayout.marginTop = 35;
		gridLayout.marginLeft = 15;
		gridLayout.verticalSpacing = 8;
		leftParent.setLayout(gridLayout);
		leftParent.setLayoutData(data);

		Label label = projectGuiUtil.createLabel(leftParent, SWT.NONE);
		label.setImage(swtResources.getImage(R.main_ksScript));
		// Label of height 45 that spaces the image from the text rows.
		frameUtil.createLabelWithHeight(leftParent, 45);

		projectGuiUtil.createLabel(leftParent, SWT.NONE, Messages.about_visons + "：" + "3.3.7.41");
		projectGuiUtil.createLabel(leftParent, SWT.NONE, KSStringUtil.getCurrentYear(Messages.about_kuaisahang));
		projectGuiUtil.createLabel(leftParent, SWT.NONE, KSStringUtil.getCurrentYear(Messages.about_kuaisahang2));

		Link url = new Link(leftParent, SWT.NONE);
		url.setText("http://www.company.example");
		// The click is caught with a mouse listener on the Link, not through a selection event.
		url.addMouseListener(new MouseClickListener()
		{

			@Override
			public void mouseClick(MouseEvent event)
			{
				SWTUtil.programLaunchByIE("http://www.company.example");
			}
		});

		Composite rightParent = new Composite(parent, SWT.NONE);
		gridLayout = frameUtil.createGridLayout(1);
		gridLayout.marginTop = 25;
		rightParent.setLayout(gridLayout);
		rightParent.setLayoutData(new GridData(GridData.FILL_VERTICAL));
		projectGuiUtil.createLabel(rightParent, SWT.NONE).setImage(swtResources.getImage(R.main_ks120));

	}

	@Override
	protected void setButtonText()
	{
		// Only moves keyboard focus to ok; no button text is set here.
		ok.forceFocus();
	}

	@Override
	public void addListener()
	{

	}

	@Override
	public void saveData()
	{
		// There is nothing to save, so confirming the dialog only closes it.
		close();
	}
}
