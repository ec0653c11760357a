/*
 * Imports common phrases from an .xls sheet into the owner chosen by start, and offers the import
 * template for download. crateLeave builds the file field, the browse and template buttons, and
 * the target label. start records the owner type, id and default language and refreshes that
 * label. Pressing OK runs saveData, which passes the trimmed path to importFile. importFile turns
 * the sheet into row XML with toXml, sends it with the owner parameters through
 * ShortcutCtrl.importCommonWords, and on success closes the dialog and reloads that owner's
 * phrases.
 */
package cn.jalsavel.main.shortcut;

import cn.jalsavel.comm.LanguageType;
import cn.jalsavel.cs.excel.CommonXmlDataVo;
import cn.jalsavel.cs.maintool.leaveword.LeaveWordDialog;
import cn.jalsavel.cs.util.FileUtil;
import cn.jalsavel.cs.util.KSUtil;
import cn.jalsavel.frame.contents.KsCommCommandImpl;
import cn.jalsavel.frame.widgets.KSPromptDialog;
import cn.jalsavel.resource.Messages;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * 从 .xls 导入常用语：第一张表、第一行为表头，各列依次为 ShortcutCtrl.getExcelColumns()。
 * 读出的各行转为 XML（&lt;rows&gt;&lt;row&gt;&lt;列名&gt;值&lt;/列名&gt;…），由核心服务 cc_cl_import 导入到
 * start 给的所属（type 1 为公司 compId，0 为个人 compId 即客服 id）；language 是行里没写语言时的语言。
 * 也可从这里下载导入模板。
 */
public class CommonExcel extends LeaveWordDialog {

	/** 核心服务的导入 action */
	public static final String IMPORT_ACTION = "cc_cl_import";

	/**
	 * The controller supplies the column definitions, the template download, the import call and
	 * the reload. The owner fields below are written by start and read by both showTarget and
	 * importFile, so start must run before OK is pressed.
	 */
	private final ShortcutCtrl ctrl;
	private int type;
	private Integer compId;
	private String language;

	private Text fileText;
	/**
	 * Stays null until crateLeave builds the controls; showTarget checks for that.
	 */
	private Label targetLabel;

	public CommonExcel(Shell shell, ShortcutCtrl ctrl) {
		super(shell);
		this.ctrl = ctrl;
	}

	@Override
	public void setSize(Shell shell) {
		shell.setSize(480, 220);
		shell.setText("导入常用语");
	}

	@Override
	public void crateLeave(Composite parent) {
		Composite content = new Composite(parent, SWT.NONE);
		content.setLayoutData(new GridData(GridData.FILL_BOTH));
		GridLayout layout = new GridLayout(3, false);
		layout.marginWidth = 12;
		layout.marginHeight = 10;
		layout.verticalSpacing = 8;
		content.setLayout(layout);

		projectGuiUtil.createLabel(content, SWT.RIGHT, "文件：");
		fileText = projectGuiUtil.createText(content, SWT.BORDER);
		fileText.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		// Browsing only fills the path field. The *.xls filter matches what HSSFWorkbook in toXml
		// can open.
		projectGuiUtil.createButton(content, SWT.PUSH, "浏览…", e -> {
			FileDialog dialog = new FileDialog(getShell(), SWT.OPEN);
			dialog.setFilterExtensions(new String[]{"*.xls"});
			String file = dialog.open();
			if (file != null) fileText.setText(file);
		});

		projectGuiUtil.createLabel(content, SWT.RIGHT, "导入到：");
		targetLabel = projectGuiUtil.createLabel(content, SWT.NONE, "");
		GridData data = new GridData(GridData.FILL_HORIZONTAL);
		data.horizontalSpan = 2;
		targetLabel.setLayoutData(data);

		projectGuiUtil.createLabel(content);
		projectGuiUtil.createButton(content, SWT.PUSH, "下载导入模板", e -> {
			String file = FileUtil.openFileDialog(getShell(), new String[]{"*.xls"}, "常用语导入模板.xls", Messages.base_file_exists);
			// A null result means no file was chosen, so nothing is downloaded.
			if (file != null) ctrl.downloadTemplet(getShell(), file);
		});
		// Needed because start may run before the controls exist, and in that case its own
		// showTarget call returns early.
		showTarget();
	}

	@Override
	protected void setButtonText() {
		ok.setText("导入");
	}

	@Override
	public void addListener() {
	}

	/**
	 * @param type 1 导入为公司的，0 为个人的
	 * @param compId 公司 id，或（个人时）客服 id
	 * @param language 默认语言
	 */
	public void start(int type, Integer compId, String language) {
		this.type = type;
		this.compId = compId;
		this.language = language;
		showTarget();
	}

	private void showTarget() {
		if (targetLabel == null || targetLabel.isDisposed()) return;
		// Type 1 shows the shared-owner label. Any other type looks up the name registered for
		// compId.
		String owner = type == 1 ? Messages.base_communal : KSUtil.getString(ctrl.localMemoryService.getCustomerName(compId));
		String lang = KSUtil.getString(language);
		// Swaps the language code for its display name. If no LanguageType value matches, the raw
		// code is shown; a null language matches nothing.
		for (LanguageType lt : LanguageType.values()) {
			if (lt.getValue().equals(language)) lang = lt.getName();
		}
		targetLabel.setText(owner + "    默认语言：" + lang);
	}

