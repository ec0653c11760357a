/*
 * Runs the robot knowledge window. It pages through knowledge entries with conditions in
 * queryParams, which RobotKnowAdvQuery edits in place. Add and edit dialogs work on copies and are
 * tracked in knowDialogs, so saveKnow can find the dialog that owns a form. Add-category dialogs
 * find their owning knowledge dialog by shell. Saves and deletes refresh the list and reload the
 * smart-input entries in the common-words panel. Added categories are appended to the local
 * category cache and passed to the owning dialog.
 */
package cn.jalsavel.cs.controller.maintool;

import cn.jalsavel.comm.QueryResult;
import cn.jalsavel.cs.controller.LocalSourceCtrl;
import cn.jalsavel.cs.maintool.RobotKnowShell;
import cn.jalsavel.cs.maintool.leaveword.LeaveWordDialog;
import cn.jalsavel.cs.maintool.robot.RobotKnowAdd;
import cn.jalsavel.cs.maintool.robot.RobotKnowAdvQuery;
import cn.jalsavel.enums.IncrementServices;
import cn.jalsavel.frame.contents.KsCommCommandImpl;
import cn.jalsavel.frame.validate.KSValidateDialog;
import cn.jalsavel.main.MainCtrl;
import cn.jalsavel.main.shortcut.KSCommonWord;
import cn.jalsavel.resource.Messages;
import cn.jalsavel.service.local.LocalMemoryService;
import cn.jalsavel.web.form.commoncfg.CcRobotKnowForm;
import cn.jalsavel.web.form.commoncfg.CcRobotKnowTypeForm;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.beanutils.BeanMap;
import org.apache.commons.beanutils.BeanUtils;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * 机器人知识库：分页查询、添加、修改、删除知识，添加分类（核心服务 cc_rk_*、cc_rkt_add），
 * 以及给常用语面板的智能输入页加载知识。
 * 查询条件 queryParams 由高级查询窗口 RobotKnowAdvQuery 直接修改，然后调 query()。
 */
public class RobotKnowledgeCtrl extends PagedQueryCtrl<CcRobotKnowForm> {

	private RobotKnowShell shell;

	/** 查询条件：keywords、title、answerContent（"true"/"false"，在哪几项里找）和 content（查询文字） */
	private Map<String, Object> queryParams = new HashMap<String, Object>();

	/** 打开着的添加/修改窗口，按各自编辑的知识（每个窗口一个副本） */
	private Map<CcRobotKnowForm, RobotKnowAdd> knowDialogs = new IdentityHashMap<CcRobotKnowForm, RobotKnowAdd>();

	public RobotKnowledgeCtrl(RobotKnowShell shell) {
		this.shell = shell;
	}

	/** 按当前条件从第一页查询 */
	public void query() {
		queryPage(1);
	}

	/** 查询第 page 页：条件为 queryParams */
	@Override
	public void queryPage(int page) {
		request("cc_rk_query", queryParams, page, shell.getShell());
	}

	@Override
	protected void show(List<CcRobotKnowForm> list) {
		shell.showKnows(list, curPage, totalPage);
	}

