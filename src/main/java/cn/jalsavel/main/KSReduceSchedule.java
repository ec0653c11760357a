/*
 * Exports one phrase category and all of its descendant categories to an .xls file while a small
 * non-blocking dialog shows progress. start builds every row on the calling thread from the
 * controller's caches through collectRows and addType. A background Job then writes the header and
 * the rows with POI, and posts the progress updates, the final close and the result prompt back to
 * the captured Display. The dialog must be open before start is called, because start writes into
 * the label and progress bar that crateLeave creates.
 */
package cn.jalsavel.main;

import cn.jalsavel.cs.excel.CommonXmlDataVo;
import cn.jalsavel.cs.maintool.leaveword.LeaveWordDialog;
import cn.jalsavel.cs.util.KSUtil;
import cn.jalsavel.cs.util.PrintInfoUtil;
import cn.jalsavel.frame.widgets.KSPromptDialog;
import cn.jalsavel.main.shortcut.ShortcutCtrl;
import cn.jalsavel.resource.Messages;
import cn.jalsavel.utils.NumberUtils;
import cn.jalsavel.web.form.commoncfg.CcCommonLangForm;
import cn.jalsavel.web.form.commoncfg.CcCommonLangTypeForm;
import cn.jalsavel.web.form.individual.PcCustomerInfo;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.ProgressBar;
import org.eclipse.swt.widgets.Shell;

/**
 * 导出常用语的进度窗口。open() 不阻塞，随后 start(...) 在后台把一个分类（含子分类）的常用语
 * 写成 .xls（表头与各列同 ShortcutCtrl.getExcelColumns()，可再导入），写完关闭并提示。
 * 导出的分类自成一棵树：所选分类的上级分类编号为 0、层级为 1。
 */
public class KSReduceSchedule extends LeaveWordDialog {

	/**
	 * Default shell size, which setSize(Shell) applies; setSize(int, int) replaces it.
	 */
	private int width = 320;
	private int height = 160;
	private Label textLabel;
	private ProgressBar progressBar;

	public KSReduceSchedule(Shell shell) {
		super(shell);
		// The dialog has no buttons and closes itself when the export job ends.
		showButtons = false;
		// Makes open() return at once, so the caller can go on to call start.
		setBlockOnOpen(false);
	}

	public void setSize(int width, int height) {
		this.width = width;
		this.height = height;
	}

	@Override
	public void setSize(Shell shell) {
		shell.setSize(width, height);
		shell.setText(Messages.word_expword);
	}

	@Override
	public void crateLeave(Composite parent) {
		Composite content = new Composite(parent, SWT.NONE);
		content.setLayoutData(new GridData(GridData.FILL_BOTH));
		GridLayout layout = new GridLayout(1, false);
		layout.marginWidth = 16;
		layout.marginHeight = 12;
		content.setLayout(layout);
		// Starts empty; start fills it with the title and the target file name.
		textLabel = projectGuiUtil.createLabel(content, SWT.NONE, "");
		textLabel.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		progressBar = new ProgressBar(content, SWT.SMOOTH);
		progressBar.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
	}

	@Override
	public void addListener() {
	}

	/** 没有按钮 */
	@Override
	public void saveData() {
	}

	/**
	 * @param ctrl 常用语控制器（分类和常用语取自它的缓存）
	 * @param node 要导出的分类（CcCommonLangTypeForm）
	 * @param title 窗口标题
	 * @param fileName 写到的 .xls
	 * @param compId 公司 id
	 * @param language 只导出该语言的常用语；null 为全部
	 */
	public void start(ShortcutCtrl ctrl, Object node, String title, final String fileName, Integer compId, String language) {
		// Each column's name is the key looked up in every row map, and its label becomes the
		// header cell.
		final CommonXmlDataVo[] columns = ctrl.getExcelColumns();
		// All rows are gathered here, before the job starts, so the background thread only reads
		// this list. node must be a CcCommonLangTypeForm, or the cast throws.
		final List<Map<String, Object>> rows = collectRows(ctrl, (CcCommonLangTypeForm) node, compId, language);
		final Shell parent = getParentShell();
		// Display.getCurrent() is null off the UI thread, so start must run on the UI thread for
		// the asyncExec calls below to work.
		final Display display = Display.getCurrent();
		setTopTitle(title);
		textLabel.setText(title + "：" + fileName);
		// addType always adds at least one row, so the maximum equals the row count, and the last
		// selection r + 1 fills the bar.
		progressBar.setMaximum(Math.max(1, rows.size()));
		new Job("exportCommonWord") {
			protected IStatus run(IProgressMonitor monitor) {
				// try-with-resources closes both the workbook and the stream on success and on
				// failure.
				try (HSSFWorkbook workbook = new HSSFWorkbook(); OutputStream out = new FileOutputStream(fileName)) {
					Sheet sheet = workbook.createSheet(Messages.word_word);
					// The header takes row 0, so data row r is written at sheet row r + 1.
					Row header = sheet.createRow(0);
					for (int i = 0; i < columns.length; i++) {
						header.createCell(i).setCellValue(columns[i].getLabel());
					}
					int words = 0;
					for (int r = 0; r < rows.size(); r++) {
						Map<String, Object> values = rows.get(r);
						Row row = sheet.createRow(r + 1);
						for (int i = 0; i < columns.length; i++) {
							Object value = values.get(columns[i].getName());
							// Integer values become numeric cells and other non-null values become
							// text through toString. A null value leaves the cell uncreated; for
							// example, a bare category row has no title cell.
							if (value instanceof Integer) row.createCell(i).setCellValue((Integer) value);
							else if (value != null) row.createCell(i).setCellValue(value.toString());
						}
						// Only phrase rows carry "title", so empty categories are not counted: a
						// root with two phrases and one empty child gives 3 rows but a count of 2.
						if (values.containsKey("title")) words++;
						final int done = r + 1;
						display.asyncExec(new Runnable() {
							public void run() {
								// The dialog may already be closed when this queued update runs.
								if (!progressBar.isDisposed()) progressBar.setSelection(done);
							}
						});
					}
					// The whole workbook reaches the file only after every row has been built.
					workbook.write(out);
					final int count = words;
					display.asyncExec(new Runnable() {
						public void run() {
							close();
							KSPromptDialog.openSuccess(parent, "已导出 " + count + " 条常用语");
						}
					});
				} catch (final Exception e) {
					// The error is logged, and the dialog is then closed and the error shown on
					// the UI thread.
					PrintInfoUtil.print("导出常用语出错！", e);
					display.asyncExec(new Runnable() {
						public void run() {
							close();
							KSPromptDialog.openError(parent, e);
						}
					});
				}
				return Status.OK_STATUS;
			}
		}.schedule();
	}

