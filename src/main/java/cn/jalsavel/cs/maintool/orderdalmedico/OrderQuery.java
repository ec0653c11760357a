/*
 * An advanced-search dialog that edits an OcAppointRecordQueryForm for OrderManageCtrl. crateLeave
 * builds a five-column grid and calls initData to load the current criteria. saveData writes every
 * field back into the query form, runs orderManageCtrl.doQuery and closes. restoreDefault, behind
 * the defaults button relabeled "clear", only resets the widgets. In each combo, entry 0 is "all"
 * with null data, so that choice turns the sex or seen criterion off.
 */
package cn.jalsavel.cs.maintool.orderdalmedico;

import cn.jalsavel.cs.controller.maintool.OrderManageCtrl;
import cn.jalsavel.cs.maintool.leaveword.LeaveWordDialog;
import cn.jalsavel.cs.util.KSUtil;
import cn.jalsavel.cs.util.SWTUtil;
import cn.jalsavel.resource.Messages;
import cn.jalsavel.web.form.query.OcAppointRecordQueryForm;

import java.util.Date;

import org.eclipse.nebula.widgets.cdatetime.CDateTime;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * @Description: 高级查询控件
 */
public class OrderQuery extends LeaveWordDialog {

    private OcAppointRecordQueryForm queryForm;
    private OrderManageCtrl orderManageCtrl;

    private Text appIdText;
    private CDateTime apptimeField;
    private Text patientText;
    private Text ageText;
    private Text officeText;
    private Text doctorText;
    private Text remarkText;
    private Combo sexCombo;
    private Combo ifSeeCombo;
    private CDateTime seetimeField;

    public OrderQuery(Shell parentShell, OrderManageCtrl orderManageCtrl, OcAppointRecordQueryForm queryForm) {
        super(parentShell);
        this.orderManageCtrl = orderManageCtrl;
        this.queryForm = queryForm;
    }

    /**
     * 设置窗口特征
     */
    @Override
    public void setShow() {
        // No progress bar; the defaults button is shown and serves as the clear button.
        showProgress = false;
        showDefaults = true;
        setShowMaxButton(false);
        setResizable(false);
        super.getShell().setText(Messages.base_advquery);
    }

    /**
     * 设置窗口标题
     */
    @Override
    public void setSize(Shell shell) {
        // Sets only the title; the width comes from the 540-pixel width hint in crateLeave.
        shell.setText(Messages.base_advquery);
    }


    @Override
    public void crateLeave(Composite parent) {
        Composite content = new Composite(parent, SWT.NULL);
        GridData gridData = new GridData(GridData.FILL_BOTH);
        gridData.widthHint = 540;
        content.setLayoutData(gridData);
        // Each row is one hint cell followed by two label/field pairs (1+2+2=5); the last row
        // holds the visit time and the description.
        GridLayout gridLayout = new GridLayout(5, false);
        gridLayout.marginTop = 10;
        gridLayout.marginLeft = 30;
        gridLayout.marginRight = 30;
        gridLayout.marginBottom = 20;
        gridLayout.verticalSpacing = 7;
        content.setLayout(gridLayout);

        // 编号
        frameUtil.createLabelWithDefaultHint(content);
        appIdText = createTextField(content, Messages.ororder_id);

        // 日期
        projectGuiUtil.createRightLabel(content, Messages.ororder_time + "：");
        apptimeField = projectGuiUtil.createData(content, new Date());
        // The picker is created with today and then cleared, so the date criterion starts empty.
        apptimeField.setSelection(null);

        // 用户 性别
        frameUtil.createLabelWithDefaultHint(content);
        patientText = createTextField(content, Messages.ororder_name);
        sexCombo = createCombo(content, Messages.ororder_sex, Messages.base_men, Messages.base_women);

        //年龄 科室
        frameUtil.createLabelWithDefaultHint(content);
        ageText = createTextField(content, Messages.ororder_age);
        officeText = createTextField(content, Messages.ororder_division);

        // 专家 是否就诊
        frameUtil.createLabelWithDefaultHint(content);
        doctorText = createTextField(content, Messages.ororder_expert);
        ifSeeCombo = createCombo(content, Messages.ororder_doctor, Messages.base_yes, Messages.base_no);

        // 就诊日期 病情描述
        frameUtil.createLabelWithDefaultHint(content);
        projectGuiUtil.createRightLabel(content, Messages.ororder_seetime + "：");
        seetimeField = projectGuiUtil.createData(content, new Date());
        seetimeField.setSelection(null);

        remarkText = createTextField(content, Messages.ororder_condition);

        addControlKeyListener(parent);

        initData();
    }


