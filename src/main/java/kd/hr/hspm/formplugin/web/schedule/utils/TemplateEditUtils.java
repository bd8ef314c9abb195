package kd.hr.hspm.formplugin.web.schedule.utils;

import kd.bos.ext.hr.metadata.edit.MulPersonEdit;
import kd.bos.ext.hr.metadata.edit.PersonEdit;
import kd.bos.form.control.Control;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.DateEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.field.PictureEdit;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * 动态表单字段的编辑控件
 */
public class TemplateEditUtils {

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
        switch (classSimpleName == null ? "" : classSimpleName) {
            case "BasedataProp":
            case "OrgProp":
            case "MainOrgProp":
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
        if (edit instanceof BasedataEdit && plugin instanceof AfterF7SelectListener) {
            ((BasedataEdit) edit).addAfterF7SelectListener((AfterF7SelectListener) plugin);
        }
        edit.setKey(key);
        edit.setView(plugin.getView());
        args.setControl(edit);
    }
}
