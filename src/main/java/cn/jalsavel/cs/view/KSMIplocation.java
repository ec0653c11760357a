/*
 * Dialog for correcting the recorded city of a visitor IP. The caller supplies the IP form, a
 * browser that may be null, and the main controller. crateLeave shows a title band, then the IP
 * and its stored province as plain labels, then an editable text for the real city. saveData
 * checks that text, writes it to the form as the sub-province and passes the form to
 * mainCtrl.updateIpForm. Both saving and closing call HtmlUtil.setStopTitle on the browser when
 * one was given.
 */
package cn.jalsavel.cs.view;

import cn.jalsavel.cs.maintool.leaveword.LeaveWordDialog;
import cn.jalsavel.cs.util.HtmlUtil;
import cn.jalsavel.cs.util.KSUtil;
import cn.jalsavel.frame.widgets.KSPromptDialog;
import cn.jalsavel.main.MainCtrl;
import cn.jalsavel.resource.Messages;
import cn.jalsavel.web.form.generalmanage.GmCsErrorIpSourceForm;

import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * 纠正IP位置
 * 
 */
public class KSMIplocation extends LeaveWordDialog
{

	/**
	 * The form being corrected; saveData changes it in place before passing it on.
	 */
	private GmCsErrorIpSourceForm ipForm;

	/**
	 * May be null; each use checks for that first.
	 */
	private Browser browser;

	private MainCtrl mainCtrl;

	private Text realityText;

	public KSMIplocation(Shell parentShell, GmCsErrorIpSourceForm ipForm, Browser browser, MainCtrl mainCtrl)
	{
		super(parentShell);
		this.ipForm = ipForm;
		this.browser = browser;
		this.mainCtrl = mainCtrl;
	}

	@Override
	public void setSize(Shell parentShell)
	{
		parentShell.setText(Messages.visitor_dialog_iplocation);
	}

	@Override
	public void crateLeave(Composite parent)
	{
		Composite top = new Composite(parent, SWT.NONE);
		GridData data = new GridData(GridData.FILL_HORIZONTAL);
		data.heightHint = 38;
		top.setLayoutData(data);
		// INHERIT_FORCE makes the title label draw on top of this background image.
		top.setBackgroundImage(swtResources.getImage(R.code_title2));
		top.setBackgroundMode(SWT.INHERIT_FORCE);
		GridLayout layout = new GridLayout(3, false);
		layout.marginLeft = 8;
		layout.marginRight = 10;
		top.setLayout(layout);

		CLabel titleLabel = projectGuiUtil.createCLabel(top, Messages.base_prompt + "：" + Messages.visitor_dialog_title, R.base_promptGif);
		titleLabel.setLayoutData(new GridData(GridData.FILL, GridData.CENTER, false, true));

		Composite bottom = new Composite(parent, SWT.NONE);
		// Two columns: each row has a right-aligned caption 120 wide and a value 200 wide.
		layout = new GridLayout(2, false);
		layout.marginTop = 8;
		layout.marginBottom = 8;
		layout.marginLeft = 10;
		layout.marginRight = 15;
		bottom.setLayout(layout);

		GridData data1 = new GridData();
		data1.horizontalAlignment = SWT.RIGHT;
		data1.widthHint = 120;
		GridData data2 = new GridData();
		data2.widthHint = 200;


		CLabel label1 = projectGuiUtil.createCLabel(bottom, SWT.RIGHT);
		label1.setLayoutData(data1);
		label1.setText(Messages.visitor_dialog_ip + "：");

		Label value1 = projectGuiUtil.createLabel(bottom, SWT.NONE);
		value1.setLayoutData(data2);
		value1.setText(KSUtil.getString(ipForm.getIp()));

		CLabel label2 = projectGuiUtil.createCLabel(bottom, SWT.RIGHT);
		// copyData gives each control its own GridData, because SWT layout data must not be shared
		// between controls.
		label2.setLayoutData(GridDataFactory.copyData(data1));
		label2.setText(Messages.visitor_dialog_ipcity + "：");

		Label value2 = projectGuiUtil.createLabel(bottom, SWT.NONE);
		value2.setLayoutData(GridDataFactory.copyData(data2));
		value2.setText(KSUtil.getString(ipForm.getProvince()));


		CLabel label3 = projectGuiUtil.createCLabel(bottom, SWT.RIGHT);
		label3.setLayoutData(GridDataFactory.copyData(data1));
		label3.setText(Messages.visitor_dialog_iprealitycity + "：");

		realityText = projectGuiUtil.createText(bottom, SWT.BORDER);
		realityText.setLayoutData(GridDataFactory.copyData(data2));
		realityText.setBackground(swtResources.getColor(R.color_white));

	}

	@Override
	public void addListener()
	{

	}

	/**
	 * Returns the real-city field, which exists only after crateLeave has run.
	 */
	public Text getReality()
	{
		return realityText;
	}

	@Override
	public void saveData()
	{
		// The value is trimmed, so an entry of only spaces counts as empty.
		String value = realityText.getText().trim();
		StringBuilder log = new StringBuilder();
		// Accepts 1 to 50 characters; an empty entry or one of 51 characters adds an error line to
		// log.
		if (value.length() < 1 || value.length() > 50)
		{
			log.append(Messages.visitor_dialog_iprealitycity + '：');
			log.append(KSUtil.getPromptingString(Messages.base_limite_char, "1", "50"));
			log.append('\n');
		}
		// Any collected message blocks the save and appears in a single error dialog; otherwise
		// the form is updated.
		if (log.length() > 0)
			KSPromptDialog.openError(getShell(), log.toString());
		else
		{
			ipForm.setSubProvince(value);
			mainCtrl.updateIpForm(getShell(), ipForm);
			if (browser != null)
				HtmlUtil.setStopTitle(browser);
		}
	}

	@Override
	public boolean close()
	{
		// Runs on every close, including cancel, before the normal close.
		if (browser != null)
			HtmlUtil.setStopTitle(browser);
		return super.close();
	}

}
