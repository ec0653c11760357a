/*
 * Lets the user check that the page at a given address contains an expected code string. The user
 * types an address and presses the single dialog button. saveData validates the address and passes
 * it to checkCodeAtUrl, which swaps the address row for a result label, shows the progress bar and
 * schedules a background Job. The Job downloads the page with an HTTP GET, tests whether the text
 * contains expectedCode, and posts a Runnable to the display thread that sets the result text,
 * colour and button caption. isTest records whether the result or the address form is showing, and
 * so decides what the next press does.
 */
package cn.jalsavel.cs.setup.phonecode;

import cn.jalsavel.cs.maintool.leaveword.LeaveWordDialog;
import cn.jalsavel.cs.util.Httptools;
import cn.jalsavel.frame.validate.KSValidateDialog;
import cn.jalsavel.frame.validate.KSValidateUtil;
import cn.jalsavel.frame.widgets.KSPromptDialog;
import cn.jalsavel.frame.widgets.KsEnableVisiblePanel;
import cn.jalsavel.resource.Messages;

import org.apache.commons.lang.StringUtils;
import org.apache.http.HttpException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * 手机检测代码
 */
public class PhoneDetectionCode extends LeaveWordDialog {

  /** 检测页面URL */
  private Label urlLabel;

  private Text urlText;

  /** 检测结果 */
  private Label resultLabel;

  /** 检测状态 */
  boolean isTest;

  /** 代码标识(就是检测的字符串，用于判断从指定网址返回的内容是否包含该内容) */
  private String expectedCode;

  /**
   * expectedCode may be null; in that case checkCodeAtUrl rejects every address with the
   * invalid-address message.
   */
  protected PhoneDetectionCode(Shell parentShell,String expectedCode) {
    super(parentShell);
    this.expectedCode = expectedCode;
  }

  /**
   * Clears the inherited showProgress and showButtons flags; crateLeave adds its own progress bar
   * and button through addProgressBarAndButton instead. Maximize and resize are off, so the dialog
   * keeps the fixed size from setSize.
   */
  @Override
  public void setShow() {
    showProgress = false;
    showButtons = false;
    setShowMaxButton(false);
    setResizable(false);
  }

  @Override
  public void crateLeave(Composite parent) {
    Composite topPanel = new Composite(parent, SWT.NONE);
    Image title = swtResources.getImage(R.code_title2);
    GridData gridData = new GridData(GridData.FILL_HORIZONTAL);
    // The banner row is as tall as its background image and spans both grid columns; INHERIT_FORCE
    // lets the tip label draw over the image.
    gridData.heightHint = title.getBounds().height;
    gridData.horizontalSpan = 2;
    topPanel.setLayoutData(gridData);
    topPanel.setBackgroundImage(title);
    topPanel.setBackgroundMode(SWT.INHERIT_FORCE);

    GridLayout layout = new GridLayout(2, false);
    layout.marginLeft = 15;
    layout.marginRight = 10;
    topPanel.setLayout(layout);

    CLabel tipLabel = projectGuiUtil.createCLabel(topPanel, SWT.NONE, Messages.base_prompt + '：' + Messages.code_testcodetip);
    tipLabel.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
    tipLabel.setImage(swtResources.getImage(R.base_promptGif));

    KsEnableVisiblePanel centerPanel = new KsEnableVisiblePanel(parent, SWT.NONE);
    layout = new GridLayout(2, false);
    layout.marginTop = 15;
    layout.marginLeft = 15;
    layout.horizontalSpacing = 10;
    layout.marginRight = 10;
    centerPanel.setLayout(layout);
    centerPanel.setLayoutData(new GridData(GridData.FILL_BOTH));

    urlLabel = projectGuiUtil.createRightLabel(centerPanel, Messages.code_testurl + ":");
    urlText = projectGuiUtil.createText(centerPanel, SWT.BORDER);
    urlText.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
    urlText.setBackground(swtResources.getColor(R.color_white));
    // The prefilled prefix is selected, so typing replaces it; saveData treats the bare prefix as
    // an empty entry.
    urlText.setText("http://");
    urlText.selectAll();
    urlText.setTextLimit(100);

    resultLabel = projectGuiUtil.createLabel(centerPanel, SWT.NONE, Messages.code_correct);
    resultLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
    resultLabel.setForeground(swtResources.getColor(R.color_green0d));
    // Hidden until a check starts, then shown in place of the address row.
    resultLabel.setVisible(false);

    addProgressBarAndButton(parent);
  }

