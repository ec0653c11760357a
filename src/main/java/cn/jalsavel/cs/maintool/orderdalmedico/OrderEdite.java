/*
 * A dialog for registering or editing one appointment record held in an OcAppointRecordForm. The
 * constructor stamps the current time into a new record. crateLeave builds the fields and then
 * calls initData to copy the record into them. addListener makes the two "seen" radio buttons
 * enable or disable the visit-time picker. saveData checks the patient name and appointment time,
 * writes every widget back into the same form object and passes it to the subclass's
 * save2OrderTableData. The widget fields exist only after crateLeave runs, so initData and
 * saveData depend on it.
 */
package cn.jalsavel.cs.maintool.orderdalmedico;

import cn.jalsavel.cs.controller.SaveCardBaseCtrl;
import cn.jalsavel.cs.maintool.leaveword.LeaveWordDialog;
import cn.jalsavel.cs.util.KSUtil;
import cn.jalsavel.cs.util.PrintInfoUtil;
import cn.jalsavel.frame.validate.KSValidateDialog;
import cn.jalsavel.resource.Messages;
import cn.jalsavel.web.form.onlinecs.OcAppointRecordForm;

import java.util.Date;

import org.eclipse.nebula.widgets.cdatetime.CDateTime;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * @Description: 预约记录登记和编辑界面
 */
public abstract class OrderEdite extends LeaveWordDialog {

    /**
     * The record being edited; initData reads it, saveData overwrites its fields in place, and the
     * same object is handed to save2OrderTableData.
     */
    private OcAppointRecordForm appointForm;

    private Text appIdText;
    private CDateTime apptimeField;
    private Text patientText;
    private Text ageText;
    private Text officeText;
    private Text doctorText;
    private Text remarkText;
    private Button maleButton;
    private Button femaleButton;
    private Button ifSeeYesButton;
    private Button ifSeeNoButton;
    private CDateTime seetimeField;

    private Text connectWayText;


    public OrderEdite(Shell shell, SaveCardBaseCtrl baseCtrl, OcAppointRecordForm appointForm) {
        super(shell);
        this.appointForm = appointForm;
        // A record counts as new when it has no id; only then, and only if it has no appointment
        // time yet, is the current time filled in, so editing keeps the stored time.
        if (appointForm != null && appointForm.getId() == null && appointForm.getApptime() == null) {
            appointForm.setApptime(KSUtil.dateToTimestampString(new Date()));
        }
    }

    /**
     * 设置窗口尺寸
     */
    @Override
    public void setSize(Shell shell) {
        // The title always starts as the "add" text; initData replaces the top title with the
        // "modify" text when the record has an id.
        shell.setSize(540, 390);
        shell.setText(Messages.ororder_add);
    }

