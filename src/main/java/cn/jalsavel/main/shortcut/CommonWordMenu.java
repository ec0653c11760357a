/*
 * Builds a new context menu on each right click and shows it at the cursor. popup disposes the
 * previous menu and reads the clicked item's value. A phrase gets entries to add, modify, delete,
 * move, copy and paste; a category gets entries to add, create a sub-category, rename, delete,
 * move, paste and export. Every menu ends with new top-level category and import. Actions run
 * later through add's listener. By then the tree may have been rebuilt, so row finds the live item
 * by id and neighbour recomputes the move target.
 */
package cn.jalsavel.main.shortcut;

import cn.jalsavel.cs.util.KS;
import cn.jalsavel.cs.util.KSUtil;
import cn.jalsavel.cs.util.PrintInfoUtil;
import cn.jalsavel.frame.ResourceInterface;
import cn.jalsavel.resource.Messages;
import cn.jalsavel.web.form.commoncfg.CcCommonLangForm;
import cn.jalsavel.web.form.commoncfg.CcCommonLangTypeForm;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;

/**
 * 常用语树的右键菜单。KSCommonWord 在右键按下时（已确认有维护该所属的权限）调用 popup，
 * 这里按所选的项建菜单，在鼠标处弹出（GTK 在按下之前就弹出树的菜单，设为树的菜单就晚了一次）。
 */
public class CommonWordMenu implements ResourceInterface {

	private final Tree tree;
	private final KSCommonWord view;
	/**
	 * Only the most recent menu is kept; the next popup disposes it first.
	 */
	private Menu menu;

	public CommonWordMenu(Tree tree, KSCommonWord view) {
		this.tree = tree;
		this.view = view;
	}

	/**
	 * @param item 所选的项，可为 null（空白处）
	 * @param ownerKey 当前的所属，见 KSCommonWord.getOwnerKey
	 */
	public void popup(final TreeItem item, String ownerKey) {
		if (menu != null && !menu.isDisposed()) menu.dispose();
		menu = new Menu(tree);
		final ShortcutCtrl ctrl = view.getShortcutCtrl();
		final Shell shell = tree.getShell();
		// A blank area or a disposed item yields null. The menu then holds only the two trailing
		// entries.
		Object value = item == null || item.isDisposed() ? null : item.getData(KS.VALUE);
		// Paste is enabled only when the copied value is a phrase, whether it is offered on a
		// phrase or on a category.
		boolean canPaste = view.getCopiedValue() instanceof CcCommonLangForm;

		if (value instanceof CcCommonLangForm) {
			final CcCommonLangForm word = (CcCommonLangForm) value;
			add(Messages.word_add, true, new Runnable() {
				public void run() {
					// On a phrase the clicked phrase's id is passed as the third argument; the
					// category menu passes null there.
					ctrl.openWordEditor(shell, null, word.getId());
				}
			});
			add(Messages.word_modify, true, new Runnable() {
				public void run() {
					ctrl.openWordEditor(shell, word, null);
				}
			});
			add("删除常用语", true, new Runnable() {
				public void run() {
					delete(word.getTitle());
				}
			});
			new MenuItem(menu, SWT.SEPARATOR);
			// Enablement uses the tree as it is now. The action looks up the neighbour again at
			// click time from the re-resolved row; if that row is gone, null is passed as the
			// target.
			add("上移", neighbour(item, -1) != null, new Runnable() {
				public void run() {
					ctrl.moveCommonWord(word, (CcCommonLangForm) neighbour(row(item, word), -1));
				}
			});
			add("下移", neighbour(item, 1) != null, new Runnable() {
				public void run() {
					ctrl.moveCommonWord(word, (CcCommonLangForm) neighbour(row(item, word), 1));
				}
			});
			new MenuItem(menu, SWT.SEPARATOR);
			add("复制", true, new Runnable() {
				public void run() {
					view.copyItemValue(row(item, word));
				}
			});
			add("粘贴", canPaste, new Runnable() {
				public void run() {
					view.pasteCopiedValue(row(item, word));
				}
			});
			new MenuItem(menu, SWT.SEPARATOR);
		} else if (value instanceof CcCommonLangTypeForm) {
			final CcCommonLangTypeForm type = (CcCommonLangTypeForm) value;
			add(Messages.word_add, true, new Runnable() {
				public void run() {
					ctrl.openWordEditor(shell, null, null);
				}
			});
			add("新建子分类", true, new Runnable() {
				public void run() {
					TreeItem parent = row(item, type);
					// Nothing is created if the category has disappeared since the menu opened.
					if (parent != null) ctrl.addTopLevelType(shell, parent);
				}
			});
			add("重命名", true, new Runnable() {
				public void run() {
					view.startEditingIfValid(row(item, type));
				}
			});
			add("删除分类", true, new Runnable() {
				public void run() {
					delete(type.getContent());
				}
			});
			new MenuItem(menu, SWT.SEPARATOR);
			add("上移", neighbour(item, -1) != null, new Runnable() {
				public void run() {
					ctrl.moveWordType(type, (CcCommonLangTypeForm) neighbour(row(item, type), -1));
				}
			});
			add("下移", neighbour(item, 1) != null, new Runnable() {
				public void run() {
					ctrl.moveWordType(type, (CcCommonLangTypeForm) neighbour(row(item, type), 1));
				}
			});
			new MenuItem(menu, SWT.SEPARATOR);
			add("粘贴", canPaste, new Runnable() {
				public void run() {
					view.pasteCopiedValue(row(item, type));
				}
			});
			add(Messages.word_expword, true, new Runnable() {
				public void run() {
					ctrl.exportWords(shell, row(item, type));
				}
			});
			new MenuItem(menu, SWT.SEPARATOR);
		}
		add(Messages.word_newtype, true, new Runnable() {
			public void run() {
				ctrl.addTopLevelType(shell, null);
			}
		});
		// 导入到当前所属（综合视图时为上次所选的所属），与 ShortcutCtrl.showExcelDialog 取的所属一致
		String belong = KSUtil.isEmpty(ownerKey) ? myDao.getStringConfigValue("a_cl_f") : ownerKey;
		// An owner key containing "P" imports as personal (0), any other as company (1): "12P"
		// gives 0 and "12C" gives 1. An empty ownerKey falls back to the a_cl_f configuration
		// value.
		final int importType = belong.indexOf("P") != -1 ? 0 : 1;
		add("导入常用语", true, new Runnable() {
			public void run() {
				ctrl.showExcelDialog(importType);
			}
		});
		// The menu is placed explicitly at the cursor because it is not attached to the tree.
		menu.setLocation(tree.getDisplay().getCursorLocation());
		menu.setVisible(true);
	}

