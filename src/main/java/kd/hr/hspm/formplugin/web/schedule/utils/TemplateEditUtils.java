/*
 * Supplies runtime edit controls for dynamically drawn fields when the form raises its get-control
 * event, choosing the control class from the field's property class name. A caller passes field
 * settings to addGetControl through the DRAWFIELD_TL thread-local, which the method reads and
 * clears. The mobile variant chooses by page status instead: labels on view pages, attachment
 * panels for attachment fields and editors otherwise.
 */
package kd.hr.hspm.formplugin.web.schedule.utils;

import kd.bos.ext.hr.metadata.edit.MulPersonEdit;
import kd.bos.ext.hr.metadata.edit.PersonEdit;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.Label;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.DateEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.field.PictureEdit;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.sdk.hr.hspm.common.dto.DrawFormFieldDto;

/**
 * 动态绘制字段的运行时控件
 */
public class TemplateEditUtils {

    /**
     * 调用 addGetControl 前放入当前绘制的字段，取用后清除
     */
    public static final ThreadLocal<DrawFormFieldDto> DRAWFIELD_TL = new ThreadLocal<>();

    /**
     * 按字段属性的类名给出动态字段的编辑控件；基础资料控件的 F7 选择后通知插件
     *
     * @param classSimpleName 字段属性的类名
     * @param key             字段标识
     * @param args            取控件事件
     * @param plugin          表单插件
     */
    public static void addGetControl(String classSimpleName, String key, OnGetControlArgs args, AbstractFormPlugin plugin) {
        FieldEdit edit;
        // Null is mapped to the empty string so the switch does not throw, and it falls back to
        // the generic FieldEdit.
        switch (classSimpleName == null ? "" : classSimpleName) {
            case "BasedataProp":
            case "OrgProp":
            case "MainOrgProp":
                // Org and main-org fields use the plain base-data editor, matching the
                // BasedataProp that DynamicPanelUtils registers for them.
                edit = new BasedataEdit();
                break;
            case "PersonProp":
                edit = new PersonEdit();
                break;
            case "MulBasedataProp":
                edit = new MulBasedataEdit();
                break;
            case "MulPersonProp":
                edit = new MulPersonEdit();
                break;
            case "DateProp":
                edit = new DateEdit();
                break;
            case "PictureProp":
                edit = new PictureEdit();
                break;
            default:
                edit = new FieldEdit();
        }
        // Only BasedataEdit instances get the listener, and only when the plugin implements
        // AfterF7SelectListener, so the plugin is told about F7 selections.
        if (edit instanceof BasedataEdit && plugin instanceof AfterF7SelectListener) {
            ((BasedataEdit) edit).addAfterF7SelectListener((AfterF7SelectListener) plugin);
        }
        edit.setKey(key);
        edit.setFieldKey(key);
        edit.setView(plugin.getView());
        DrawFormFieldDto drawField = DRAWFIELD_TL.get();
        // The thread-local is cleared on every call, even when its field does not match key, so an
        // old value cannot reach a later control on the same thread.
        DRAWFIELD_TL.remove();
        // The required flag is applied only when the stored field has this key; otherwise the
        // editor keeps its default.
        if (drawField != null && key.equals(drawField.getField())) {
            edit.setMustInput(drawField.isMustInput());
        }
        args.setControl(edit);
    }

    /**
     * 动态绘制的标签控件
     */
    public static Label getLabel(String key, AbstractFormPlugin plugin) {
        Label label = new Label();
        label.setKey(key);
        label.setView(plugin.getView());
        return label;
    }

    /**
     * 移动端页面取动态字段的控件：基础资料字段在各状态下都为基础资料编辑控件；其余字段在查看页（cus_status 为 cus_view）为标签，
     * 编辑页日期字段为日期编辑控件，其余为字段编辑控件
     *
     * @param classSimpleName 字段属性的类名
     * @param field           字段标识
     * @param e               取控件事件
     * @param plugin          页面插件
     */
    public static void addGetControlForMobile(String classSimpleName, String field, OnGetControlArgs e,
                                              AbstractFormPlugin plugin) {
        // Attachment fields get an attachment panel whatever the page status.
        if ("AttachmentProp".equals(classSimpleName)) {
            AttachmentPanel panel = new AttachmentPanel();
            panel.setKey(field);
            panel.setView(plugin.getView());
            e.setControl(panel);
            return;
        }
        // Only BasedataProp and MulBasedataProp count as base data here; e.g. a PersonProp field
        // on an edit page gets a plain FieldEdit.
        boolean basedata = "BasedataProp".equals(classSimpleName) || "MulBasedataProp".equals(classSimpleName);
        // On view pages every field that is not base data becomes a label.
        if (!basedata && "cus_view".equals(plugin.getView().getFormShowParameter().getCustomParam("cus_status"))) {
            Label label = new Label();
            label.setKey(field);
            label.setView(plugin.getView());
            e.setControl(label);
            return;
        }
        // On edit pages base data gets BasedataEdit, DateProp gets DateEdit and everything else
        // FieldEdit.
        FieldEdit edit = basedata ? new BasedataEdit() : "DateProp".equals(classSimpleName) ? new DateEdit() : new FieldEdit();
        edit.setKey(field);
        edit.setFieldKey(field);
        edit.setView(plugin.getView());
        e.setControl(edit);
    }
}
