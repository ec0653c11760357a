/*
 * Builds the right-hand shortcut area: a toolbar whose items each carry a panel class, above a
 * StackLayout composite that holds four panels and shows one at a time. Clicking an item finds the
 * stack child of exactly that class, brings it to the front and recolors the item labels. The
 * constructor creates the ShortcutCtrl, shows the phrase panel and calls initData. initData starts
 * the phrase downloads and, once those jobs finish, initializes the phrase panel on the UI thread.
 */
package cn.jalsavel.main;

import cn.jalsavel.cs.maintool.orderdalmedico.OrderManageShell;
import cn.jalsavel.cs.micro.KSMicroDatum;
import cn.jalsavel.cs.view.KSCToolBar;
import cn.jalsavel.main.shortcut.KSCommonWord;
import cn.jalsavel.main.shortcut.KSVisitorCard;
import cn.jalsavel.main.shortcut.ShortcutCtrl;
import cn.jalsavel.resource.Messages;
import cn.jalsavel.web.form.individual.PcCustomerInfo;
import cn.jalsavel.web.form.onlinecs.OcVisitorCardForm;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;

/**
 * 主窗口右边的快捷区：上方工具条的各项以所对应面板的类（CLASS 数据）切换下方的面板：
 * 常用语、访客名片、预约单和微信资料。
 */
public class KSShortcut extends KSCToolBar {

	private Composite stack;
	private StackLayout stackLayout;

	private KSCommonWord commonWord;
	private KSVisitorCard visitorCard;
	private KSMicroDatum microDatum;

	private ShortcutCtrl shortcutCtrl;

	public KSShortcut(Composite parent) {
		super(parent);
		// 工具条一行，其余给面板（面板的首选高度不算，免得工具条被挤没）
		getToolBar().setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
		stack = new Composite(this, SWT.NONE);
		GridData data = new GridData(GridData.FILL_BOTH);
		// A height hint of 0 stops the panels' preferred height from crowding out the toolbar;
		// FILL_BOTH still gives the stack all the remaining space.
		data.heightHint = 0;
		stack.setLayoutData(data);
		stackLayout = new StackLayout();
		stack.setLayout(stackLayout);

		// showPanel finds panels by their exact class among the stack's children, so each panel is
		// reachable without a field.
		commonWord = new KSCommonWord(stack, SWT.NONE);
		commonWord.createControls();
		visitorCard = new KSVisitorCard(stack);
		// No reference is kept, but as a child of the stack this panel can still be shown through
		// its class.
		new OrderManageShell(stack);
		microDatum = new KSMicroDatum(stack);

		// The last argument is the panel class, which onItemClick reads back as the CLASS data.
		addItem(Messages.shortcut_word, null, null, null, KSCommonWord.class);
		addItem(Messages.main_card, null, null, null, KSVisitorCard.class);
		addItem("预约单", null, null, null, OrderManageShell.class);
		addItem("微信资料", null, null, null, KSMicroDatum.class);

		// Created after the panels and items exist; initData depends on it.
		shortcutCtrl = new ShortcutCtrl(this);
		showPanel(KSCommonWord.class);
		initData();
	}

	/**
	 * 所属下拉框、名片栏目，下载公司的、我的和上次所选所属的常用语；
	 * 下载完后（主窗口已建好，MainCtrl 取得到 ShortcutCtrl）加载常用语点击次数和最常用列表。
	 */
	@Override
	public void initData() {
		// The keys are the company key "C" and the personal key "P", plus the last-chosen key from
		// config a_cl_f when it is non-empty and not already present. For example, compId 10 and
		// customerId 25 give "10C" and "25P".
		PcCustomerInfo me = shortcutCtrl.getCustomerInfo();
		shortcutCtrl.loadCommonWords();
		shortcutCtrl.refreshVisitorCard();
		List<String> keys = new ArrayList<String>();
		keys.add(me.getCompId() + "C");
		keys.add(me.getCustomerId() + "P");
		String last = myDao.getStringConfigValue("a_cl_f");
		if (last.length() > 0 && !keys.contains(last)) keys.add(last);
		for (String key : keys) {
			shortcutCtrl.downloadCommonWords(key);
		}
		final List<Job> downloads = new ArrayList<Job>();
		// find(null) returns every known job; only the "downloadCommonWord" jobs already scheduled
		// at this point are collected.
		for (Job job : Job.getJobManager().find(null)) {
			if ("downloadCommonWord".equals(job.getName())) downloads.add(job);
		}
		final Display display = getDisplay();
		new Job("shortcutInit") {
			protected IStatus run(IProgressMonitor monitor) {
				try {
					// Waits for each download to finish. An interrupt cancels the job and skips
					// the phrase panel's initData.
					for (Job job : downloads) job.join();
				} catch (InterruptedException e) {
					return Status.CANCEL_STATUS;
				}
				display.asyncExec(new Runnable() {
					public void run() {
						// The area may have been disposed while the downloads ran.
						if (!commonWord.isDisposed()) commonWord.initData();
					}
				});
				return Status.OK_STATUS;
			}
		}.schedule();
	}

	@Override
	public void onItemClick(Composite item) {
		showPanel((Class<?>) item.getData(CLASS));
	}

	/** 把该类的面板放到最前面 */
	public void showPanel(Class<?> panelClass) {
		// Only an exact class match counts, and if several children match, the last one wins.
		Control panel = null;
		for (Control c : stack.getChildren()) {
			if (c.getClass().equals(panelClass)) panel = c;
		}
		// Does nothing when no panel matches or the panel is already on top.
		if (panel != null && stackLayout.topControl != panel) {
			stackLayout.topControl = panel;
			stack.layout();
			// 当前面板的工具条项文字为绿色
			for (Control item : getToolBar().getChildren()) {
				for (Control c : ((Composite) item).getChildren()) {
					// Each toolbar item is cast to Composite. Its CLabel children turn green when
					// the item's CLASS equals the shown panel's class, and black otherwise.
					if (c instanceof CLabel) c.setForeground(swtResources.getColor(panelClass.equals(item.getData(CLASS)) ? R.color_green0 : R.color_black));
				}
			}
		}
	}

	/** 显示网页访客的名片：微信资料在前面时换成访客名片 */
	public void showCard(OcVisitorCardForm card) {
		// Switches only away from the WeChat panel; when the phrase or order panel is on top,
		// nothing changes.
		if (stackLayout.topControl == microDatum) showPanel(KSVisitorCard.class);
	}

	public void showCard(OcVisitorCardForm card, Long recId) {
		showCard(card);
	}

	/** 显示微信访客的资料：访客名片在前面时换成微信资料 */
	public void showMicroCard(String visitorId) {
		// Switches only away from the visitor card panel; any other panel stays in front.
		if (stackLayout.topControl == visitorCard) showPanel(KSMicroDatum.class);
	}

	public KSCommonWord getCommonWord() {
		return commonWord;
	}

	public KSVisitorCard getVisitorCard() {
		return visitorCard;
	}

	public KSMicroDatum getMicroDatum() {
		return microDatum;
	}

	public ShortcutCtrl getShortcutCtrl() {
		return shortcutCtrl;
	}
}