	@Override
	public void saveData() {
		// An empty path is not caught here; toXml turns it into a FileNotFoundException, which
		// shows the file-not-found message.
		importFile(fileText.getText().trim());
	}

	/** 读文件并导入；成功后重新下载该所属的常用语 */
	public void importFile(String fileName) {
		String xml;
		try {
			xml = toXml(fileName, ctrl.getExcelColumns());
		} catch (FileNotFoundException e) {
			KSPromptDialog.openError(getShell(), Messages.base_import_filenotfound);
			return;
		} catch (Exception e) {
			KSPromptDialog.openError(getShell(), e.getMessage());
			return;
		}
		Map<String, Object> parms = new HashMap<String, Object>();
		parms.put("belongType", type);
		parms.put("compCsId", compId);
		parms.put("languageType", language);
		parms.put("xml", xml);
		setProgressBarVisible(true);
		// Reload key for the owner: compId 12 with type 1 gives "12C", and with type 0 gives
		// "12P". CommonWordMenu checks ownerKey for "P" in the same way.
		final String key = compId + (type == 1 ? "C" : "P");
		ctrl.importCommonWords(IMPORT_ACTION, parms, new KsCommCommandImpl(this) {
			@Override
			public void onSuccess(Object result) {
				// The parent shell is taken first because the success prompt is shown there, after
				// this dialog has closed.
				Shell parent = getParentShell();
				close();
				ctrl.reDownloadCommonWords(key);
				KSPromptDialog.openSuccess(parent, "导入完成，共导入 " + result + " 条常用语");
			}
		});
	}

	/**
	 * 表中各行转为 XML；空行跳过。分类编号和分类名称必填，整数列须为整数。
	 */
	static String toXml(String fileName, CommonXmlDataVo[] columns) throws IOException {
		// An empty name is reported as file-not-found, not as a generic I/O error.
		if (fileName.length() == 0) throw new FileNotFoundException(fileName);
		StringBuilder xml = new StringBuilder("<rows>");
		DataFormatter formatter = new DataFormatter();
		// try-with-resources closes the workbook and the stream even when a row check throws
		// partway through.
		try (InputStream in = new FileInputStream(fileName); HSSFWorkbook workbook = new HSSFWorkbook(in)) {
			Sheet sheet = workbook.getSheetAt(0);
			// Row 0 is the header. getLastRowNum is a zero-based inclusive index, which is why the
			// loop uses <=.
			for (int r = 1; r <= sheet.getLastRowNum(); r++) {
				Row row = sheet.getRow(r);
				// Rows that were never written come back as null and are skipped.
				if (row == null) continue;
				StringBuilder fields = new StringBuilder();
				Map<String, String> values = new HashMap<String, String>();
				// Sheet column i maps to columns[i]. Cells past columns.length are ignored.
				for (int i = 0; i < columns.length; i++) {
					Cell cell = row.getCell(i);
					// DataFormatter gives the text as it is displayed. Blank cells are left out of
					// the row XML rather than written as empty elements.
					String value = cell == null ? "" : formatter.formatCellValue(cell).trim();
					if (value.length() == 0) continue;
					if (Integer.class.equals(columns[i].getType())) {
						// Numeric cells are cast to int, which truncates: 3.7 becomes 3. Text
						// cells are parsed by KSUtil.getInteger, and a null result aborts the
						// whole import. The message gives the 1-based row, so index 4 is reported
						// as row 5.
						Integer number = cell.getCellType() == CellType.NUMERIC ? Integer.valueOf((int) cell.getNumericCellValue()) : KSUtil.getInteger(value);
						if (number == null) throw new IOException("第 " + (r + 1) + " 行的“" + columns[i].getLabel() + "”应为整数：" + value);
						value = number.toString();
					}
					// values records which columns this row filled, for the required-field check
					// below.
					values.put(columns[i].getName(), value);
					// Only the value is XML-escaped. The element names are the column names as
					// given.
					fields.append('<').append(columns[i].getName()).append('>').append(StringEscapeUtils.escapeXml(value))
							.append("</").append(columns[i].getName()).append('>');
				}
				// A row with every cell blank is skipped, not rejected.
				if (values.isEmpty()) continue;
				for (CommonXmlDataVo column : columns) {
					// typeNo and typeName are required only if they appear in columns. Throwing
					// here aborts before anything is sent, so no part of the sheet is imported.
					if (("typeNo".equals(column.getName()) || "typeName".equals(column.getName())) && !values.containsKey(column.getName())) {
						throw new IOException("第 " + (r + 1) + " 行：" + column.getLabel() + "不能为空");
					}
				}
				xml.append("<row>").append(fields).append("</row>");
			}
		}
		// A sheet with no data rows gives "<rows></rows>".
		return xml.append("</rows>").toString();
	}

	/**
	 * True before the dialog is opened, when there is no shell, and after it is closed.
	 */
	public boolean isDisposed() {
		Shell shell = getShell();
		return shell == null || shell.isDisposed();
	}
}