  @Override
  protected void setButtonText() {
    ok.setText(Messages.code_atoncetest);
  }

  @Override
  public void setSize(Shell newShell) {
    newShell.setText(Messages.code_detectionCode);
    newShell.setSize(460, 180);
  }

  @Override
  public void saveData() {
    // One button does both jobs: while a result is shown it goes back to the address form,
    // otherwise it starts a check. isTest flips after either branch, except when the address is
    // empty or invalid and no check starts.
    if (isTest) {
      urlLabel.setVisible(true);
      urlText.setVisible(true);
      resultLabel.setVisible(false);
      urlLabel.getParent().layout();

      ok.setText(Messages.code_atoncetest);
    } else {
      String url = StringUtils.trimToNull(urlText.getText());
      if (url == null || url.equals("http://")) {
        KSPromptDialog.openError(getShell(), KSValidateDialog.requiredMessage(Messages.code_testurl));
        return;
      }
      if (!checkCodeAtUrl(url)) {
        return;
      }
    }
    isTest = !isTest;
  }

  @Override
  public void addListener() {
  }

  private boolean checkCodeAtUrl(final String url) {
    // A malformed address and a missing expected code give the same error; returning false leaves
    // isTest unchanged, so the form stays.
    if (!KSValidateUtil.isUrl(url) || expectedCode == null) {
      KSPromptDialog.openError(getShell(), KSValidateDialog.invalidMessage(Messages.code_testurl));
      return false;
    } else {
      // Resetting the colour to green clears the red left by an earlier failed check.
      resultLabel.setText(Messages.code_atoncetip);
      resultLabel.setForeground(swtResources.getColor(R.color_green0d));

      urlLabel.setVisible(false);
      urlText.setVisible(false);
      resultLabel.setVisible(true);
      // Re-layout so the hidden address widgets give up their space to the result label.
      resultLabel.getParent().layout();

      setProgressBarVisible(true);

      // The download runs off the display thread; saveData flips isTest as soon as the Job is
      // scheduled, not when it finishes.
      new Job("checkUrl") {
        @Override
        protected IStatus run(IProgressMonitor monitor) {
          Runnable runnable = null;
          try {
            String content = Httptools.getStringInputStreamByGet(url, null);
            // A plain substring test: expectedCode appearing anywhere in the response counts as
            // correct.
            if (content.contains(expectedCode)) {
              runnable = new Runnable() {
                @Override
                public void run() {
                  resultLabel.setText(Messages.code_correct);
                  ok.setText(Messages.code_anewtest);
                }
              };
            } else {
              runnable = new Runnable() {
                @Override
                public void run() {
                  resultLabel.setForeground(swtResources.getColor(R.color_red));
                  resultLabel.setText("代码安装错误");
                  ok.setText(Messages.code_anewtest);
                }
              };
            }
          } catch (HttpException e) {
            // An HttpException shows the access-error text in red; other exception types are not
            // caught here.
            runnable = new Runnable() {
              @Override
              public void run() {
                resultLabel.setForeground(swtResources.getColor(R.color_red));
                resultLabel.setText("访问网址出错，请确认网址的正确性！");
                ok.setText(Messages.code_anewtest);
              }
            };
          } finally {
            // The progress bar is hidden whether or not the request threw.
            setProgressBarVisible(false);
          }
          if (runnable != null) {
            // Widgets may only be changed on the display thread, so the chosen update is queued
            // there with asyncExec; the Job does not wait for it.
            urlText.getDisplay().asyncExec(runnable);
          }
          // The Job reports OK whenever it gets here; the outcome is shown only through the label.
          return Status.OK_STATUS;
        }
      }.schedule();
    }
    return true;
  }
}
