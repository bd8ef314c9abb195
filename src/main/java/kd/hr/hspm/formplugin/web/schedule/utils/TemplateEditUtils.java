package kd.hr.hspm.formplugin.web.schedule.utils;

import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.Label;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.FieldEdit;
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
     * 按字段属性类型创建字段的编辑控件：基础资料为 F7 控件，其余为普通字段控件
     *
     * @param classSimpleName 字段属性的简单类名
     * @param field           字段标识
     * @param args            取控件事件
     * @param plugin          表单插件
     */
    public static void addGetControl(String classSimpleName, String field, OnGetControlArgs args, AbstractFormPlugin plugin) {
        FieldEdit edit = "BasedataProp".equals(classSimpleName) ? new BasedataEdit() : new FieldEdit();
        edit.setKey(field);
        edit.setFieldKey(field);
        edit.setView(plugin.getView());
        DrawFormFieldDto drawField = DRAWFIELD_TL.get();
        DRAWFIELD_TL.remove();
        if (drawField != null && field.equals(drawField.getField())) {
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
     * 移动端页面取动态字段的控件：查看页（cus_status 为 cus_view）的字段画为标签；编辑页基础资料字段为基础资料编辑控件，
     * 其余为字段编辑控件
     *
     * @param classSimpleName 字段属性的类名
     * @param field           字段标识
     * @param e               取控件事件
     * @param plugin          页面插件
     */
    public static void addGetControlForMobile(String classSimpleName, String field, OnGetControlArgs e,
                                              AbstractFormPlugin plugin) {
        if ("AttachmentProp".equals(classSimpleName)) {
            AttachmentPanel panel = new AttachmentPanel();
            panel.setKey(field);
            panel.setView(plugin.getView());
            e.setControl(panel);
            return;
        }
        if ("cus_view".equals(plugin.getView().getFormShowParameter().getCustomParam("cus_status"))) {
            Label label = new Label();
            label.setKey(field);
            label.setView(plugin.getView());
            e.setControl(label);
            return;
        }
        FieldEdit edit = "BasedataProp".equals(classSimpleName) || "MulBasedataProp".equals(classSimpleName)
                ? new BasedataEdit() : new FieldEdit();
        edit.setKey(field);
        edit.setView(plugin.getView());
        e.setControl(edit);
    }
}
