/*
 * A read-only detail panel that shows one appointment record as a scrollable two-column grid of
 * labels and wrapped values. createContent builds a read-only text box per field and tags each
 * with a "name" key matching a record property. fillForm turns the record into a map, replaces the
 * service person and seen-flag entries with display text, and passes the map with the content to
 * frameUtil.fillControlValues. fillForm uses content and scroller, so it needs createContent to
 * have run first.
 */
package cn.jalsavel.cs.maintool.orderdalmedico;

import cn.jalsavel.cs.controller.LocalSourceCtrl;
import cn.jalsavel.cs.ui.PublicShell;
import cn.jalsavel.cs.util.KSUtil;
import cn.jalsavel.frame.widgets.KSScrollComposite;
import cn.jalsavel.resource.Messages;
import cn.jalsavel.web.form.onlinecs.OcAppointRecordForm;

import java.util.Map;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;

/**
 * @Description: 表格组件+填充
 */
public class OrderMaterial extends PublicShell {
    private Composite content;
    private KSScrollComposite scroller;

    protected OrderMaterial(Composite parent, int style) {
        super(parent);
    }

    @Override
    public void createContent(Composite parent) {
        scroller = new KSScrollComposite(parent);
        content = scroller.getContent();
        // Two columns: label, then value.
        GridLayout gridLayout = new GridLayout(2, false);
        gridLayout.verticalSpacing = 15;
        content.setLayout(gridLayout);
        content.setBackground(swtResources.getColor(R.color_grayf5));
        // Forces the gray background onto every child so labels and read-only texts match the
        // panel.
        content.setBackgroundMode(SWT.INHERIT_FORCE);

        Text text = createFieldText(content, Messages.ororder_id);
        // These keys must match the keys of the map built in fillForm; "updateCsId" and "ifSee"
        // get display values put there.
        setFieldName(text, "appId");
        setFieldName(createFieldText(content, Messages.ororder_time), "apptime");
        setFieldName(createFieldText(content, Messages.ororder_name), "patient");
        setFieldName(createFieldText(content, Messages.ororder_sex), "sex");
        setFieldName(createFieldText(content, Messages.ororder_age), "age");
        setFieldName(createFieldText(content, Messages.ororder_division), "office");
        setFieldName(createFieldText(content, Messages.ororder_expert), "doctor");
        setFieldName(createFieldText(content, Messages.ororder_doctor), "ifSee");
        setFieldName(createFieldText(content, Messages.ororder_seetime), "seetime");
        setFieldName(createFieldText(content, Messages.base_addtime), "addtime");
        setFieldName(createFieldText(content, Messages.statustype_contact_way), "connectWay");
        setFieldName(createFieldText(content, Messages.ororder_service), "updateCsId");
        setFieldName(createFieldText(content, Messages.ororder_condition), "remark");
    }

    /**
     * Tags the text only while it exists; a null or disposed text is skipped.
     */
    private void setFieldName(Text text, String key) {
        if (text != null && !text.isDisposed()) {
            text.setData("name", key);
        }
    }

    /**
     * The value text is multi-line, wrapping and read-only with a fixed width of 165, so long
     * values grow downward; the label is top-aligned to stay level with its first line.
     */
    private Text createFieldText(Composite content, String labelName) {
        ((GridData) projectGuiUtil.createRightLabel(content, labelName + "：").getLayoutData()).verticalAlignment = SWT.TOP;
        GridData textData = new GridData();
        textData.widthHint = 165;
        Text valueText = projectGuiUtil.createText(content, SWT.MULTI | SWT.READ_ONLY | SWT.WRAP);
        valueText.setLayoutData(textData);
        valueText.setEditable(false);
        valueText.setForeground(swtResources.getColor(R.color_blue2));
        return valueText;
    }

    public void fillForm(OcAppointRecordForm appointForm) {
        // A null record becomes an empty one, so every field is refilled from an empty record.
        if (appointForm == null) {
            appointForm = new OcAppointRecordForm();
        }
        Map valueMap = KSUtil.setBean2Map(appointForm);
        // The service person's full name is looked up by customer id; with no id the name stays
        // null and the field shows getString's result for null.
        Integer updateCsId = appointForm.getCustomerId(); //当前服务人员的id
        String updCsIdFullName = null; //当前服务人员的全姓名
        if (updateCsId != null) {
            updCsIdFullName = LocalSourceCtrl.getInstance().getLocalMemoryService().getCustomerName(updateCsId);
        }
        valueMap.put("updateCsId", KSUtil.getString(updCsIdFullName));
        // Shows an empty string when the seen flag is unset, otherwise the character from
        // getBooleanChar.
        valueMap.put("ifSee", appointForm.getIfSee() == null ? "" : KSUtil.getBooleanChar(appointForm.getIfSee()));
        frameUtil.fillControlValues(content, valueMap);
        // Wrapped values change height, so the content is laid out again and the scroller resized
        // to fit.
        content.layout();
        scroller.refreshSize();
    }
}