    @Override
    protected void setButtonText() {
        restoreDefaults.setText(Messages.base_clear);
    }

    /**
     * Adds a label and a combo of "all", okKey and cancelKey. Each entry's data is stored under
     * its index as a string: "0" holds null and "1"/"2" hold the two texts. For example, picking
     * cancelKey gives index 2, and key "2" returns cancelKey.
     */
    private Combo createCombo(Composite content, String labelName, String okKey, String cancelKey) {
        projectGuiUtil.createRightLabel(content, labelName + "：");
        Combo combo = projectGuiUtil.createCombo(content);
        combo.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        String[] comboItems = {okKey, cancelKey};
        int index = 0;
        combo.add(Messages.base_all);
        combo.setData(index + "", null);
        index++;
        for (String val : comboItems) {
            combo.add(val);
            combo.setData(index + "", val);
            index++;
        }
        combo.select(0);
        return combo;
    }

    private Text createTextField(Composite content, String labelName) {
        projectGuiUtil.createRightLabel(content, labelName + "：");
        // Every criterion text is limited to 500 characters.
        Text text = projectGuiUtil.createText(content, SWT.BORDER, 500, null);
        text.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        text.setBackground(swtResources.getColor(R.color_white));
        return text;
    }

    /**
     * 监听事件
     */
    @Override
    public void addListener() {

    }

    /**
     * 初始化数据
     */
    @Override
    public void initData() {
        appIdText.setText(KSUtil.getString(queryForm.getAppId()));
        apptimeField.setSelection(KSUtil.stringToDate(queryForm.getApptime()));
        patientText.setText(KSUtil.getString(queryForm.getPatient()));
        // The stored sex text is matched against the localized men and women texts (indices 1 and
        // 2); any other value, including null, selects "all".
        if (Messages.base_men.equals(queryForm.getSex())) {
            sexCombo.select(1);
        } else if (Messages.base_women.equals(queryForm.getSex())) {
            sexCombo.select(2);
        } else sexCombo.select(0);
        ageText.setText(KSUtil.getString(queryForm.getAge()));
        officeText.setText(KSUtil.getString(queryForm.getOffice()));
        doctorText.setText(KSUtil.getString(queryForm.getDoctor()));
        // Three-way flag: null selects "all" (0), false selects "no" (2), true selects "yes" (1).
        Boolean ifSee = queryForm.getIfSee();
        if (ifSee == null) {
            ifSeeCombo.select(0);
        } else if (!ifSee) {
            ifSeeCombo.select(2);
        } else if (ifSee) {
            ifSeeCombo.select(1);
        }
        seetimeField.setSelection(KSUtil.stringToDate(queryForm.getSeetime()));
        remarkText.setText(KSUtil.getString(queryForm.getRemark()));
    }


    /**
     * 保存数据
     */
    @Override
    public void saveData() {
        queryForm.setAppId(KSUtil.getString(appIdText.getText().trim()));
        queryForm.setApptime(SWTUtil.getdate(apptimeField));
        queryForm.setPatient(KSUtil.getString(patientText.getText().trim()));
        // initData matches the value read here against the localized men and women texts.
        String sex = (String) SWTUtil.getComboValue(sexCombo);
        queryForm.setSex(sex);
        queryForm.setAge(ageText.getText().trim());
        queryForm.setOffice(officeText.getText().trim());
        queryForm.setDoctor(doctorText.getText().trim());
        // The data is the Messages string object stored by createCombo, so "yes" gives true, "no"
        // gives false, and "all" (null data) gives null, meaning no filter on the seen flag.
        String ifSeeValue = (String) ifSeeCombo.getData(ifSeeCombo.getSelectionIndex() + "");
        if (ifSeeValue == Messages.base_yes) {
            queryForm.setIfSee(true);
        } else if (ifSeeValue == Messages.base_no) {
            queryForm.setIfSee(false);
        } else {
            queryForm.setIfSee(null);
        }
        queryForm.setSeetime(SWTUtil.getdate(seetimeField));
        queryForm.setRemark(KSUtil.getString(remarkText.getText().trim()));
        // The query runs only after every criterion has been written back, and the dialog then
        // closes.
        orderManageCtrl.doQuery();
        close();
    }

    /**
     * 还原默认数据
     */
    @Override
    public void restoreDefault() {
        // Only the widgets are reset; the query form keeps its old values until saveData writes
        // them.
        appIdText.setText("");
        apptimeField.setSelection(null);
        patientText.setText("");
        ageText.setText("");
        officeText.setText("");
        doctorText.setText("");
        remarkText.setText("");
        sexCombo.select(0);
        ifSeeCombo.select(0);
        seetimeField.setSelection(null);
    }

}
