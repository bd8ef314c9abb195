/*
 * Builds runtime layout controls for dynamically drawn forms: flex panels, labels and field
 * controls whose field metadata comes from ApControlService. The three field creators share
 * fillFieldAp, which copies key, name, lock and full-line width from the DrawFormFieldDto. They
 * differ only in the control class and in whether the PC or the mobile field is built.
 */
package kd.hr.hspm.formplugin.web.schedule.utils;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.metadata.form.Margin;
import kd.bos.metadata.form.Style;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.metadata.form.control.EntryFieldAp;
import kd.bos.metadata.form.control.FieldAp;
import kd.bos.metadata.form.control.LabelAp;
import kd.hr.hspm.formplugin.web.schedule.service.ApControlService;
import kd.sdk.hr.hspm.common.dto.DrawFormFieldDto;

/**
 * 运行时控件的创建
 */
public class ApCreateUtils {

    /**
     * 页面级的内容面板：占满宽度、可换行
     */
    public static FlexPanelAp createFlexAp(String key, String name) {
        FlexPanelAp flexAp = createOriginalFlexAp(key, name);
        // Full width together with wrapping lets child controls continue on a new line instead of
        // overflowing the row.
        flexAp.setWidth(new LocaleString("100%"));
        flexAp.setWrap(true);
        return flexAp;
    }

    /**
     * 只有标识与名称的面板
     */
    public static FlexPanelAp createOriginalFlexAp(String key, String name) {
        FlexPanelAp flexAp = new FlexPanelAp();
        flexAp.setKey(key);
        flexAp.setName(new LocaleString(name));
        return flexAp;
    }

    /**
     * 标签，name 为展示的文本
     */
    public static LabelAp createLabelAp(String key, String name) {
        LabelAp labelAp = new LabelAp();
        labelAp.setKey(key);
        labelAp.setName(new LocaleString(name));
        return labelAp;
    }

    /**
     * 与 createOriginalFlexAp 相同：只有标识与名称的面板
     */
    public static FlexPanelAp createNewFlexAp(String key, String name) {
        return createOriginalFlexAp(key, name);
    }

    /**
     * 字段的面板：横向排列、可换行、占满宽度
     */
    public static FlexPanelAp createFieldPanelAp(String key) {
        // The key doubles as the display name, because createFlexAp needs both values.
        FlexPanelAp fieldPanelAp = createFlexAp(key, key);
        fieldPanelAp.setDirection("row");
        return fieldPanelAp;
    }

    /**
     * PC 表单的字段控件：字段按配置生成，锁定状态按配置，样式带外边距；整行字段占满宽度
     */
    public static FieldAp createFieldAp(DrawFormFieldDto drawFormField) {
        return fillFieldAp(new FieldAp(), drawFormField, new ApControlService().createField(drawFormField));
    }

    /**
     * 移动端表单的字段控件
     */
    public static FieldAp createMobileFieldAp(DrawFormFieldDto drawFormField) {
        return fillFieldAp(new FieldAp(), drawFormField, new ApControlService().createMobileField(drawFormField));
    }

    /**
     * 分录的列
     */
    public static EntryFieldAp createEntryFieldAp(DrawFormFieldDto drawFormField) {
        return fillFieldAp(new EntryFieldAp(), drawFormField, new ApControlService().createField(drawFormField));
    }

    private static <T extends FieldAp> T fillFieldAp(T fieldAp, DrawFormFieldDto drawFormField, Field<?> field) {
        // Id and key both take the field key, which is the same name registDynamicProps gives the
        // matching property.
        fieldAp.setId(drawFormField.getField());
        fieldAp.setKey(drawFormField.getField());
        fieldAp.setName(new LocaleString(drawFormField.getName()));
        fieldAp.setLock(drawFormField.getLock());
        fieldAp.setField(field);
        Style style = new Style();
        // Each control gets its own Style and Margin objects rather than sharing one.
        style.setMargin(new Margin());
        fieldAp.setStyle(style);
        // Only full-line fields are set to 100% width; the others keep the control's default
        // width.
        if (drawFormField.isFullLine()) {
            fieldAp.setWidth(new LocaleString("100%"));
        }
        return fieldAp;
    }
}