	/**
	 * 要导出的各行（列名 -> 值）：分类先于其下的子分类，每条常用语一行，
	 * 没有常用语的分类也占一行（常用语各列为空）。
	 */
	private static List<Map<String, Object>> collectRows(ShortcutCtrl ctrl, CcCommonLangTypeForm root, Integer compId, String language) {
		// belongType 1 selects company data, any other value selects personal data. The cache key
		// is the root's compCsId plus "C" or "P"; for example, compCsId 12 on a company category
		// gives "12C". Company words come from the company store, and personal words from the
		// store for that compCsId.
		PcCustomerInfo me = ctrl.getCustomerInfo();
		boolean company = NumberUtils.isValueEqualTo(root.getBelongType(), 1);
		String key = root.getCompCsId() + (company ? "C" : "P");
		List<CcCommonLangTypeForm> types = ctrl.typeCache.getTypesByKey(compId, me.getCustomerId(), key);
		List<CcCommonLangForm> words = company ? ctrl.wordStore.getCompanyWords(compId, me.getCustomerId())
				: ctrl.wordStore.getPersonalWords(compId, me.getCustomerId(), root.getCompCsId());
		List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
		// The root is written with parent number 0 and level 1, so the exported categories form a
		// tree of their own.
		addType(rows, root, 0, 1, company, types, words, language);
		return rows;
	}

	/**
	 * Appends rows depth-first: first this category's matching phrase rows, or one bare category
	 * row, then the subtree of each child in the order of the types list. Children are the types
	 * whose pid equals this type's id. Each child gets this id as pNo and level + 1; a root with
	 * id 3 at level 1 gives its child rows pNo 3 and levelNo 2.
	 */
	private static void addType(List<Map<String, Object>> rows, CcCommonLangTypeForm type, Integer pNo, int level, boolean company,
			List<CcCommonLangTypeForm> types, List<CcCommonLangForm> words, String language) {
		Map<String, Object> typeValues = new HashMap<String, Object>();
		typeValues.put("typeNo", type.getTypeId());
		typeValues.put("typeName", type.getContent());
		typeValues.put("pNo", pNo);
		typeValues.put("levelNo", level);
		typeValues.put("belongType", company ? Messages.base_company : "个人");
		boolean hasWord = false;
		for (CcCommonLangForm word : words) {
			if (!NumberUtils.isBoxedValueEqual(word.getTypeId(), type.getTypeId())) continue;
			// A non-null language keeps only phrases whose languageType equals it.
			if (language != null && !language.equals(word.getLanguageType())) continue;
			// Each phrase row copies the category columns, so every row stands on its own.
			Map<String, Object> values = new HashMap<String, Object>(typeValues);
			values.put("languageType", word.getLanguageType());
			values.put("title", KSUtil.getString(word.getTitle()));
			values.put("content", word.getContent());
			values.put("hotkey", word.getHotkey());
			rows.add(values);
			hasWord = true;
		}
		// A category with no matching phrase still gets its own row, which keeps it in the tree.
		if (!hasWord) rows.add(typeValues);
		for (CcCommonLangTypeForm child : types) {
			if (NumberUtils.isBoxedValueEqual(child.getPid(), type.getTypeId())) {
				addType(rows, child, type.getTypeId(), level + 1, company, types, words, language);
			}
		}
	}
}
