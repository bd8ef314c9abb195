package kd.hr.hspm.formplugin.web.schedule.utils;

import java.util.List;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.entity.property.TextProp;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.form.IPageCache;
import kd.bos.metadata.entity.commonfield.ComboItem;
import kd.sdk.hr.hspm.common.dto.DrawFormFieldDto;

/**
 * 动态绘制字段的实体属性注册
 */
public class DynamicPanelUtils {

    /**
     * 把动态绘制的字段注册为主实体的属性（不入库）；附件字段由调用方注册，未知类型不注册
     *
     * @param mainType       主实体类型
     * @param drawFormFields 动态字段
     */
    public static void registDynamicProps(MainEntityType mainType, List<DrawFormFieldDto> drawFormFields) {
        for (DrawFormFieldDto drawFormField : drawFormFields) {
            FieldProp prop = newProp(drawFormField);
            if (prop == null) {
                continue;
            }
            prop.setName(drawFormField.getField());
            prop.setDisplayName(new LocaleString(drawFormField.getName()));
            prop.setMustInput(drawFormField.isMustInput());
            prop.setDbIgnore(true);
            prop.setOrdinal(mainType.getProperties().size());
            prop.setParent(mainType);
            mainType.registerSimpleProperty(prop);
        }
    }

    private static FieldProp newProp(DrawFormFieldDto drawFormField) {
        switch (String.valueOf(drawFormField.getClassSimpleName())) {
            case "TextProp":
                return new TextProp();
            case "MuliLangTextProp":
                return new MuliLangTextProp();
            case "BooleanProp":
                return new BooleanProp();
            case "IntegerProp":
                return new IntegerProp();
            case "DecimalProp":
                DecimalProp decimalProp = new DecimalProp();
                decimalProp.setScale(drawFormField.getScale());
                return decimalProp;
            case "DateProp":
                return new DateProp();
            case "BasedataProp":
                BasedataProp basedataProp = new BasedataProp();
                basedataProp.setBaseEntityId(drawFormField.getBaseEntityId());
                return basedataProp;
            case "ComboProp":
                ComboProp comboProp = new ComboProp();
                if (drawFormField.getComboItemList() != null) {
                    for (ComboItem item : drawFormField.getComboItemList()) {
                        comboProp.getComboItems().add(new ValueMapItem(item.getValue(), item.getCaption()));
                    }
                }
                return comboProp;
            default:
                return null;
        }
    }

    /**
     * 把移动端页面动态画出的字段按其属性类型注册为实体的属性（实体已有的、附件面板不注册）
     *
     * @param mainType       页面实体（克隆后的）
     * @param drawFormFields 页面要画的字段
     * @param pageCache      页面缓存
     */
    public static void registMobileDynamicProps(MainEntityType mainType, List<DrawFormFieldDto> drawFormFields,
                                                IPageCache pageCache) {
        for (DrawFormFieldDto field : drawFormFields) {
            if (mainType.getProperties().containsKey(field.getField()) || field.getClassSimpleName() == null
                    || "AttachmentProp".equals(field.getClassSimpleName())) {
                continue;
            }
            DynamicProperty property;
            try {
                property = (DynamicProperty) Class.forName("kd.bos.entity.property." + field.getClassSimpleName())
                        .getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException exp) {
                throw new KDException(exp, new ErrorCode("registMobileDynamicProps", exp.getMessage()));
            }
            property.setName(field.getField());
            if (field.getName() != null) {
                property.setDisplayName(new LocaleString(field.getName()));
            }
            if (property instanceof BasedataProp) {
                ((BasedataProp) property).setBaseEntityId(field.getBaseEntityId());
            }
            mainType.registerSimpleProperty(property);
        }
    }
}
