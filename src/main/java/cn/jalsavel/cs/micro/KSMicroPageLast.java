/*
 * Paging and agent-filter bar under the recent-visitor list. Previous, page label, next, refresh,
 * a spacer, a label and a read-only agent combo fill its seven grid columns. Every action ends in
 * loadPage, which raises the page to at least 1 and passes it, with the selected agent's ID, to
 * onPageChange as supplied by the owner. setPageInfo sets the page counter from results, and prev
 * and next move it locally.
 */
package cn.jalsavel.cs.micro;

import cn.jalsavel.cs.controller.KSMicroCtrl;
import cn.jalsavel.cs.util.KSUtil;
import cn.jalsavel.cs.util.PrintInfoUtil;
import cn.jalsavel.frame.ResourceUiInterface;
import cn.jalsavel.frame.listener.MouseClickListener;
import cn.jalsavel.resource.Messages;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Widget;

/**
 * 分页组件
 */
public abstract class KSMicroPageLast extends Composite implements ResourceUiInterface{
	private CLabel pageLabel;
	private Combo serviceCombo;
	private Label nextButton;
	private Label prevButton;
	
	/**
	 * The last page reported by setPageInfo or set by prev/next. It is null until one of them
	 * runs.
	 */
	private Integer currentPage;
	
	public KSMicroPageLast(Composite parent, int style) {
		super(parent, style);
		createControls();
	}
	
	private void createControls(){
		
		this.setBackground(swtResources.getColor(R.color_grayf));
		
		GridData gd = new GridData(GridData.FILL_HORIZONTAL);
		gd.heightHint = 30;
		this.setLayoutData(gd);
		
		this.setLayout(new GridLayout(7,false));
		
		prevButton  = projectGuiUtil.createLabelLink(this, R.insideBar_pagingUp, Messages.base_previouspage);
		
		pageLabel = projectGuiUtil.createCLabel(this, SWT.NONE);
		pageLabel.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		
		nextButton = projectGuiUtil.createLabelLink(this, R.insideBar_pagingNext, Messages.base_nextpage);
		
		Label reload = projectGuiUtil.createLabelLink(this, R.microImg_loading, Messages.micro_refresh);
		
		projectGuiUtil.createLabel(this).setLayoutData(new GridData(10, SWT.DEFAULT));
		projectGuiUtil.createLabel(this, SWT.NONE, Messages.micro_service);
		
		serviceCombo = projectGuiUtil.createCombo(this, SWT.READ_ONLY);
		// The combo is filled with the base_all entry at index 0 and then starts on the
		// controller's current agent ID.
		frameUtil.fillCustomerCombo(serviceCombo, 0, Messages.base_all);
		( (GridData) serviceCombo.getLayoutData() ).widthHint = 60;
		frameUtil.selectComboItem(serviceCombo, KSMicroCtrl.getInstance().getCusId());
		MouseClickListener mouseClickListener = new MouseClickListener() {
			@Override
			public void mouseClick(MouseEvent e) {
				Widget obj = e.widget;
				if(obj.equals(prevButton)){
					KSMicroPageLast.this.currentPage = KSUtil.getInt(currentPage);
					// Prev and next change currentPage before the request is sent. Before the first
					// setPageInfo the page counts as 0. Prev stops at 1; next is not checked
					// against the total here.
					KSMicroPageLast.this.currentPage--;
					if(KSMicroPageLast.this.currentPage < 1){
						KSMicroPageLast.this.currentPage = 1;
					}
					loadPage(KSMicroPageLast.this.currentPage);
				}else if(obj.equals(nextButton)){
					KSMicroPageLast.this.currentPage = KSUtil.getInt(currentPage);
					KSMicroPageLast.this.currentPage++;
					loadPage(KSMicroPageLast.this.currentPage);
				}else if(obj.equals(reload)){
					// Refresh reloads the current page; a null page becomes 1 in loadPage.
					loadPage(KSMicroPageLast.this.currentPage);
				}
			}
		};
		SelectionAdapter selectionListener = new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				// Choosing another agent reloads the same page number for that agent. The list
				// stores the new agent ID in its query.
				if(e.widget.equals(serviceCombo)){
					loadPage(KSMicroPageLast.this.currentPage);
				}
			}
		};
		
		prevButton.addMouseListener(mouseClickListener);
		nextButton.addMouseListener(mouseClickListener);
		reload.addMouseListener(mouseClickListener);
		serviceCombo.addSelectionListener(selectionListener);
	}
	
	
	
	@Override
	public void refreshSkin() {

	}

	@Override
	public void initData() {

	}

	@Override
	public boolean saveOrUpate() {
		return false;
	}
	
	/**
	 * Called after each load. For example, page 3 of 7 shows as 3/7, and 3 becomes the base for
	 * the next prev or next.
	 */
	public void setPageInfo(Integer curPage,Integer totalPage){
		this.currentPage = KSUtil.getInt(curPage);
		pageLabel.setText(this.currentPage+"/"+KSUtil.getInt(totalPage));
	}

	
	/**加载页面
	 * 
	 * @param curPage
	 */
	private void loadPage(Integer curPage){
		// Example: a null page from refresh or from the combo becomes 1 here.
		if(curPage== null || curPage<1){
			curPage=1;
		}
		this.onPageChange(curPage,getServiceId());
	}
	
	/**页面改变时触发事件
	 * 
	 * @param curPage
	 * @param serviceId
	 */
	public abstract void onPageChange(Integer curPage,Integer serviceId);
	
	public Integer getServiceId(){
		// Reads the value stored on the combo under the selected index, used as a string key. With
		// no selection, or with data that is not an Integer, the result is null and any cast
		// failure is printed.
		int idx = serviceCombo.getSelectionIndex();
		Integer serviceId = null;
		try {
			if(idx>=0){
				serviceId = (Integer)serviceCombo.getData( idx+ "");
			}
		} catch (Exception e) {
			PrintInfoUtil.print(e);
		}
		return serviceId;
	}

}
