/*
 * Edits the mobile leave-message settings of the current generated code through a local HTML page
 * shown in an embedded Browser. addListener and initData take a Gc2MobileCfgForm from the "value"
 * data of the current code composite. refreshData pushes the form's fields into the page through
 * its setValue function, but only once the form is present and the page has loaded; whichever of
 * the two comes last triggers the push. On save, saveOrUpate reads each field back through
 * getValue, validates it, and sends a leavewordSet action only if something differs from the form.
 * On success it updates the form and closes.
 */
package cn.jalsavel.cs.setup.phonecode;

import cn.jalsavel.constant.GcConstant;
import cn.jalsavel.cs.setup.SetData;
import cn.jalsavel.cs.setup.generatecode.GenerateCodePopup;
import cn.jalsavel.cs.util.FileUtil;
import cn.jalsavel.cs.util.KSUtil;
import cn.jalsavel.frame.contents.KsCommCommandImpl;
import cn.jalsavel.frame.validate.KSValidateDialog;
import cn.jalsavel.frame.validate.KSValidateUtil;
import cn.jalsavel.frame.widgets.KSPromptDialog;
import cn.jalsavel.resource.Messages;
import cn.jalsavel.web.form.generatecode2.Gc2BasicCfgForm;
import cn.jalsavel.web.form.generatecode2.Gc2MobileCfgForm;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.browser.ProgressAdapter;
import org.eclipse.swt.browser.ProgressEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Shell;

/**
 * 手机留言
 */
public class PhoneMessage extends GenerateCodePopup implements SetData {

	/** 浏览器控件 */
	private Browser browser;

	/**　已经载页了 */
	private boolean pageLoaded;

	/**
	 * Null until initData finds a config, and reset there, so a save with no config stops with the
	 * no-data error.
	 */
	private Gc2MobileCfgForm mobileCfg;

	public PhoneMessage(Shell parentShell) {
		super(parentShell);
	}

	@Override
	public void createContentsCode(Composite parent) {
		createTitlePanel(parent);

		Composite mainPanel = new Composite(parent, SWT.NONE);
		mainPanel.setLayoutData(new GridData(GridData.FILL_BOTH));
		mainPanel.setLayout(frameUtil.createGridLayout(3));

		/** 创建手机留言页面 */
		browser = new Browser(mainPanel, SWT.NONE);
		browser.setLayoutData(new GridData(GridData.FILL_BOTH));
		browser.addProgressListener(new ProgressAdapter() {
			public void completed(ProgressEvent event) {
				// completed can fire more than once; the flag limits the automatic push to the
				// first load, after which pageLoaded stays true for refreshData.
				if(!pageLoaded) {
					pageLoaded = true;
					refreshData();
				}
			}
		});
		// The URL is built from the path, e.g. file:/C:/app/plugins/phoneLeave.html on Windows and
		// file:/opt/app/plugins/phoneLeave.html on Linux.
		browser.setUrl(new java.io.File(FileUtil.getAppPath(), "plugins/phoneLeave.html").toURI().toString());
	}

	@Override
	public void setSize(Shell newShell) {
		newShell.setSize(760, 560);
		newShell.setText(Messages.phone_message);
		showLanguage = false;
	}

	@Override
	public void addListener() {
		//获取数据
		Composite generateComp = getCurCodeShell().getCurCodeComposite();
		// Labels the location with the code name and this dialog's title when the form exists;
		// initData reports the missing case itself.
		if(generateComp != null) {
			Gc2BasicCfgForm basicCfgForm = (Gc2BasicCfgForm) generateComp.getData("value");
			if(basicCfgForm != null) {
				setCurPosition(new String[] { basicCfgForm.getCodeName(), Messages.phone_message });
			}
		}
		initData();
	}

