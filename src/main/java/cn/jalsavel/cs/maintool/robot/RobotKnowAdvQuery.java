/*
 * Shows an advanced search dialog that edits a query parameter map shared with the caller and then
 * asks the controller to run the query. initData loads three check boxes and a search text from
 * the map keys keywords, title, answerContent and content. saveData writes these back, with the
 * flags as the strings "true" or "false", calls query and closes. The clear button only resets the
 * widgets, so the map changes only when the user confirms.
 */
package cn.jalsavel.cs.maintool.robot;

import cn.jalsavel.cs.controller.maintool.RobotKnowledgeCtrl;
import cn.jalsavel.cs.maintool.leaveword.LeaveWordDialog;
import cn.jalsavel.cs.util.KSUtil;
import cn.jalsavel.resource.Messages;

import java.util.Map;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class RobotKnowAdvQuery extends LeaveWordDialog {

	private RobotKnowledgeCtrl knowledgeCtrl;

    private Button keywordsButton;
    private Button titleButton;
    private Button answerButton;
    private Text contentText;
    
    private Map<String, Object> queryParams;
	
	public RobotKnowAdvQuery(Shell parentShell, Map<String, Object> queryParams, RobotKnowledgeCtrl knowledgeCtrl) {
		super(parentShell);
		this.queryParams = queryParams;
		this.knowledgeCtrl = knowledgeCtrl;
	}
	
	@Override
	public void setSize(Shell shell) {
		// Enables the inherited defaults button, which setButtonText relabels as clear and
		// restoreDefault handles.
		showDefaults = true;
		shell.setText(Messages.base_advquery);
		shell.setSize(500, 280);
	}


	@Override
	public void crateLeave(Composite parent) {
		Composite composite1 = new Composite(parent, SWT.NONE);
		GridData gd_composite1 = new GridData(GridData.FILL_HORIZONTAL);
		gd_composite1.heightHint = 38;
		composite1.setLayoutData(gd_composite1);
		composite1.setBackgroundImage(swtResources.getImage(R.history_hTitle2));
		composite1.setBackgroundMode(SWT.INHERIT_FORCE);				
		
		GridLayout layout1 = new GridLayout(3, false);
		layout1.marginLeft = 8;
		layout1.marginRight = 10;
		composite1.setLayout(layout1);

		CLabel promptLabel = projectGuiUtil.createCLabel(composite1, Messages.base_prompt + "：" + Messages.rk_querytype, R.base_promptGif);
		promptLabel.setLayoutData(new GridData(GridData.FILL, GridData.CENTER, false, true));

		Composite composite2 = new Composite(parent, SWT.NONE);
		GridLayout layout2 = frameUtil.createGridLayout(6);
		layout2.marginTop = 5;
		layout2.marginLeft = 19;
		layout2.marginBottom = 2;
		composite2.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		composite2.setLayout(layout2);		
		
		projectGuiUtil.createLabel(composite2, SWT.NONE, Messages.rk_queryscope + "：");
		keywordsButton = projectGuiUtil.createButton(composite2, SWT.CHECK,Messages.base_keywords, null);
		frameUtil.createLabelWithHint(composite2,2);
		titleButton = projectGuiUtil.createButton(composite2, SWT.CHECK,Messages.base_question, null);
		frameUtil.createLabelWithHint(composite2,2);
		answerButton = projectGuiUtil.createButton(composite2, SWT.CHECK,Messages.base_answer, null);
		
		Composite composite3 = new Composite(parent, SWT.NONE);
		GridLayout layout3 = new GridLayout(1, false);
		layout3.marginTop = 0;
		layout3.marginLeft = 15;
		layout3.marginRight = 20;
		layout3.marginBottom = 10;
		composite3.setLayout(layout3);
		composite3.setLayoutData(new GridData(GridData.GRAB_HORIZONTAL | GridData.GRAB_VERTICAL | GridData.HORIZONTAL_ALIGN_FILL | GridData.VERTICAL_ALIGN_FILL));		
		
		contentText = projectGuiUtil.createText(composite3,SWT.V_SCROLL|SWT.WRAP|SWT.BORDER,500,null);
		contentText.setLayoutData(new GridData(GridData.GRAB_HORIZONTAL | GridData.GRAB_VERTICAL | GridData.HORIZONTAL_ALIGN_FILL | GridData.VERTICAL_ALIGN_FILL));
		
		// Must follow widget creation, because initData writes straight into the check boxes and
		// the text field.
		initData();
	}
	
	@Override
	protected void setButtonText(){
		this.restoreDefaults.setText(Messages.base_clear);
	}

	@Override
	public void initData(){
	    // Flags are expected as String values, the form saveData stores them in; a missing key
	    // reaches isTrue as null.
	    keywordsButton.setSelection(KSUtil.isTrue((String)queryParams.get("keywords")));
	    titleButton.setSelection(KSUtil.isTrue((String) queryParams.get("title")));
	    answerButton.setSelection(KSUtil.isTrue((String)queryParams.get("answerContent")));
	    contentText.setText(KSUtil.getString(queryParams.get("content")));
	}
	
	@Override
	public void saveData(){
		
		// Appending an empty string turns each boolean into "true" or "false", the form that
		// initData reads back.
		queryParams.put("keywords", keywordsButton.getSelection()+"");
		queryParams.put("title", titleButton.getSelection()+"");
		queryParams.put("answerContent", answerButton.getSelection()+"");
		queryParams.put("content", contentText.getText().trim());
		
		// All four values are stored before query is called, and the dialog closes only after
		// query returns.
		knowledgeCtrl.query();
		close();
	}
	
	@Override
	public void restoreDefault() {
		// Only the widgets are cleared; queryParams keeps its values until saveData runs.
		keywordsButton.setSelection(false);
		titleButton.setSelection(false);
		answerButton.setSelection(false);
		contentText.setText("");
	}
	
	@Override
	public void addListener() {
		
	}
}
