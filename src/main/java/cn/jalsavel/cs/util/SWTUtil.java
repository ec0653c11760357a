/*
 * One shared control factory, reached through getInstance(), that passes each new control through
 * font() to give it the f9 font from the shared SWTResourceManager. Overloads chain down to one
 * base method per control kind, so the font is applied once. Static helpers read and write the
 * data keys the forms rely on: the combo selection index, the text validator, and the text, count
 * and color data of visitor-list tree items. Other helpers fire synthetic events, show placeholder
 * tips and add a copy menu to a Browser.
 */
package cn.jalsavel.cs.util;

import cn.jalsavel.frame.ResourceInterface;
import cn.jalsavel.frame.validate.KSValidateText;
import cn.jalsavel.resource.FontResources;
import cn.jalsavel.resource.KSRName;
import cn.jalsavel.resource.Messages;
import cn.jalsavel.resource.SWTResourceManager;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.eclipse.nebula.widgets.cdatetime.CDateTime;
import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.program.Program;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.swt.widgets.Widget;

/**
 * 控件工厂（projectGuiUtil）及 SWT 静态工具方法
 */
public class SWTUtil {

	/**
	 * Created eagerly; the private constructor keeps this the only instance.
	 */
	private static final SWTUtil instance = new SWTUtil();

	/** 日期控件格式 */
	private static final String DATE_PATTERN = "yyyy-MM-dd";
	/** 日期时间控件格式 */
	private static final String TIME_PATTERN = "yyyy-MM-dd HH:mm:ss";

	/** 表单验证对象的 data 键（SystemFrame.collectValue 读取） */
	private static final String VALIDATE = "validate";

	private SWTUtil() {
	}

	public static SWTUtil getInstance() {
		return instance;
	}

	/**
	 * Both read ResourceInterface's static fields on every call, so the objects those fields hold
	 * at call time are used.
	 */
	private static SWTResourceManager res() {
		return ResourceInterface.swtResources;
	}

	private static KSRName r() {
		return ResourceInterface.R;
	}

	private static Font defaultFont() {
		return res().getFont(FontResources.f9, SWT.NONE);
	}

	/**
	 * Returns its argument, so it can wrap a constructor call and keep the control's concrete
	 * type.
	 */
	private static <T extends Control> T font(T control) {
		control.setFont(defaultFont());
		return control;
	}

	// ---------------------------------------------------------------- 按钮

	public Button createButton(Composite parent, int style) {
		return font(new Button(parent, style));
	}

	/**
	 * @param listener 选中（SWT.Selection）监听，可为 null
	 */
	public Button createButton(Composite parent, int style, String text, Listener listener) {
		Button button = createButton(parent, style);
		button.setText(text);
		if (listener != null) {
			button.addListener(SWT.Selection, listener);
		}
		return button;
	}

	/**
	 * 对话框的默认按钮：回车触发，并获得焦点
	 */
	public Button createFocusButton(Composite parent, String text, Listener listener) {
		Button button = createButton(parent, SWT.PUSH, text, listener);
		// A shell has one default button, so of several focus buttons in a shell, the last one
		// created is the one Enter triggers.
		parent.getShell().setDefaultButton(button);
		button.setFocus();
		return button;
	}

	// ---------------------------------------------------------------- 标签

	public CLabel createCLabel(Composite parent, int style) {
		return font(new CLabel(parent, style));
	}

	public CLabel createCLabel(Composite parent, int style, String text) {
		CLabel label = createCLabel(parent, style);
		label.setText(text);
		return label;
	}

	/** 带图标的提示标签 */
	public CLabel createCLabel(Composite parent, String text, String imageKey) {
		CLabel label = createCLabel(parent, SWT.NONE, text);
		label.setImage(res().getImage(imageKey));
		return label;
	}

	public Label createLabel(Composite parent) {
		return createLabel(parent, SWT.NONE);
	}

	public Label createLabel(Composite parent, int style) {
		return font(new Label(parent, style));
	}

	public Label createLabel(Composite parent, int style, String text) {
		Label label = createLabel(parent, style);
		label.setText(text);
		return label;
	}

	/** 图标标签（如帮助图标），提示文字由调用方设置 */
	public Label createLabel(Composite parent, String imageKey) {
		Label label = createLabel(parent, SWT.NONE);
		label.setImage(res().getImage(imageKey));
		return label;
	}

	/** 可点击的文字链接（手形光标），点击监听由调用方添加 */
	public Label createLabelLink(Composite parent, String text) {
		Label label = createLabel(parent, SWT.NONE, text);
		label.setForeground(res().getColor(r().color_blue));
		label.setCursor(res().getCursor(KS.HAND));
		return label;
	}