	/**
	 * 打开添加（form 为 null）或修改窗口；修改的是 form 的副本，保存成功前列表里的数据不变。
	 */
	public RobotKnowAdd openKnowDialog(CcRobotKnowForm form) {
		CcRobotKnowForm edited = new CcRobotKnowForm();
		if (form != null) {
			try {
				// A failed property copy is rethrown unchecked, and no dialog opens.
				BeanUtils.copyProperties(edited, form);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}
		List<CcRobotKnowTypeForm> types = memory().getRobotKnowTypes();
		// A new entry has no compSiteId, so the dialog gets null there.
		final RobotKnowAdd dialog = new RobotKnowAdd(shell.getShell(), edited.getCompSiteId(), edited, types, this);
		dialog.setBlockOnOpen(false);
		dialog.open();
		// The dialog is registered after open; its dispose listener removes it however the window
		// closes.
		knowDialogs.put(edited, dialog);
		dialog.getShell().addDisposeListener(new DisposeListener() {
			public void widgetDisposed(DisposeEvent e) {
				knowDialogs.remove(edited);
			}
		});
		return dialog;
	}

	/**
	 * 保存知识（RobotKnowAdd 已填好 knowForm 并显示进度条）：没有 id 为添加，否则修改。
	 * 成功后隐藏进度条、关闭该窗口、刷新列表并选中这条，重新加载智能输入；失败时提示错误，窗口保持打开。
	 */
	public void saveKnow(final CcRobotKnowForm knowForm) {
		// The form must be the same object given to openKnowDialog; any other form finds no dialog
		// here.
		final RobotKnowAdd dialog = knowDialogs.get(knowForm);
		KsCommCommandImpl command = new KsCommCommandImpl(dialog) {
			@Override
			public void onSuccess(Object result) {
				CcRobotKnowForm saved = (CcRobotKnowForm) result;
				// The progress bar shown by the dialog is hidden before it closes.
				dialog.setProgressBarVisible(false);
				dialog.close();
				// The saved id is marked before re-querying so the new page can select it. A new
				// entry goes back to page 1, and an edit refreshes the current page.
				if (!shell.getShell().isDisposed()) {
					shell.setSelectedId(saved.getId());
					// 新的排在最前面，回到第一页
					if (knowForm.getId() == null) query();
					else refresh();
				}
				// Smart input reloads even when the list window has closed.
				loadSmartInput(shell.getCommonWord());
			}
		};
		// There is no busy flag here; the dialog's own progress bar shows the wait.
		MainCtrl.request(knowForm.getId() == null ? "cc_rk_add" : "cc_rk_update", new BeanMap(knowForm), command);
	}

	/** 删除这些知识，成功后刷新列表和智能输入 */
	public void deleteKnows(List<CcRobotKnowForm> forms) {
		// An empty selection sends nothing.
		if (forms.isEmpty()) return;
		// Ids are joined with commas, for example 3,7,12.
		StringBuilder ids = new StringBuilder();
		for (CcRobotKnowForm form : forms) {
			if (ids.length() > 0) ids.append(',');
			ids.append(form.getId());
		}
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("ids", ids.toString());
		KsCommCommandImpl command = new KsCommCommandImpl(shell.getShell()) {
			@Override
			public void onSuccess(Object result) {
				if (!shell.getShell().isDisposed()) refresh();
				loadSmartInput(shell.getCommonWord());
			}
		};
		command.setBusy(true);
		MainCtrl.request("cc_rk_delete", params, command);
	}

	/** 打开高级查询窗口，确定后按其条件查询 */
	public RobotKnowAdvQuery openAdvQuery() {
		RobotKnowAdvQuery query = new RobotKnowAdvQuery(shell.getShell(), queryParams, this);
		query.setBlockOnOpen(false);
		query.open();
		return query;
	}

	/**
	 * 打开分类窗口（operate 1：添加，目前唯一的用法），parent 为添加/修改知识的窗口；
	 * 保存成功后新分类记入本地缓存，并通过 RobotKnowAdd.addNewType 交给该窗口（选中它）。
	 */
	public TypeDialog openTypeDialog(Shell parent, int operate, CcRobotKnowTypeForm typeForm) {
		RobotKnowAdd owner = null;
		// The owner is the open knowledge dialog whose shell is the parent. If none matches, owner
		// stays null and the new category is only cached.
		for (RobotKnowAdd dialog : knowDialogs.values()) {
			if (dialog.getShell() == parent) owner = dialog;
		}
		TypeDialog dialog = new TypeDialog(parent, owner, typeForm);
		dialog.setBlockOnOpen(false);
		dialog.open();
		return dialog;
	}

	/** 添加分类：cc_rkt_add（categoryName），回复新分类 */
	void saveType(final TypeDialog dialog, final RobotKnowAdd owner, CcRobotKnowTypeForm typeForm) {
		KsCommCommandImpl command = new KsCommCommandImpl(dialog) {
			@Override
			public void onSuccess(Object result) {
				CcRobotKnowTypeForm saved = (CcRobotKnowTypeForm) result;
				dialog.close();
				LocalMemoryService memory = memory();
				// The cached list is copied, appended to and stored back, not changed in place; a
				// null cache starts a new list.
				List<CcRobotKnowTypeForm> types = memory.getRobotKnowTypes();
				types = types == null ? new ArrayList<CcRobotKnowTypeForm>() : new ArrayList<CcRobotKnowTypeForm>(types);
				types.add(saved);
				memory.setRobotKnowTypes(types);
				// The owner may have closed meanwhile; then the new category is only cached.
				if (owner != null && owner.getShell() != null) owner.addNewType(saved);
			}
		};
		command.setBusy(true);
		MainCtrl.request("cc_rkt_add", new BeanMap(typeForm), command);
	}

	/**
	 * 给常用语面板的智能输入页加载公司的全部知识（commonWord.showRobotKnows）。
	 * 只有公司买了智能输入（AF_OC_AUTOINPUT、AF_OC_AUTOTG）时才下载。
	 */
	@SuppressWarnings("unchecked")
	public static void loadSmartInput(final KSCommonWord commonWord) {
		LocalMemoryService memory = memory();
		// Nothing is loaded without a panel or unless both smart-input services are configured.
		if (commonWord == null || !memory.isConfigSet(IncrementServices.AF_OC_AUTOINPUT.name())
				|| !memory.isConfigSet(IncrementServices.AF_OC_AUTOTG.name())) {
			return;
		}
		// An empty condition map is sent with no curPage or pageSize.
		MainCtrl.request("cc_rk_query", new HashMap<String, Object>(), new KsCommCommandImpl(commonWord) {
			@Override
			public void onSuccess(Object result) {
				// The reply's rows go to the panel only while it is undisposed.
				if (!commonWord.isDisposed()) commonWord.showRobotKnows(((QueryResult<CcRobotKnowForm>) result).getResultlist());
			}
		});
	}

	private static LocalMemoryService memory() {
		return LocalSourceCtrl.getInstance().getLocalMemoryService();
	}

	/** 添加分类的窗口：一个分类名称输入框 */
	public class TypeDialog extends LeaveWordDialog {

		private RobotKnowAdd owner;
		private CcRobotKnowTypeForm typeForm;
		private Text nameText;

		TypeDialog(Shell parentShell, RobotKnowAdd owner, CcRobotKnowTypeForm typeForm) {
			super(parentShell);
			this.owner = owner;
			this.typeForm = typeForm;
		}

		@Override
		public void setSize(Shell shell) {
			shell.setText(Messages.rk_addtype);
			// The dialog has a fixed size.
			shell.setSize(360, 160);
		}

		@Override
		public void crateLeave(Composite parent) {
			Composite composite = new Composite(parent, SWT.NONE);
			composite.setLayoutData(new GridData(GridData.FILL_BOTH));
			GridLayout layout = new GridLayout(2, false);
			layout.marginTop = 15;
			layout.marginLeft = 15;
			layout.marginRight = 20;
			composite.setLayout(layout);
			projectGuiUtil.createRightLabel(composite, Messages.rk_type + "：");
			nameText = projectGuiUtil.createText(composite, SWT.BORDER, 50, null);
			nameText.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
			nameText.setBackground(swtResources.getColor(R.color_white));
			// The field must exist before initData fills it, which is why initData is called here
			// at the end of building.
			initData();
		}

		@Override
		public void initData() {
			// A null category name shows as an empty field.
			nameText.setText(typeForm.getCategoryName() == null ? "" : typeForm.getCategoryName());
		}

		@Override
		public void saveData() {
			String name = nameText.getText().trim();
			// A blank or whitespace-only name is rejected with a message, and nothing is sent.
			if (name.length() == 0) {
				KSValidateDialog.showMessage(getShell(), KSValidateDialog.getRequiredMessage(Messages.rk_type));
				return;
			}
			// The name is written into the caller's typeForm before it is sent.
			typeForm.setCategoryName(name);
			saveType(this, owner, typeForm);
		}

		@Override
		public void addListener() {
		}
	}
}
