package kd.sdk.hr.hspm.business.helper;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.metadata.entity.commonfield.ComboItem;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.entity.property.BasedataProp;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.sdk.hr.hspm.common.enums.FieldTypeEnum;
import kd.sdk.hr.hspm.common.utils.ComboItemUtil;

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

    /**
     * 变更明细中值的显示文本：下拉为选项名称，基础资料为其名称，布尔为是/否，其余原样；空值与查不到的值原样
     *
     * @param entityName 实体
     * @param fieldName  字段
     * @param fieldType  字段属性的类名或页签配置中的类型
     * @param extraInfo  明细的附加信息（不参与转换）
     * @param value      值的文本；基础资料为其 id
     */
    public static String showString(String entityName, String fieldName, String fieldType, String extraInfo, String value) {
        if (HRStringUtils.isEmpty(value)) {
            return value;
        }
        FieldTypeEnum type = FieldTypeEnum.geCodeByFieldType(fieldType);
        String typeName = type != null ? type.getType() : String.valueOf(fieldType);
        switch (typeName) {
            case "combo":
                ComboItem item = ComboItemUtil.findByVaue(entityName, fieldName, value);
                return item == null ? value : item.getCaption().getLocaleValue();
            case "boolean":
                return Boolean.parseBoolean(value) ? ResManager.loadKDString("是", "ValueConvertHelper_0", "hr-hspm-business")
                        : ResManager.loadKDString("否", "ValueConvertHelper_1", "hr-hspm-business");
            case "basedata":
                String baseEntity = ((BasedataProp) MetadataServiceHelper.getDataEntityType(entityName).getAllFields().get(fieldName)).getBaseEntityId();
                DynamicObject base = new HRBaseServiceHelper(baseEntity).queryOne("name", Long.valueOf(value));
                return base == null ? value : base.getString("name");
            default:
                return value;
        }
    }
}
