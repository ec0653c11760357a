/*
 * Shows the selected visitor's card in the shortcut area as four caption and value rows: visitor
 * name, visitor id, source and whether a card exists. A new card (fillCard(card), whose record id
 * comes from the card) and a saved card with an explicit record id both go through show. show
 * looks the visitor up in DialogListCtrl by record id and rewrites the value labels.
 */
package cn.jalsavel.main.shortcut;

import cn.jalsavel.cs.ui.PublicShell;
import cn.jalsavel.cs.util.KSUtil;
import cn.jalsavel.main.dialoglist.DialogListCtrl;
import cn.jalsavel.resource.FontResources;
import cn.jalsavel.resource.Messages;
import cn.jalsavel.web.form.onlinecs.OcVisitorCardForm;
import cn.jalsavel.web.form.onlinecs.TdVisitorInfoForm;

import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

/**
 * 访客名片：快捷区里显示当前所选访客的名片（服务器 oc_viscard_detail 的名片，没有时为新名片）。
 */
public class KSVisitorCard extends PublicShell {

	/**
	 * Value labels of the four rows, created once in the constructor and afterwards only rewritten
	 * by show.
	 */
	private Label nameValue;
	private Label idValue;
	private Label sourceValue;
	private Label stateValue;

	/** 名片栏目与其中的子栏目（登录资源） */
	private List columns;
	private List subColumns;

	public KSVisitorCard(Composite parent) {
		super(parent);
		setBackground(swtResources.getColor(R.color_white));
		setBackgroundMode(SWT.INHERIT_FORCE);
		Label title = projectGuiUtil.createLabel(this, SWT.NONE, Messages.main_card);
		title.setFont(swtResources.getBoldFont(FontResources.f10));
		GridData data = new GridData(GridData.FILL_HORIZONTAL);
		data.horizontalIndent = 6;
		title.setLayoutData(data);

		Composite form = new Composite(this, SWT.NONE);
		form.setLayoutData(new GridData(GridData.FILL_BOTH));
		GridLayout layout = new GridLayout(2, false);
		layout.marginWidth = 6;
		form.setLayout(layout);
		// Row order here fixes display order; each createRow call fills both cells of one row in
		// the two-column grid.
		nameValue = createRow(form, "访客：");
		idValue = createRow(form, "访客编号：");
		sourceValue = createRow(form, "来源：");
		stateValue = createRow(form, "名片：");
	}

	/**
	 * Adds a right-aligned caption cell and an empty wrapping value cell, and returns the value
	 * cell. The 150-pixel width hint makes long text such as a source URL wrap onto more lines
	 * instead of widening the card.
	 */
	private Label createRow(Composite parent, String text) {
		projectGuiUtil.createLabel(parent, SWT.RIGHT, text).setLayoutData(new GridData(SWT.RIGHT, SWT.TOP, false, false));
		Label value = projectGuiUtil.createLabel(parent, SWT.WRAP, "");
		GridData data = new GridData(GridData.FILL_HORIZONTAL);
		data.widthHint = 150;
		value.setLayoutData(data);
		return value;
	}

	/** 名片的栏目和子栏目 */
	public void setLists(List columns, List subColumns) {
		this.columns = columns;
		this.subColumns = subColumns;
	}

	/** 还没有名片的访客：只有对话编号的新名片 */
	public void fillCard(OcVisitorCardForm card) {
		show(card, card.getRecId(), false);
	}

	/** 服务器上已有的名片 */
	public void fillCard(OcVisitorCardForm card, Long recId) {
		show(card, recId, true);
	}

	private void show(OcVisitorCardForm card, Long recId, boolean saved) {
		// A call that arrives after the card is disposed would make SWT throw on the labels, so it
		// is ignored.
		if (isDisposed()) return;
		// With no record id there is no lookup, and the name and source rows stay empty.
		TdVisitorInfoForm visitor = recId == null ? null : DialogListCtrl.getInstance().getVisitorForm(recId);
		String visitorId = card.getVisitorId();
		// The card's own visitor id wins; the looked-up visitor fills it in only when the card has
		// none.
		if (visitorId == null && visitor != null) visitorId = visitor.getVisitorId();
		nameValue.setText(visitor == null ? "" : KSUtil.getString(visitor.getVisitorName()));
		idValue.setText(KSUtil.getString(visitorId));
		sourceValue.setText(visitor == null ? "" : KSUtil.getString(visitor.getSourceUrl()));
		stateValue.setText(saved ? "已建名片" : "未建名片");
		// Lays out all descendants again, because new text can change how many lines the wrapping
		// labels need.
		layout(true, true);
	}
}