	/** 可点击的图标链接，text 作为提示文字 */
	public Label createLabelLink(Composite parent, String imageKey, String text) {
		Label label = createLabel(parent, imageKey);
		label.setToolTipText(text);
		label.setCursor(res().getCursor(KS.HAND));
		return label;
	}

	/** 表单行首的右对齐标签，带 GridData（调用方会修改它） */
	public Label createRightLabel(Composite parent, String text) {
		Label label = createLabel(parent, SWT.RIGHT, text);
		// Non-grabbing, right-aligned and vertically centered, so form labels line up in the first
		// column.
		label.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false));
		return label;
	}

	// ---------------------------------------------------------------- 输入

	/** 只读下拉框（值按选中序号取 data） */
	public Combo createCombo(Composite parent) {
		return createCombo(parent, SWT.READ_ONLY);
	}

	/** 下拉框，带 GridData（调用方会修改它） */
	public Combo createCombo(Composite parent, int style) {
		Combo combo = font(new Combo(parent, style));
		// Each combo gets its own GridData, so a caller changing it affects only that combo.
		combo.setLayoutData(new GridData());
		return combo;
	}

	/** 只读多行文本 */
	public StyledText createStyledText(Composite parent) {
		return font(new StyledText(parent, SWT.MULTI | SWT.WRAP | SWT.READ_ONLY));
	}

	public Text createText(Composite parent, int style) {
		return font(new Text(parent, style));
	}

	/**
	 * @param limit 最大字符数
	 * @param validate 表单验证对象，存为 data "validate"（SystemFrame.collectValue 读取），可为 null
	 */
	public Text createText(Composite parent, int style, int limit, KSValidateText validate) {
		Text text = createText(parent, style);
		text.setTextLimit(limit);
		// Storing null clears any validator set earlier under the same key.
		text.setData(VALIDATE, validate);
		return text;
	}

	public Tree createTree(Composite parent, int style) {
		return font(new Tree(parent, style));
	}

	// ---------------------------------------------------------------- 日期

	/** 日期控件（yyyy-MM-dd） */
	public CDateTime createData(Composite parent, Date date) {
		CDateTime cdt = createDateTime(parent, DATE_PATTERN);
		cdt.setSelection(date);
		return cdt;
	}

	/** 日期时间控件（yyyy-MM-dd HH:mm:ss） */
	public CDateTime createTime(Composite parent, Date date) {
		CDateTime cdt = createDateTime(parent, TIME_PATTERN);
		cdt.setSelection(date);
		return cdt;
	}

	/** 日期时间控件，初值为文本（"" 为空） */
	public CDateTime createTime(Composite parent, String value) {
		CDateTime cdt = createDateTime(parent, TIME_PATTERN);
		cdt.setTextDateAndTime(value, true);
		return cdt;
	}

	private CDateTime createDateTime(Composite parent, String pattern) {
		CDateTime cdt = font(new CDateTime(parent, SWT.BORDER, pattern));
		// The border style and full horizontal fill make the field stretch across its grid cell.
		cdt.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		return cdt;
	}

	/** 日期控件选中的日期（yyyy-MM-dd），未选时为 null */
	public static String getdate(CDateTime cdt) {
		Date date = cdt.getSelection();
		return date == null ? null : new SimpleDateFormat(DATE_PATTERN).format(date);
	}

	// ---------------------------------------------------------------- 静态工具

	/** 只读下拉框选中项的值：data 键为选中序号（"0","1"...），与 SystemFrame 一致 */
	public static Object getComboValue(Combo combo) {
		// The key is the selection index as text: with the third item selected it reads data "2".
		// With nothing selected the index is -1 and the key is "-1".
		return combo.getData(combo.getSelectionIndex() + "");
	}

	/** 用系统默认程序（浏览器）打开网址 */
	public static void programLaunchByIE(String url) {
		Program.launch(url);
	}

	/**
	 * 向控件发送一个事件（如 SWT.FocusOut、SWT.Selection），让其监听按用户操作一样执行。
	 * 树控件的 event.item 为当前选中项。
	 */
	public static void doSwtEvent(Widget widget, int eventType) {
		Event event = new Event();
		// Only trees get an item; for other widgets event.item stays null. notifyListeners fills
		// in the event type and widget, and only listeners already added run.
		if (widget instanceof Tree && ((Tree) widget).getSelectionCount() > 0) {
			event.item = ((Tree) widget).getSelection()[0];
		}
		widget.notifyListeners(eventType, event);
	}

	/** 选中树节点，并展开、滚动使其可见 */
	public static void setTreeItemSelection(TreeItem item) {
		Tree tree = item.getParent();
		tree.setSelection(item);
		// showItem expands collapsed ancestors and scrolls so the item is visible.
		tree.showItem(item);
	}

	/**
	 * 按节点 data 重建对话列表（KSVisitorListOld）节点的文字，并按 data "color"（"#rrggbb"）设前景色。
	 * <ul>
	 * <li>2 分组："text(count)" 加筛选标签 "filter"</li>
	 * <li>3 同事/我的分组："text(count)"，count 为状态文字</li>
	 * <li>4 访客："text" + 消息数 "message" + 等待时间 "waittext"，关键字访客加标记</li>
	 * </ul>
	 */
	public static void setItemText(TreeItem item, int type) {
		// The base text comes from data KS.TEXT, not from the displayed text, so calling this
		// again never stacks suffixes. Example: type 3 with text "Sales" and count "Online" gives
		// "Sales(Online)". Type 2 with count "3" and filter "[new]" gives "Sales(3) [new]". Type 4
		// with message "2" and waittext "5min" gives "Sales2 5min". Any other type keeps only the
		// base text.
		StringBuilder sb = new StringBuilder(KSUtil.getString(item.getData(KS.TEXT)));
		if (type == 2 || type == 3) {
			sb.append("(").append(KSUtil.getString(item.getData("count"))).append(")");
			if (type == 2 && item.getData("filter") != null) {
				sb.append(" ").append(KSUtil.getString(item.getData("filter")));
			}
		} else if (type == 4) {
			sb.append(KSUtil.getString(item.getData("message")));
			if (item.getData("waittext") != null) {
				sb.append(" ").append(KSUtil.getString(item.getData("waittext")));
			}
			// ifsearch is read as text, so Boolean.TRUE and "true" in any case both add the
			// keyword mark.
			if (Boolean.valueOf(KSUtil.getString(item.getData("ifsearch")))) {
				sb.append(" [").append(Messages.ifkeyword).append("]");
			}
		}
		item.setText(sb.toString());
		Object color = item.getData("color");
		// Only a non-empty String counts. Anything else sets null, which restores the default
		// color and clears a color set by an earlier call.
		if (color instanceof String && ((String) color).length() > 0) {
			item.setForeground(res().getColor(SWTResourceManager.value16ToRgb((String) color)));
		} else {
			item.setForeground(null);
		}
	}

	/**
	 * 输入框占位提示：为空时显示灰色 tip，获得焦点时清除，失去焦点仍为空时再显示。
	 * 显示提示时 getText() 等于 tip，调用方据此视为空。
	 */
	public static void addTipFocusListener(final Text text, final String tip) {
		// The tip is shown only if the box starts empty, so a pre-filled value is left alone.
		if (text.getText().length() == 0) {
			showTip(text, tip);
		}
		text.addFocusListener(new FocusListener() {
			public void focusGained(FocusEvent e) {
				// The box is cleared only while it shows exactly the tip, so real input survives
				// gaining focus.
				if (tip.equals(text.getText())) {
					text.setText("");
					text.setForeground(null);
				}
			}

			public void focusLost(FocusEvent e) {
				// The check is trimmed, so whitespace-only input is replaced by the tip when focus
				// leaves.
				if (text.getText().trim().length() == 0) {
					showTip(text, tip);
				}
			}
		});
	}

	private static void showTip(Text text, String tip) {
		text.setText(tip);
		text.setForeground(res().getColor(r().color_gray72));
	}

	/**
	 * 浏览器右键菜单：复制选中的文字（替代浏览器自带菜单）。
	 */
	public static void appendContextMenuJs(final Browser browser) {
		final Menu menu = new Menu(browser);
		final MenuItem copyItem = new MenuItem(menu, SWT.PUSH);
		copyItem.setText(Messages.code_copy);
		menu.addListener(SWT.Show, new Listener() {
			public void handleEvent(Event event) {
				// The script runs each time the menu opens. A non-String result counts as no
				// selection and disables Copy.
				Object selected = browser.evaluate("return window.getSelection().toString();");
				String text = selected instanceof String ? (String) selected : "";
				// The text is kept on the item, so Selection copies what was selected when the
				// menu opened.
				copyItem.setData(KS.TEXT, text);
				copyItem.setEnabled(text.length() > 0);
			}
		});
		copyItem.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event event) {
				// A new Clipboard is made for each copy and disposed right after to release its
				// native resources.
				Clipboard clipboard = new Clipboard(browser.getDisplay());
				clipboard.setContents(new Object[] { copyItem.getData(KS.TEXT) },
						new Transfer[] { TextTransfer.getInstance() });
				clipboard.dispose();
			}
		});
		// Replaces the browser's own context menu with this one.
		browser.setMenu(menu);
	}
}
