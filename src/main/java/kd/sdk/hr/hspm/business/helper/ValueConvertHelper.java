package kd.sdk.hr.hspm.business.helper;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.property.BasedataProp;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sdk.hr.hspm.common.enums.FieldTypeEnum;

/**
 * 把缓存中待审核变更的文本值按字段类型写回数据
 */
public class ValueConvertHelper {

    /**
     * @param data      数据
     * @param fieldName 字段
     * @param fieldType 字段属性的类名（如 kd.bos.entity.property.DateProp）或页签配置中的类型（如 date）
     * @param newValue  新值的文本；基础资料为其 id
     */
    public static void setValue(DynamicObject data, String fieldName, String fieldType, String newValue) {
        FieldTypeEnum type = FieldTypeEnum.getFieldTypeByCode(fieldType);
        String typeName = type != null ? type.getType() : fieldType;
        Object value;
        switch (typeName) {
            case "integer":
                value = Long.valueOf(newValue);
                break;
            case "decimal":
                value = new BigDecimal(newValue);
                break;
            case "boolean":
                value = Boolean.valueOf(newValue);
                break;
            case "date":
                try {
                    value = new SimpleDateFormat("yyyy-MM-dd").parse(newValue);
                } catch (ParseException e) {
                    throw new IllegalArgumentException(newValue, e);
                }
                break;
            case "basedata":
                String baseEntity = ((BasedataProp) data.getDynamicObjectType().getProperty(fieldName)).getBaseEntityId();
                value = new HRBaseServiceHelper(baseEntity).loadSingle(Long.valueOf(newValue));
                break;
            default:
                value = newValue;
        }
        data.set(fieldName, value);
    }
}
