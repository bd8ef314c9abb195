/*
 * Registers properties that are not stored in the database on an entity type, so that fields drawn
 * at runtime can hold values. registDynamicProps maps each field's property class name to a
 * property through createProp and fills in name, caption, required flag and ordinal.
 * registMobileDynamicProps instead creates the property class by reflection and skips keys the
 * type already has. Both add a Long "<field>_id" companion for single-select base data and skip
 * attachments.
 */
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
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.entity.property.PictureProp;
import kd.bos.entity.property.TextProp;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.ext.hr.metadata.prop.PersonProp;
import kd.bos.form.IPageCache;
import kd.bos.metadata.entity.commonfield.ComboItem;
import kd.sdk.hr.hspm.common.dto.DrawFormFieldDto;

/**
 * 动态表单的字段属性注册
 */
public class DynamicPanelUtils {

    /**
     * 按字段配置向实体类型注册字段属性（不入库）：基础资料另注册“字段_id”的长整型属性；附件不是数据字段，不注册
     *
     * @param mainType       实体类型
     * @param drawFormFields 字段配置
     */
    public static void registDynamicProps(MainEntityType mainType, List<DrawFormFieldDto> drawFormFields) {
        // A null list registers nothing.
        if (drawFormFields == null) {
            return;
        }
        for (DrawFormFieldDto drawFormField : drawFormFields) {
            FieldProp fieldProp = createProp(drawFormField);
            // Null comes only from AttachmentProp, so attachment fields get no property.
            if (fieldProp == null) {
                continue;
            }
            fieldProp.setName(drawFormField.getField());
            fieldProp.setDisplayName(new LocaleString(drawFormField.getName()));
            fieldProp.setMustInput(drawFormField.isMustInput());
            // dbIgnore marks the property as not stored in the database.
            fieldProp.setDbIgnore(true);
            // The ordinal is the property count at this point, e.g. 10 when the type already holds
            // 10 properties.
            fieldProp.setOrdinal(mainType.getProperties().size());
            fieldProp.setParent(mainType);
            mainType.registerSimpleProperty(fieldProp);
            // Only single-select base data gets the Long "<field>_id" property holding the
            // selected record's id; multi-select fields are excluded.
            if (fieldProp instanceof BasedataProp && !(fieldProp instanceof MulBasedataProp)) {
                LongProp idProp = new LongProp();
                idProp.setName(drawFormField.getField() + "_id");
                idProp.setDbIgnore(true);
                mainType.registerSimpleProperty(idProp);
            }
        }
    }

    private static FieldProp createProp(DrawFormFieldDto drawFormField) {
        String classSimpleName = drawFormField.getClassSimpleName();
        // A null class name is mapped to the empty string, because a switch on a null String
        // throws; it then falls to the default text property.
        switch (classSimpleName == null ? "" : classSimpleName) {
            case "BasedataProp":
            case "OrgProp":
            case "MainOrgProp":
            case "PersonProp":
                // Org and main-org fields are built as plain BasedataProp, and only PersonProp
                // gets its own class; each keeps the base entity id from the configuration.
                BasedataProp basedataProp = "PersonProp".equals(classSimpleName) ? new PersonProp() : new BasedataProp();
                basedataProp.setBaseEntityId(drawFormField.getBaseEntityId());
                return basedataProp;
            case "MulBasedataProp":
            case "MulPersonProp":
                // Multi-person fields are also built as plain MulBasedataProp.
                MulBasedataProp mulBasedataProp = new MulBasedataProp();
                mulBasedataProp.setBaseEntityId(drawFormField.getBaseEntityId());
                return mulBasedataProp;
            case "DateProp":
                return new DateProp();
            case "DecimalProp":
                DecimalProp decimalProp = new DecimalProp();
                // The scale comes from the configuration, e.g. scale 2 holds values like 12.34.
                decimalProp.setScale(drawFormField.getScale());
                return decimalProp;
            case "IntegerProp":
                return new IntegerProp();
            case "LongProp":
            // BigIntProp is represented by LongProp.
            case "BigIntProp":
                return new LongProp();
            case "BooleanProp":
                return new BooleanProp();
            case "ComboProp":
                ComboProp comboProp = new ComboProp();
                // Combo options are copied in configuration order as value/caption pairs; a null
                // list gives a combo with no options.
                if (drawFormField.getComboItemList() != null) {
                    for (ComboItem item : drawFormField.getComboItemList()) {
                        comboProp.getComboItems().add(new ValueMapItem(item.getValue(), item.getCaption()));
                    }
                }
                return comboProp;
            case "MuliLangTextProp":
                return new MuliLangTextProp();
            case "PictureProp":
                return new PictureProp();
            case "AttachmentProp":
                return null;
            default:
                // Any unknown class name, including the empty one, falls back to a text property.
                return new TextProp();
        }
    }

    /**
     * 把移动端页面动态画出的字段按其属性类型注册为实体的属性（实体已有的、附件面板不注册），基础资料另注册“字段_id”
     *
     * @param mainType       页面实体（克隆后的）
     * @param drawFormFields 页面要画的字段
     * @param pageCache      页面缓存
     */
    public static void registMobileDynamicProps(MainEntityType mainType, List<DrawFormFieldDto> drawFormFields,
                                                IPageCache pageCache) {
        for (DrawFormFieldDto field : drawFormFields) {
            // Keys already on the type are skipped, as are fields with no class name and
            // attachments, so running this twice on the same type registers nothing twice.
            if (mainType.getProperties().containsKey(field.getField()) || field.getClassSimpleName() == null
                    || "AttachmentProp".equals(field.getClassSimpleName())) {
                continue;
            }
            DynamicProperty property;
            try {
                // The class is loaded from kd.bos.entity.property by its simple name, except
                // PersonProp, which is imported from another package; e.g. "DateProp" loads
                // kd.bos.entity.property.DateProp.
                property = (DynamicProperty) ("PersonProp".equals(field.getClassSimpleName()) ? PersonProp.class
                        : Class.forName("kd.bos.entity.property." + field.getClassSimpleName()))
                        .getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException exp) {
                // A class that cannot be found or built with no arguments stops registration with
                // a KDException carrying the reflection message; fields handled before it stay
                // registered.
                throw new KDException(exp, new ErrorCode("registMobileDynamicProps", exp.getMessage()));
            }
            property.setName(field.getField());
            // The caption is set only when a name is given; unlike the PC variant, no required
            // flag, ordinal or dbIgnore is set here.
            if (field.getName() != null) {
                property.setDisplayName(new LocaleString(field.getName()));
            }
            if (property instanceof BasedataProp) {
                ((BasedataProp) property).setBaseEntityId(field.getBaseEntityId());
            }
            mainType.registerSimpleProperty(property);
            // As in the PC variant, only single-select base data gets the "<field>_id" Long
            // companion.
            if (property instanceof BasedataProp && !(property instanceof MulBasedataProp)) {
                LongProp idProp = new LongProp();
                idProp.setName(field.getField() + "_id");
                mainType.registerSimpleProperty(idProp);
            }
        }
    }
}