	private void add(String text, boolean enabled, final Runnable action) {
		MenuItem menuItem = new MenuItem(menu, SWT.PUSH);
		menuItem.setText(text);
		menuItem.setEnabled(enabled);
		menuItem.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event event) {
				try {
					// An exception from an action is logged rather than thrown out of the SWT
					// listener.
					action.run();
				} catch (Exception e) {
					PrintInfoUtil.print("常用语菜单出错！", e);
				}
			}
		});
	}

	/** 同一上级下、同类（分类或常用语）、同所属的前一项（step -1）或后一项（step 1）的值，没有（或 item 为 null）为 null */
	private Object neighbour(TreeItem item, int step) {
		if (item == null) return null;
		TreeItem parent = item.getParentItem();
		TreeItem[] siblings = parent == null ? tree.getItems() : parent.getItems();
		// The "type" data separates categories from phrases, so moves only swap items of the same
		// kind.
		Object kind = item.getData("type");
		int index = -1;
		// The item is matched by identity. If it is not among its siblings, index stays -1 and the
		// search below does not run.
		for (int i = 0; i < siblings.length; i++) {
			if (siblings[i] == item) index = i;
		}
		// Steps outward from the adjacent sibling and skips other kinds or owners, so the target
		// need not be adjacent. With siblings [category A, phrase B, category C], neighbour(C, -1)
		// returns A.
		for (int i = index + step; index >= 0 && i >= 0 && i < siblings.length; i += step) {
			// An item without "type" data never has a neighbour.
			if (kind != null && kind.equals(siblings[i].getData("type")) && owner(item).equals(owner(siblings[i]))) return siblings[i].getData(KS.VALUE);
		}
		return null;
	}

	/** 菜单所为的项；菜单开着时树已刷新、该项已释放的，按值的编号找回新的项（没有了为 null） */
	private TreeItem row(TreeItem item, Object value) {
		// item must be non-null. A disposed one is replaced by the view's current item for the
		// same typeId or id, or null if that is gone.
		if (!item.isDisposed()) return item;
		if (value instanceof CcCommonLangTypeForm) return view.getTypeItems().get(((CcCommonLangTypeForm) value).getTypeId());
		return view.getLangItems().get(((CcCommonLangForm) value).getId());
	}

	/** 分类的所属（belongType 与 compCsId）；常用语随其分类，同一上级下的常用语所属相同 */
	private String owner(TreeItem item) {
		Object value = item.getData(KS.VALUE);
		// Non-categories all give "", so phrases under one parent always compare equal. A category
		// yields strings such as "1/12".
		if (!(value instanceof CcCommonLangTypeForm)) return "";
		return ((CcCommonLangTypeForm) value).getBelongType() + "/" + ((CcCommonLangTypeForm) value).getCompCsId();
	}

	private void delete(String name) {
		MessageBox box = new MessageBox(tree.getShell(), SWT.ICON_QUESTION | SWT.YES | SWT.NO);
		box.setText(Messages.base_prompt);
		box.setMessage("确定删除“" + KSUtil.getString(name) + "”吗？");
		// The name is only for the prompt. The deletion acts on the view's current selection.
		if (box.open() == SWT.YES) view.deleteSelected();
	}
}
