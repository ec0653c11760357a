/*
 * Dialog for one code configuration, showing its name and a read-only script tag to embed in a web
 * page, built from the mark by getCodeText. The mark combines the logged-in company id with the
 * codeId of the code's mobile config. The detection dialog is given the same mark to search for.
 * Its buttons open the phone message and code detection dialogs without blocking. The form is
 * stored on the code panel under KS.VALUE so other windows can reach it through
 * getCurCodeComposite.
 */
package cn.jalsavel.cs.setup.generatecode;

import cn.jalsavel.cs.controller.LocalSourceCtrl;
import cn.jalsavel.cs.setup.phonecode.PhoneDetectionCode;
import cn.jalsavel.cs.setup.phonecode.PhoneMessage;
import cn.jalsavel.cs.ui.KSPublicDialog;
import cn.jalsavel.cs.util.Httptools;
import cn.jalsavel.cs.util.KS;
import cn.jalsavel.cs.util.KSUtil;
import cn.jalsavel.resource.Messages;
import cn.jalsavel.web.form.generatecode2.Gc2BasicCfgForm;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * 生成代码窗口：一个代码的名称和装到网页上的代码，从这里打开手机留言设置和代码检测。
 * 代码面板（getCurCodeComposite）的 data "value" 为该代码的 Gc2BasicCfgForm。
 */
public class GenerateCodeShell extends KSPublicDialog {

	/**
	 * Set once in the constructor and fixed for the window's life.
	 */
	private final Gc2BasicCfgForm codeForm;

	/**
	 * Null until createCenter builds it.
	 */
	private Composite codeComposite;

	public GenerateCodeShell(Shell parentShell, Gc2BasicCfgForm codeForm) {
		super(parentShell);
		this.codeForm = codeForm;
	}

	/**
	 * 代码标识：检测代码时在网页中找的字符串，如 "/gc2/1/5.js"（公司 1 的代码 5）。
	 * 代码的 id 是其手机留言设置的 codeId；没有时为 null。
	 */
	public static String getCodeMark(Gc2BasicCfgForm form) {
		// Without a mobile config or codeId there is no mark; callers get null here and an empty
		// string from getCodeText.
		if (form.getMobileCfg() == null || form.getMobileCfg().getCodeId() == null) return null;
		// The company id comes from the logged-in customer info in local memory, not from the
		// form.
		Integer compId = LocalSourceCtrl.getInstance().getLocalMemoryService().getCustomerInfo().getCompId();
		return "/gc2/" + compId + "/" + form.getMobileCfg().getCodeId() + ".js";
	}

	/** 装到网页上的代码 */
	public static String getCodeText(Gc2BasicCfgForm form) {
		String mark = getCodeMark(form);
		// Example: mark "/gc2/1/5.js" gives a script tag whose src is the BS host followed by that
		// mark; a null mark gives "".
		return mark == null ? "" : "<script type=\"text/javascript\" src=\"" + Httptools.getBsHost() + mark + "\"></script>";
	}

	@Override
	public void setSize(Shell shell) {
		shell.setText("生成代码");
		shell.setSize(520, 300);
	}

	@Override
	public void createCenter(Composite parent) {
		codeComposite = new Composite(parent, SWT.NONE);
		codeComposite.setLayoutData(new GridData(GridData.FILL_BOTH));
		// The form is stored under this key so other code can read it back through
		// getCurCodeComposite.
		codeComposite.setData(KS.VALUE, codeForm);
		GridLayout layout = new GridLayout(2, false);
		layout.marginTop = 10;
		layout.marginLeft = 15;
		layout.marginRight = 10;
		codeComposite.setLayout(layout);

		projectGuiUtil.createRightLabel(codeComposite, "代码名称：");
		projectGuiUtil.createLabel(codeComposite, SWT.NONE, KSUtil.getString(codeForm.getCodeName()));
		projectGuiUtil.createRightLabel(codeComposite, "代码：").setLayoutData(new GridData(SWT.RIGHT, SWT.TOP, false, false));
		// Read-only, so the code can be selected and copied but not edited.
		Text codeText = projectGuiUtil.createText(codeComposite, SWT.BORDER | SWT.MULTI | SWT.WRAP | SWT.READ_ONLY);
		codeText.setLayoutData(new GridData(GridData.FILL_BOTH));
		codeText.setText(getCodeText(codeForm));

		Composite tools = new Composite(codeComposite, SWT.NONE);
		GridData data = new GridData(GridData.FILL_HORIZONTAL);
		// Spans both grid columns so the button row sits under the labels and the text.
		data.horizontalSpan = 2;
		tools.setLayoutData(data);
		tools.setLayout(new GridLayout(2, false));
		projectGuiUtil.createButton(tools, SWT.PUSH, Messages.phone_message, new Listener() {
			public void handleEvent(Event event) {
				PhoneMessage phoneMessage = new PhoneMessage(getShell());
				// Non-blocking, so the code window stays usable while this dialog is open.
				phoneMessage.setBlockOnOpen(false);
				phoneMessage.open();
			}
		});
		projectGuiUtil.createButton(tools, SWT.PUSH, Messages.code_detectionCode, new Listener() {
			public void handleEvent(Event event) {
				// The mark is passed as is, and it is null when the code has no mobile config or
				// codeId.
				PhoneDetectionCode detection = new PhoneDetectionCode(getShell(), getCodeMark(codeForm)) {
				};
				detection.setBlockOnOpen(false);
				detection.open();
			}
		});
	}

	@Override
	public void addListener() {
	}

	/** 当前代码的面板，data "value" 为 Gc2BasicCfgForm */
	public Composite getCurCodeComposite() {
		return codeComposite;
	}
}
