/*
 * Abstract SWT panel base. Its constructor sets a zero-margin single-column grid, then calls
 * createToolBar and createContent on itself in that order, so the toolbar sits above the content.
 * The other methods are empty defaults, and saveOrUpate returns false.
 */
package cn.jalsavel.cs.ui;

import cn.jalsavel.frame.ResourceUiInterface;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;

/**
 * 公共面板。构造时依次调用 createToolBar(this) 和 createContent(this)，
 * 子类覆盖其中需要的一个或两个。面板使用无边距的单列 GridLayout。
 */
public abstract class PublicShell extends Composite implements ResourceUiInterface {

	/** 工具栏项上保存其对应面板类的 data 键 */
	public static final String CLASS = "class";
	/** 工具栏项上保存其文字（或其内容面板）的 data 键 */
	public static final String ITEM_KEY = "item";

	public PublicShell(Composite parent) {
		super(parent, SWT.NONE);
		GridLayout layout = new GridLayout();
		layout.marginHeight = 0;
		layout.marginWidth = 0;
		layout.horizontalSpacing = 0;
		layout.verticalSpacing = 0;
		setLayout(layout);
		// Both run inside this constructor, before any subclass field initializers, so such fields
		// still hold their default values inside the overrides.
		createToolBar(this);
		createContent(this);
	}

	/** 创建工具栏，默认没有 */
	public void createToolBar(Composite parent) {
	}

	/** 创建内容，默认没有 */
	public void createContent(Composite parent) {
	}

	public void initData() {
	}

	public void refreshSkin() {
	}

	public boolean saveOrUpate() {
		return false;
	}
}
