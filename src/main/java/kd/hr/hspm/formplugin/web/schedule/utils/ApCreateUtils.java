package kd.hr.hspm.formplugin.web.schedule.utils;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.metadata.entity.businessfield.BasedataField;
import kd.bos.metadata.entity.commonfield.CheckBoxField;
import kd.bos.metadata.entity.commonfield.ComboField;
import kd.bos.metadata.entity.commonfield.DateField;
import kd.bos.metadata.entity.commonfield.DecimalField;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.metadata.entity.commonfield.IntegerField;
import kd.bos.metadata.entity.commonfield.PictureField;
import kd.bos.metadata.entity.commonfield.TextField;
import kd.bos.metadata.form.Margin;
import kd.bos.metadata.form.Style;
import kd.bos.metadata.form.control.FieldAp;
import kd.bos.metadata.form.control.LabelAp;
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
     * 一组字段的面板：占满宽度、可换行
     */
    public static FlexPanelAp createFieldPanelAp(String key) {
        return createFlexAp(key, key);
    }

    /**
     * 新的面板
     */
    public static FlexPanelAp createNewFlexAp(String key, String name) {
        return createOriginalFlexAp(key, name);
    }

    /**
     * 字段的控件：按字段属性类型的字段，带名称、必录与样式（含边距）
     */
    public static FieldAp createFieldAp(DrawFormFieldDto dto) {
        Field<?> field;
        switch (dto.getClassSimpleName() == null ? "" : dto.getClassSimpleName()) {
            case "DateProp":
                field = new DateField();
                break;
            case "IntegerProp":
                field = new IntegerField();
                break;
            case "DecimalProp":
                field = new DecimalField();
                break;
            case "BooleanProp":
                field = new CheckBoxField();
                break;
            case "ComboProp":
                field = new ComboField();
                break;
            case "PictureProp":
                field = new PictureField();
                break;
            case "BasedataProp":
                field = new BasedataField();
                break;
            default:
                field = new TextField();
        }
        field.setId(dto.getField());
        field.setKey(dto.getField());
        field.setName(new LocaleString(dto.getName()));
        field.setMustInput(dto.isMustInput());
        FieldAp fieldAp = new FieldAp();
        fieldAp.setId(dto.getField());
        fieldAp.setKey(dto.getField());
        fieldAp.setName(new LocaleString(dto.getName()));
        fieldAp.setField(field);
        Style style = new Style();
        style.setMargin(new Margin());
        fieldAp.setStyle(style);
        return fieldAp;
    }

    /**
     * 移动端字段的控件
     */
    public static FieldAp createMobileFieldAp(DrawFormFieldDto dto) {
        return createFieldAp(dto);
    }
}