	/**
	 * 初始化数据
	 */
	@Override
	public void initData() {
		// Cleared first so an earlier config is not kept when the current code has none.
		mobileCfg = null;
		Composite generateComp = getCurCodeShell().getCurCodeComposite();
		if(generateComp == null) {
		  KSPromptDialog.openError(getShellKs(), Messages.err_gc_noinitdata, true);
      return ;
		}
		Gc2BasicCfgForm basicCfgForm = (Gc2BasicCfgForm) generateComp.getData("value");
		if(basicCfgForm == null) {
		  KSPromptDialog.openError(getShellKs(), Messages.err_gc_noinitdata, true);
		  return ;
		}
		mobileCfg = basicCfgForm.getMobileCfg();
		// If the page has not loaded yet, this call does nothing and the progress listener pushes
		// the values later.
		if(mobileCfg != null) {
			refreshData();
		}
	}

	private void setJsValue(String key, String value) {
		String param = "";
		if(value != null) {
			// Backslashes are doubled first so the backslashes added for CR, LF and quotes are not
			// doubled again; for example, it's becomes it\'s inside the single-quoted JS string.
			// The key is inserted unescaped.
			param = value.replace("\\", "\\\\").replace("\r", "\\r").replace("\n",
									"\\n").replace("'", "\\'");
		}
		browser.execute("setValue('" + key + "','" + param + "')");
	}

	private String getJsValue(String key) {
		String obj = (String) browser.evaluate("return getValue('" + key + "')");
		// Blank page values come back as null; the required check and the comparisons below see
		// that null.
		return StringUtils.trimToNull(obj);
	}

	@Override
	public void refreshData() {
		if(mobileCfg != null && pageLoaded) {
			setJsValue("leaveTitle", mobileCfg.getLeaveTitle());
			setJsValue("leavePhone", mobileCfg.getLeavePhone());
			setJsValue("leaveEmail", mobileCfg.getLeaveEmail());
			setJsValue("leaveSMS", mobileCfg.getLeaveSMS());
			setJsValue("leavePhoneType", String.valueOf(KSUtil.getInt(mobileCfg
					.getLeavePhoneType())));
			// The comma-separated list becomes a JS array literal, so "name,phone" is sent as
			// ['name','phone']; the items are not escaped.
			browser.execute("setValue('leaveField',['"
					+ KSUtil.getString(mobileCfg.getLeaveField()).replace(",", "','")
					+ "'])");
			browser.execute("setValue('leaveRequired',['"
					+ KSUtil.getString(mobileCfg.getLeaveRequired()).replace(",",
							"','") + "'])");
			// String.valueOf turns a null name into the text "null". The name gets the same
			// escaping as setJsValue, is assigned to the page's compName, and then both view
			// checks run.
			String compName = String.valueOf(getCurCtrl().getCompName()).replace("\\", "\\\\")
					.replace("\r", "\\r").replace("\n", "\\n").replace("'", "\\'");
			browser.execute("compName='"+compName+"';checkFieldView();checkRequiredView();");
		}
	}

	@Override
	public void saveData() {
		saveOrUpate();
	}

