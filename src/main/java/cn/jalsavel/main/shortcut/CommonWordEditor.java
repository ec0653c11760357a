/*
 * A non-modal dialog for adding or editing one common phrase. crateLeave builds the category label
 * and the title, hotkey and content fields, and fills them if a form is already set. setForm can
 * supply or replace the phrase later and refreshes the fields only once they exist. saveData
 * checks that title and content are filled, copies the form's identifying fields onto a new
 * CcCommonLangForm along with the edited text, and hands it and this dialog to
 * ShortcutCtrl.saveCommonWord. That controller then uses setBusy and isDisposed.
 */
package cn.jalsavel.main.shortcut;

import cn.jalsavel.cs.maintool.leaveword.LeaveWordDialog;
import cn.jalsavel.cs.util.KSUtil;
import cn.jalsavel.frame.validate.KSValidateDialog;
import cn.jalsavel.main.MainCtrl;
import cn.jalsavel.resource.Messages;
import cn.jalsavel.web.form.commoncfg.CcCommonLangForm;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * 添加、修改常用语的窗口。不阻塞、不模态（可同时编辑几条）：open() 后再 setTitle、setForm。
 * 确定时把改动放在表单的副本上交给 ShortcutCtrl.saveCommonWord，保存成功后由它关闭本窗口。
 */
public class CommonWordEditor extends LeaveWordDialog {

	private final String groupName;
	/**
	 * May be null at construction. It must be set by the time OK is pressed, because saveData
	 * reads it without a check.
	 */
	private CcCommonLangForm form;
	/**
	 * Used by setSize(Shell) when the shell is created. setSize(int, int) only takes effect if it
	 * is called before that.
	 */
	private int width = 560;
	private int height = 460;

	private Label groupLabel;
	private Text titleText;
	private Text hotkeyText;
	private Text contentText;

	/**
	 * @param groupName 所在分类的名称
	 */
	public CommonWordEditor(Shell shell, CcCommonLangForm form, String groupName) {
		super(shell);
		this.form = form;
		this.groupName = groupName;
		// Without blocking, open returns at once. Clearing the APPLICATION_MODAL bit keeps the
		// other windows usable while this one is open.
		setBlockOnOpen(false);
		setShellStyle(getShellStyle() & ~SWT.APPLICATION_MODAL);
	}

	/** 窗口大小，open() 之前调用 */
	public void setSize(int width, int height) {
		this.width = width;
		this.height = height;
	}

	@Override
	public void setSize(Shell shell) {
		shell.setSize(width, height);
		shell.setText(Messages.word_word);
	}

	@Override
	public void crateLeave(Composite parent) {
		Composite content = new Composite(parent, SWT.NONE);
		content.setLayoutData(new GridData(GridData.FILL_BOTH));
		GridLayout layout = new GridLayout(2, false);
		layout.marginWidth = 12;
		layout.marginHeight = 10;
		layout.verticalSpacing = 8;
		content.setLayout(layout);

		projectGuiUtil.createLabel(content, SWT.RIGHT, "分类：");
		groupLabel = projectGuiUtil.createLabel(content, SWT.NONE, KSUtil.getString(groupName));
		groupLabel.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		projectGuiUtil.createLabel(content, SWT.RIGHT, Messages.base_title + "：");
		titleText = projectGuiUtil.createText(content, SWT.BORDER);
		// The Text widgets enforce the length caps: 100 for the title, 20 for the hotkey and 2000
		// for the content.
		titleText.setTextLimit(100);
		titleText.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		projectGuiUtil.createLabel(content, SWT.RIGHT, Messages.base_hotkey + "：");
		hotkeyText = projectGuiUtil.createText(content, SWT.BORDER);
		hotkeyText.setTextLimit(20);
		GridData data = new GridData();
		data.widthHint = 120;
		hotkeyText.setLayoutData(data);

		projectGuiUtil.createLabel(content, SWT.RIGHT, Messages.base_content + "：").setLayoutData(new GridData(SWT.RIGHT, SWT.TOP, false, false));
		contentText = projectGuiUtil.createText(content, SWT.BORDER | SWT.MULTI | SWT.WRAP | SWT.V_SCROLL);
		contentText.setTextLimit(2000);
		contentText.setLayoutData(new GridData(GridData.FILL_BOTH));

		// If no form was given, the fields stay empty until setForm is called.
		if (form != null) showForm();
	}

	@Override
	public void addListener() {
	}

	/** 窗口标题 */
	public void setTitle(String title) {
		setTopTitle(title);
	}

	/** 显示要编辑的常用语 */
	public void setForm(CcCommonLangForm form) {
		this.form = form;
		// Before crateLeave runs, this only stores the form. titleText is the marker that all
		// three fields have been built.
		if (titleText != null && !titleText.isDisposed()) showForm();
	}

	private void showForm() {
		titleText.setText(KSUtil.getString(form.getTitle()));
		hotkeyText.setText(KSUtil.getString(form.getHotkey()));
		contentText.setText(KSUtil.getString(form.getContent()));
		titleText.setFocus();
	}

	@Override
	public void saveData() {
		String title = titleText.getText().trim();
		String content = contentText.getText().trim();
		// The messages are joined so a missing title and missing content are reported together.
		// The trailing whitespace is trimmed before display.
		String message = "";
		if (title.length() == 0) message += KSValidateDialog.requiredMessage(Messages.base_title);
		if (content.length() == 0) message += KSValidateDialog.requiredMessage(Messages.base_content);
		if (message.length() > 0) {
			KSValidateDialog.showMessage(getShell(), message.trim());
			return;
		}
		// A new object is built so the form passed in is never changed here, whatever happens to
		// the save.
		CcCommonLangForm word = new CcCommonLangForm();
		word.setId(form.getId());
		word.setTypeId(form.getTypeId());
		word.setBelongType(form.getBelongType());
		word.setCompCsId(form.getCompCsId());
		word.setLanguageType(form.getLanguageType());
		word.setPreId(form.getPreId());
		word.setAssistHotKey(form.getAssistHotKey());
		word.setClickNum(form.getClickNum());
		word.setTitle(title);
		// The hotkey is optional and may be saved as an empty string.
		word.setHotkey(hotkeyText.getText().trim());
		word.setContent(content);
		MainCtrl.getInstance().getShortcutCtrl().saveCommonWord(this, word);
	}

	/** 保存中显示进度条；可在后台线程调用 */
	public void setBusy(boolean busy) {
		// The controller uses this to show and hide the progress bar while its save runs.
		setProgressBarVisible(busy);
	}

	public boolean isDisposed() {
		Shell shell = getShell();
		return shell == null || shell.isDisposed();
	}
}
