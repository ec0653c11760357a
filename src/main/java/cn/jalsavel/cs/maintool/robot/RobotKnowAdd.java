/*
 * Builds a dialog for entering or editing one robot knowledge entry: owner site, category,
 * question, keywords and HTML answer. The constructor receives the form to fill, the category
 * list, an optional preset owner id and the controller; crateLeave builds the widgets and then
 * calls initData to copy the form into them. Both combos keep each item's id as widget data under
 * the item's index as a string key, and getRKTypeId, getSelectedBelong and addNewType rely on
 * this. saveData checks every field, writes the values back into the same form object and hands it
 * to the controller's saveKnow.
 */
package cn.jalsavel.cs.maintool.robot;

import cn.jalsavel.cs.controller.maintool.RobotKnowledgeCtrl;
import cn.jalsavel.cs.maintool.leaveword.LeaveWordDialog;
import cn.jalsavel.cs.util.KSUtil;
import cn.jalsavel.cs.util.PrintInfoUtil;
import cn.jalsavel.frame.listener.MouseClickListener;
import cn.jalsavel.frame.validate.KSValidateDialog;
import cn.jalsavel.main.history.HtmlEditor;
import cn.jalsavel.resource.Messages;
import cn.jalsavel.utils.NumberUtils;
import cn.jalsavel.web.form.commoncfg.CcRobotKnowForm;
import cn.jalsavel.web.form.commoncfg.CcRobotKnowTypeForm;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class RobotKnowAdd extends LeaveWordDialog {

	private RobotKnowledgeCtrl knowledgeCtrl;

	private Combo belongCombo;
	private Combo typeCombo;
	private Label addTypeLabel;
	private Text questionText;
	private Text keywordsText;
	private HtmlEditor answerEditor;

	private CcRobotKnowForm knowForm;
	private List<CcRobotKnowTypeForm> typeList;
	private Integer presetBelongId;//预先选定的所属

	public RobotKnowAdd(Shell parentShell, Integer presetBelongId, CcRobotKnowForm knowForm, List<CcRobotKnowTypeForm> typeList, RobotKnowledgeCtrl knowledgeCtrl) {
		super(parentShell);
		this.knowForm = knowForm;
		this.presetBelongId = presetBelongId;
		this.typeList = typeList;
		this.knowledgeCtrl = knowledgeCtrl;
	}

	@Override
	public void setSize(Shell shell) {
		// Both inherited flags are turned off here; the dialog instead calls
		// addProgressBarAndButton itself at the end of crateLeave.
		this.showButtons = false;
		this.showProgress = false;
		shell.setSize(540, 460);
		shell.setText(Messages.rk_addwording);		
	}

	@Override
	public void crateLeave(Composite composite) {
		Composite leaveComposite = new Composite(composite, SWT.NONE);
		leaveComposite.setLayoutData(new GridData(GridData.GRAB_HORIZONTAL | GridData.GRAB_VERTICAL | GridData.HORIZONTAL_ALIGN_FILL | GridData.VERTICAL_ALIGN_FILL));
		GridLayout leaveLayout = frameUtil.createGridLayout(1);
		leaveLayout.marginTop = 5;
		leaveLayout.marginLeft = 15;
		leaveLayout.marginRight = 25;
		leaveLayout.marginBottom = 5;
		leaveComposite.setLayout(leaveLayout);

		Composite belongComposite = new Composite(leaveComposite, SWT.NONE);
		belongComposite.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		GridLayout bcLayout = new GridLayout(3, false);
		bcLayout.marginLeft = 12;
		belongComposite.setLayout(bcLayout);
		
		projectGuiUtil.createRightLabel(belongComposite, Messages.rk_belongtype + "：");		
		// Its items must carry their owner id as data under the index string key, because initData
		// and getSelectedBelong read them that way.
		belongCombo = frameUtil.createSiteComboFull(belongComposite, 1, Messages.base_company);
		belongCombo.setForeground(swtResources.getColor(R.color_green00));
		
		Composite typeComposite = new Composite(leaveComposite, SWT.NONE);
		typeComposite.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		GridLayout tcLayout = new GridLayout(4, false);
		tcLayout.marginLeft = 12;
		typeComposite.setLayout(tcLayout);
		
		projectGuiUtil.createRightLabel(typeComposite, Messages.rk_type + "：");		
		typeCombo = projectGuiUtil.createCombo(typeComposite);
		typeCombo.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));		
		addTypeLabel = projectGuiUtil.createLabelLink(typeComposite, Messages.rk_addtype);
		projectGuiUtil.createLabel(typeComposite,R.base_help).setToolTipText(Messages.rk_edittip_sort);
		
		Composite questionComposite = new Composite(leaveComposite, SWT.NONE);
		questionComposite.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		GridLayout qcLayout = new GridLayout(3, false);
		qcLayout.marginLeft = 12;
		questionComposite.setLayout(qcLayout);
		
		projectGuiUtil.createRightLabel(questionComposite, Messages.base_question + "：");
		questionText = projectGuiUtil.createText(questionComposite, SWT.BORDER, 100, null);
		questionText.setBackground(swtResources.getColor(R.color_white));
		questionText.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		projectGuiUtil.createLabel(questionComposite,R.base_help).setToolTipText(Messages.rk_edittip_quest);
		
		Composite keywordsComposite = new Composite(leaveComposite, SWT.NONE);
		keywordsComposite.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		keywordsComposite.setLayout(new GridLayout(3, false));
		
		projectGuiUtil.createRightLabel(keywordsComposite, Messages.base_keywords + "：");
		GridData kwData = new GridData(GridData.FILL_HORIZONTAL);
		kwData.heightHint = 40;
		keywordsText = projectGuiUtil.createText(keywordsComposite, SWT.V_SCROLL | SWT.WRAP | SWT.BORDER, 50, null);
		// Caps typed keywords at 50 characters.
		keywordsText.setTextLimit(50);
		keywordsText.setLayoutData(kwData);
		keywordsText.setBackground(swtResources.getColor(R.color_white));
		projectGuiUtil.createLabel(keywordsComposite,R.base_help).setToolTipText(Messages.rk_edittip_keyword);

		Composite answerComposite = new Composite(leaveComposite, SWT.NONE);
		answerComposite.setLayoutData(new GridData(GridData.GRAB_HORIZONTAL | GridData.GRAB_VERTICAL | GridData.HORIZONTAL_ALIGN_FILL | GridData.VERTICAL_ALIGN_FILL));
		GridLayout acLayout = frameUtil.createGridLayout(2);
		acLayout.marginLeft = 12;
		acLayout.horizontalSpacing = 5;
		acLayout.marginBottom = 15;
		acLayout.verticalSpacing = 5;
		answerComposite.setLayout(acLayout);

		projectGuiUtil.createRightLabel(answerComposite,Messages.base_content + "：");
		projectGuiUtil.createLabel(answerComposite,SWT.NONE,Messages.rk_answer).setForeground(swtResources.getColor(R.color_gray72));
		
		frameUtil.createLabelWithDefaultHint(answerComposite);	
		answerEditor = new HtmlEditor(answerComposite);

		// initData runs last because it fills belongCombo, typeCombo, the text fields and the
		// editor, which would still be null if it ran earlier.
		this.addProgressBarAndButton(composite);
		addControlKeyListener(composite);
		initData();
	}

	@Override
	public void addListener() {
		MouseClickListener listener = new MouseClickListener() {
			@Override
			public void mouseClick(MouseEvent e){
				if(e.getSource() == addTypeLabel){//添加分类
					// Opens the category dialog with mode 1 and a blank type form; the add-type
					// link is the only widget this listener is attached to.
					knowledgeCtrl.openTypeDialog(getShell(),1,new CcRobotKnowTypeForm());
				}
			}
		};
		addTypeLabel.addMouseListener(listener);
	}

	@Override
	public void saveData() {
		
		// Each failed check appends one line, so the user sees all problems in a single message
		// instead of one at a time.
		StringBuffer sb = new StringBuffer();
		
		// Null when no category is selected, e.g. an empty type list leaves the selection at -1,
		// and key "-1" has no data.
		Integer selTypeId = getRKTypeId();
		if(selTypeId == null){
			sb.append(KSValidateDialog.getRequiredMessage(Messages.rk_addtype) + "\n");
		}

		String question = KSUtil.getString(questionText.getText().trim());
		if(question.length() == 0){
			sb.append(KSValidateDialog.getRequiredMessage(Messages.base_question) + "\n");
		} 

		String keywords = KSUtil.getString(keywordsText.getText().trim());
		if(keywords.length() == 0){
			sb.append(KSValidateDialog.getRequiredMessage(Messages.base_keywords) + "\n");
		}
		
		String content = KSUtil.getString(answerEditor.getContent());
		// The limit applies to the length returned by getContentLength, not to the raw HTML
		// string; 0 or anything over 2000 fails.
		int len = KSValidateDialog.getContentLength(content);
		if (len == 0 || len > 2000)
			sb.append(KSValidateDialog.getLengthRangeMessage(Messages.base_content, 1, 2000) + "\n");
		
		// On any error the method returns before the form object is touched.
		if(sb.length() > 0){
			KSValidateDialog.showMessage(getShell(), sb.toString());
			return;
		}
		
		Integer compSiteId = getSelectedBelong();
		// No owner id maps to belong 0 with no site; an id maps to belong 1 with that site, e.g.
		// id 7 gives belong 1 and compSiteId 7.
		if(compSiteId == null) {
			knowForm.setBelong(0);
			knowForm.setCompSiteId(null);
		} else {
			knowForm.setBelong(1);
			knowForm.setCompSiteId(compSiteId);
		}
		knowForm.setCategoryId(selTypeId);
		knowForm.setTitle(question);
		// Keywords are read again from the widget and passed through str2comma before storing; the
		// earlier value only served the empty check.
		keywords = KSUtil.str2comma(KSUtil.getString(keywordsText.getText().trim()));
		knowForm.setKeywords(keywords);
		knowForm.setAnswerContent(content);
		
		// The dialog does not close here; it only shows progress and passes the filled form to the
		// controller.
		this.setProgressBarVisible(true);
		knowledgeCtrl.saveKnow(knowForm);	
	}

	@Override
	public void initData() {
		
		// With no form, every field keeps its empty default.
		if(knowForm == null) return;
		
		// An existing id means an edit, so the header switches to the modify title.
		if(knowForm.getId() != null) {
			setTopTitle(Messages.rk_modify);
		}
		
		if(presetBelongId != null) {
			// Looks for the owner item whose stored id equals the preset; if none matches, the
			// combo keeps whatever selection it was created with.
			for(int i = 0; i < belongCombo.getItemCount(); i++) {
				if(NumberUtils.isBoxedValueEqual((Integer)belongCombo.getData(i+""), presetBelongId)) {
					belongCombo.select(i);
					break;
				}
			}			
		} else {
			belongCombo.select(0);
		}
		
		//分类
		typeCombo.removeAll();
		Integer categoryId = knowForm.getCategoryId();
		// A null list becomes empty, which leaves the combo with no items and no selection.
		if(typeList == null)typeList = new ArrayList<CcRobotKnowTypeForm>();
		// selIndex starts at 0, so a new entry or an unknown category selects the first type; if
		// several types match, the last one wins.
		int k = 0, selIndex = 0;
		PrintInfoUtil.print("=============: " + typeList.size());
		for (CcRobotKnowTypeForm typeForm : typeList) {
			typeCombo.add(typeForm.getCategoryName());
			// The key is the item's position, e.g. the third type is stored under "2".
			typeCombo.setData(k + "", typeForm.getCategoryId());
			if(NumberUtils.isBoxedValueEqual(categoryId, typeForm.getCategoryId())) {
				selIndex = k;
			}
			k++;
		}		
		typeCombo.select(selIndex);	
		
		questionText.setText(KSUtil.getString(knowForm.getTitle()));
		keywordsText.setText(KSUtil.getString(knowForm.getKeywords()));
		answerEditor.setContent(KSUtil.getString(knowForm.getAnswerContent()));
	}

	/**
	 * Returns null when nothing is selected, because index -1 gives key "-1", which has no data.
	 */
	public Integer getRKTypeId(){
		int index = typeCombo.getSelectionIndex();
		return (Integer)typeCombo.getData(index+"");
	}

	public void addNewType(CcRobotKnowTypeForm newTypeForm){
		// The new item's index equals the old count, so using it as the key keeps the index-to-id
		// mapping in step; the new type is then selected.
		int k = typeCombo.getItemCount();
		typeCombo.add(newTypeForm.getCategoryName());
		typeCombo.setData(k+"", newTypeForm.getCategoryId());
		typeCombo.select(k);
	}
	
	public Integer getSelectedBelong() {
		Integer ret = null;
		int index = belongCombo.getSelectionIndex();
		// Any failure while reading or casting the data is printed and yields null, which saveData
		// stores as belong 0.
		try {
			if(index >= 0) {
				ret = (Integer) belongCombo.getData(index + "");
			}	
		} catch (Exception ex) {
			PrintInfoUtil.print(ex);
		}
		return ret;
	}	
}