    /**
     * 创建主体内容
     */
    @Override
    public void crateLeave(Composite parent) {
        Composite content = new Composite(parent, SWT.NONE);
        content.setLayoutData(new GridData(GridData.FILL_BOTH));
        // The grid fills cells in creation order: each row is a label/field pair, one hint cell,
        // then another pair (2+1+2=5). The description row is a label plus a text spanning four
        // columns, so adding or removing one widget shifts every later row.
        GridLayout gridLayout = new GridLayout(5, false);
        gridLayout.marginTop = 10;
        gridLayout.marginLeft = 25;
        gridLayout.marginRight = 25;
        gridLayout.marginBottom = 15;
        content.setLayout(gridLayout);

        //编号
        appIdText = createLabeledText(content, Messages.ororder_id, 50);

        //日期
        frameUtil.createLabelWithDefaultHint(content);
        projectGuiUtil.createRightLabel(content, Messages.ororder_time + "：");
        // The initial current time is only a placeholder; initData replaces it with the record's
        // appointment time.
        apptimeField = projectGuiUtil.createTime(content, new Date());

        //用户
        patientText = createLabeledText(content, Messages.ororder_name, 50);

        //性别
        frameUtil.createLabelWithDefaultHint(content);
        Button[] sexPair = createButtonPair(content, Messages.ororder_sex, Messages.base_men, Messages.base_women);
        maleButton = sexPair[0];
        femaleButton = sexPair[1];


        //年龄
        ageText = createLabeledText(content, Messages.ororder_age, 20);

        //科室 专家
        frameUtil.createLabelWithDefaultHint(content);
        officeText = createLabeledText(content, Messages.ororder_division, 100);
        doctorText = createLabeledText(content, Messages.ororder_expert, 100);

        // 是否就诊
        frameUtil.createLabelWithDefaultHint(content);
        Button[] doctorPair = createButtonPair(content, Messages.ororder_doctor, Messages.base_yes, Messages.base_no);
        ifSeeYesButton = doctorPair[0];
        ifSeeNoButton = doctorPair[1];


        //就诊日期
        projectGuiUtil.createRightLabel(content, Messages.ororder_seetime + "：");
        // Created empty; initData sets both its value and whether it is enabled.
        seetimeField = projectGuiUtil.createTime(content, "");

        //联系方式
        frameUtil.createLabelWithDefaultHint(content);
        connectWayText = createLabeledText(content, Messages.statustype_contact_way, 30);

        //病情描述
        GridData remarkLabelData = (GridData) projectGuiUtil.createRightLabel(content, Messages.ororder_condition + "：").getLayoutData();
        // The label is top-aligned so it stays level with the first line of the tall multi-line
        // text beside it.
        remarkLabelData.verticalAlignment = SWT.TOP;
        GridData remarkTextData = new GridData(GridData.FILL_BOTH);
        remarkTextData.horizontalSpan = 4; // 设置合并四列
        // Multi-line wrapped description, limited to 1000 characters.
        remarkText = projectGuiUtil.createText(content, SWT.WRAP | SWT.BORDER | SWT.MULTI | SWT.V_SCROLL, 1000, null);
        remarkText.setLayoutData(remarkTextData);
        remarkText.setBackground(swtResources.getColor(R.color_white));

        addControlKeyListener(parent);

        // Must run last: it writes into every widget created above.
        initData();

    }


    /**
     * Takes two grid cells: a right-aligned label and a row composite holding two radio buttons.
     * Because the buttons share one parent they are mutually exclusive; element 0 carries okKey's
     * text and element 1 cancelKey's.
     */
    private Button[] createButtonPair(Composite content, String key, String okKey, String cancelKey) {
        Button[] wayPair = new Button[2];
        projectGuiUtil.createRightLabel(content, key + "：");
        Composite composite = new Composite(content, SWT.NULL);
        composite.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        composite.setLayout(new RowLayout());
        wayPair[0] = projectGuiUtil.createButton(composite, SWT.RADIO, okKey, null);
        wayPair[1] = projectGuiUtil.createButton(composite, SWT.RADIO, cancelKey, null);
        return wayPair;
    }

    /**
     * Takes two grid cells: a label and a bordered single-line text limited to textLimit
     * characters that stretches horizontally.
     */
    private Text createLabeledText(Composite content, String labelName, int textLimit) {
        projectGuiUtil.createRightLabel(content, labelName + "：");
        Text text = projectGuiUtil.createText(content, SWT.BORDER, textLimit, null);
        text.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        text.setBackground(swtResources.getColor(R.color_white));
        return text;
    }