	@Override
  public boolean saveOrUpate() {
    Map<String, Object> params = new HashMap<String, Object>();
    boolean flag = false;
    // Without a mobile config there is nothing to compare with and no code to save to.
    if(mobileCfg == null) {
      KSPromptDialog.openError(getShellKs(), Messages.err_gc_noinitdata, true);
      return false;
    }

    // The title is required and may be at most 100 characters.
    String leaveTitle = getJsValue("leaveTitle");
    if(leaveTitle == null) {
      KSValidateDialog.showError(this.getShell(), KSValidateDialog.requiredMessage(Messages.phone_firm));
      return false;
    }
    if(!KSValidateUtil.checkMaxLength(leaveTitle, 100)) {
      KSValidateDialog.showError(this.getShell(), KSValidateDialog
          .maxLengthMessage(Messages.phone_firm, 100));
      return false;
    }
    if(!KSUtil.eq(leaveTitle, mobileCfg.getLeaveTitle())) {
      flag = true;
    }
    params.put("leaveTitle", leaveTitle);
    // The phone setting is sent from the stored form, not read back from the page.
    params.put("leavePhone", mobileCfg.getLeavePhone());

    String leaveField = getJsValue("leaveField");
    if(!KSUtil.eq(leaveField, mobileCfg.getLeaveField())) {
      flag = true;
    }
    params.put("leaveField", leaveField);

    String leaveRequired = getJsValue("leaveRequired");
    if(!KSUtil.eq(leaveRequired, mobileCfg.getLeaveRequired())) {
      flag = true;
    }
    params.put("leaveRequired", leaveRequired);

    String leavePhoneType = getJsValue("leavePhoneType");
    if(!KSUtil.eq(leavePhoneType, mobileCfg.getLeavePhoneType())) {
      flag = true;
    }
    params.put("leavePhoneType", leavePhoneType);

    String leaveEmail = getJsValue("leaveEmail");
    if(!KSUtil.eq(leaveEmail, mobileCfg.getLeaveEmail())) {
      // Length is checked only when the email changed, so an unchanged stored value passes even if
      // it is over 200.
      if(!KSValidateUtil.checkMaxLength(leaveEmail, 200)) {
        KSValidateDialog.showError(this.getShell(), KSValidateDialog.maxLengthMessage(Messages.phone_sendEiaml, 200));
        return false;
      }
      flag = true;
    }

    params.put("leaveEmail", leaveEmail);

    String leaveSMS = getJsValue("leaveSMS");
    if(!KSUtil.eq(leaveSMS, mobileCfg.getLeaveSMS())) {
      if(leaveSMS != null) {
        // ASCII and full-width spaces are removed before the length check, so the 100-character
        // limit counts only the other characters.
        leaveSMS = leaveSMS.replaceAll(" |　", "");
        if(!KSValidateUtil.checkMaxLength(leaveSMS, 100)) {
          KSValidateDialog.showError(this.getShell(), KSValidateDialog.maxLengthMessage(Messages.rk_sendphone, 100));
          return false;
        }
        // Each line must be a phone number. Bad lines are joined with 、, the trailing separator is
        // dropped and the error text is appended, so bad lines a and b give a、b followed by that
        // text.
        String[] items =  leaveSMS.split("(\r|\n)+");
        StringBuilder builder = new StringBuilder();
        for(String item : items) {
          if(!KSValidateUtil.isPhone(item)) {
            builder.append(item).append("、");
          }
        }
        if(builder.length() >0) {
          builder.deleteCharAt(builder.length() - 1).append(Messages.rk_phoneerror2);
          KSValidateDialog.showError(this.getShell(), builder.toString());
          return false;
        }
      }
      flag = true;
    }
    params.put("leaveSMS", leaveSMS);

    // If nothing changed, the dialog closes without contacting the server.
    if(flag) {
      params.put("codeId", mobileCfg.getCodeId());
      // The dialog stays open until the server answers, and saveOrUpate returns true as soon as
      // the request is sent. onSuccess copies the sent values into mobileCfg, so a later
      // comparison sees them as unchanged.
      getCurCtrl().sendAction(params,
        GcConstant.PhoneGCAction.leavewordSet, this, new KsCommCommandImpl(this) {
           @Override
           public void onSuccess(Object t) {
            mobileCfg.setLeaveTitle((String) params.get("leaveTitle"));
            mobileCfg.setLeavePhone((String) params.get("leavePhone"));
            mobileCfg.setLeaveField((String) params.get("leaveField"));
            mobileCfg.setLeaveRequired((String) params.get("leaveRequired"));
            // The phone type read from the page as a string is stored back as an Integer.
            mobileCfg.setLeavePhoneType(KSUtil.getInteger(params
                    .get("leavePhoneType")));
            mobileCfg.setLeaveEmail((String) params.get("leaveEmail"));
            mobileCfg.setLeaveSMS((String) params.get("leaveSMS"));

            PhoneMessage.this.close();
          }
        });
    }else {
      close();
    }
    return true;
  }

  @Override
  public String doValidate() {
		return null;
	}
}
