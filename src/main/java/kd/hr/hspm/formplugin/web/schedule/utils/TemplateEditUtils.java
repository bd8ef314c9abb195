package kd.hr.hspm.formplugin.web.schedule.utils;

import kd.bos.form.control.Label;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * 动态画出的字段的编辑控件
 */
public class TemplateEditUtils {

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