    /**
     * 初始化数据
     */
    @Override
    public void initData() {
        if (appointForm.getId() != null) {
            super.setTopTitle(Messages.ororder_modify);
        }
        appIdText.setText(KSUtil.getString(appointForm.getAppId()));
        String apptime = appointForm.getApptime();
        apptimeField.setSelection(KSUtil.stringDateAndTimeToDate(apptime));
        patientText.setText(KSUtil.getString(appointForm.getPatient()));
        // Sex is stored as the localized button text; only the women text selects female, anything
        // else, including null, selects male.
        if (Messages.base_women.equals(appointForm.getSex())) {
            maleButton.setSelection(false);
            femaleButton.setSelection(true);
        } else {
            maleButton.setSelection(true);
        }
        ageText.setText(KSUtil.getString(appointForm.getAge()));
        officeText.setText(KSUtil.getString(appointForm.getOffice()));
        doctorText.setText(KSUtil.getString(appointForm.getDoctor()));
        // A true flag selects "yes" and enables the visit-time picker; every other value selects
        // "no" and disables it, while the visit time below is still loaded.
        if (KSUtil.isTrue(appointForm.getIfSee())) {
            ifSeeYesButton.setSelection(true);
            ifSeeNoButton.setSelection(false);
            seetimeField.setEnabled(true);
        } else if (!KSUtil.isTrue(appointForm.getIfSee())) {
            ifSeeNoButton.setSelection(true);
            seetimeField.setEnabled(false);
        }
        String seetime = appointForm.getSeetime();
        seetimeField.setSelection(KSUtil.stringDateAndTimeToDate(seetime));
        remarkText.setText(KSUtil.getString(appointForm.getRemark()));

        PrintInfoUtil.print("=========way: " + appointForm.getConnectWay());
        connectWayText.setText(KSUtil.getString(appointForm.getConnectWay()));
    }

    /**
     * 保存数据
     */
    @Override
    public void saveData() {
        String patientString = KSUtil.getString(patientText.getText().trim());
        ok.setFocus();
        // A missing appointment time is detected by this converted string being empty.
        String apptimeString = KSUtil.getString(KSUtil.dateToTimestampString(apptimeField.getSelection()));
        StringBuffer textbf = new StringBuffer();
        // Messages are collected so that both missing fields are reported in one dialog; if any is
        // missing the record is not touched and nothing is saved.
        if (KSUtil.isEmpty(patientString)) {
            textbf.append(KSValidateDialog.requiredMessage(Messages.ororder_name));
        }
        if (KSUtil.isEmpty(apptimeString)) {
            textbf.append(KSValidateDialog.requiredMessage(Messages.ororder_time));
        }
        if (textbf.length() != 0) {
            KSValidateDialog.showMessage(super.getShell(), textbf.toString());
        } else {
            appointForm.setAppId(appIdText.getText().trim());
            appointForm.setApptime(apptimeString);
            appointForm.setPatient(patientString);
            // The selected button's label text is stored, the same text initData compares against,
            // so sex round-trips; with neither selected the old value stays.
            if (maleButton.getSelection()) {
                appointForm.setSex(KSUtil.getString(maleButton.getText().trim()));
            } else if (femaleButton.getSelection()) {
                appointForm.setSex(KSUtil.getString(femaleButton.getText().trim()));
            }
            appointForm.setAge(KSUtil.getString(ageText.getText().trim()));
            appointForm.setOffice(officeText.getText().trim());
            appointForm.setDoctor(doctorText.getText().trim());
            // The flag comes from the "yes" radio alone, and the visit time is written even when
            // its picker is disabled.
            appointForm.setIfSee(ifSeeYesButton.getSelection()); //是否就诊
            appointForm.setSeetime(KSUtil.dateToTimestampString(seetimeField.getSelection()));
            appointForm.setRemark(remarkText.getText().trim());
            PrintInfoUtil.print("--------getWay: " + connectWayText.getText().trim());
            appointForm.setConnectWay(connectWayText.getText().trim());
            save2OrderTableData(appointForm);
        }
    }

    /**
     * Subclasses decide where the updated record goes; saveData calls this only after validation
     * passes.
     */
    public  abstract void save2OrderTableData(OcAppointRecordForm appointForm);

    /**
     * Only the picker's enabled state is toggled; a date already chosen stays in place when "no"
     * is picked.
     */
    @Override
    public void addListener() {
        // 就诊时候的事件处理
        ifSeeYesButton.addSelectionListener(new SelectionListener() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                seetimeField.setEnabled(true);
            }

            @Override
            public void widgetDefaultSelected(SelectionEvent e) {
            }
        });
        ifSeeNoButton.addSelectionListener(new SelectionListener() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                seetimeField.setEnabled(false);
            }

            @Override
            public void widgetDefaultSelected(SelectionEvent e) {
            }
        });
    }
}
