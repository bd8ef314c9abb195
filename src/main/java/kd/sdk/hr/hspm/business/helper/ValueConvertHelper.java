/*
 * Converts change values stored as text to and from their typed form. setValue parses the text by
 * field type and writes the result into a data object. showString, handleMulBaseData and
 * handleAdminDivisionField turn stored text into display text, looking up names for ids through
 * the base-data services. FieldTypeEnum.getTypeOf maps the field type string to a category, and
 * the switch compares the text form of that category. A category that no case matches is treated
 * as plain text.
 */
package kd.sdk.hr.hspm.business.helper;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.metadata.entity.commonfield.ComboItem;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.entity.property.BasedataProp;
import kd.bos.service.KDDateUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRDateTimeUtils;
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
     * @param fieldType 字段属性的类名（如 kd.bos.entity.property.DateProp）、简单类名（如 DateProp）或页签配置中的类型（如 date）
     * @param newValue  新值的文本；基础资料为其 id，日期为 yyyy-MM-dd 或毫秒数
     */
    public static void setValue(DynamicObject data, String fieldName, String fieldType, String newValue) {
        Object value;
        // String.valueOf turns a null category into the text "null", which matches no case, so an
        // unknown type is written as the raw string.
        switch (String.valueOf(FieldTypeEnum.getTypeOf(fieldType))) {
            case "integer":
                // Whole numbers are parsed as Long; a non-numeric string throws
                // NumberFormatException.
                value = Long.valueOf(newValue);
                break;
            case "decimal":
                // The BigDecimal keeps the scale of the text, so "1.50" is stored with scale 2.
                value = new BigDecimal(newValue);
                break;
            case "boolean":
                // Only "true", in any letter case, gives true; every other text gives false.
                value = Boolean.valueOf(newValue);
                break;
            case "date":
                // A string made only of digits, such as 86400000, is taken as epoch milliseconds
                // rather than a formatted date.
                if (newValue.matches("-?\\d+")) {
                    value = new Date(Long.parseLong(newValue));
                    break;
                }
                try {
                    // SimpleDateFormat uses the JVM's default time zone and parses only the
                    // leading part of the text that fits the pattern.
                    value = new SimpleDateFormat("yyyy-MM-dd").parse(newValue);
                } catch (ParseException e) {
                    // The checked exception is rethrown as unchecked, carrying the bad text as its
                    // message.
                    throw new IllegalArgumentException(newValue, e);
                }
                break;
            case "basedata":
                // The base-data entity is taken from the field's own property on the data; a field
                // that is not a BasedataProp throws ClassCastException.
                String baseEntity = ((BasedataProp) data.getDynamicObjectType().getProperty(fieldName)).getBaseEntityId();
                // The whole base-data object is loaded and stored, not just its id.
                value = new HRBaseServiceHelper(baseEntity).loadSingle(Long.valueOf(newValue));
                break;
            default:
                value = newValue;
        }
        data.set(fieldName, value);
    }

    /**
     * 变更明细中值的显示文本：下拉为选项名称，基础资料为其名称，布尔为是/否，毫秒数的日期为 yyyy-MM-dd，其余原样；空值与查不到的值原样
     *
     * @param entityName 实体
     * @param fieldName  字段
     * @param fieldType  字段属性的类名、简单类名或页签配置中的类型
     * @param extraInfo  明细的附加信息（不参与转换）
     * @param value      值的文本；基础资料为其 id
     */
    public static String showString(String entityName, String fieldName, String fieldType, String extraInfo, String value) {
        // Null or empty text is returned unchanged before any lookup.
        if (HRStringUtils.isEmpty(value)) {
            return value;
        }
        switch (String.valueOf(FieldTypeEnum.getTypeOf(fieldType))) {
            case "combo":
                // An option value with no matching combo item is shown as the raw value.
                ComboItem item = ComboItemUtil.findByVaue(entityName, fieldName, value);
                return item == null ? value : item.getCaption().getLocaleValue();
            case "boolean":
                return Boolean.parseBoolean(value) ? ResManager.loadKDString("是", "ValueConvertHelper_0", "hr-hspm-business")
                        : ResManager.loadKDString("否", "ValueConvertHelper_1", "hr-hspm-business");
            case "basedata":
                // The property comes from the entity metadata, because no data object is available
                // here.
                String baseEntity = ((BasedataProp) MetadataServiceHelper.getDataEntityType(entityName).getAllFields().get(fieldName)).getBaseEntityId();
                // Only the name is queried; when no row has that id, the id text is shown instead.
                DynamicObject base = new HRBaseServiceHelper(baseEntity).queryOne("name", Long.valueOf(value));
                return base == null ? value : base.getString("name");
            case "date":
                // Millisecond values are formatted in the system time zone; any other text, such
                // as an already formatted date, is returned unchanged.
                return value.matches("-?\\d+") ? HRDateTimeUtils.format(new Date(Long.parseLong(value)), "yyyy-MM-dd",
                        KDDateUtils.getSysTimeZone()) : value;
            default:
                return value;
        }
    }

    /**
     * 多选基础资料的显示文本：逗号分隔的 id 换为各自名称，以逗号连接；查不到的 id 原样
     *
     * @param value        逗号分隔的 id
     * @param baseEntityId 基础资料实体
     */
    public static String handleMulBaseData(String value, String baseEntityId) {
        // Empty input shows "-", whereas showString returns empty input unchanged.
        if (HRStringUtils.isEmpty(value)) {
            return "-";
        }
        HRBaseServiceHelper helper = new HRBaseServiceHelper(baseEntityId);
        StringBuilder names = new StringBuilder();
        // Empty pieces are skipped, so "1,,2" looks up two ids and the output has no empty
        // entries.
        for (String id : value.split(",")) {
            if (HRStringUtils.isEmpty(id.trim())) {
                continue;
            }
            // One query runs per id; a piece that is not a number throws NumberFormatException.
            DynamicObject base = helper.queryOne("name", Long.valueOf(id.trim()));
            if (names.length() > 0) {
                names.append(",");
            }
            // A comma is added only between names, and an id that is not found is written as
            // itself: "10,20" with 20 missing gives "<name of 10>,20".
            names.append(base == null ? id.trim() : base.getString("name"));
        }
        return names.toString();
    }

    /**
     * 行政区划的显示文本：区划 id 换为其名称；空为“-”，查不到的原样
     *
     * @param value 行政区划 id
     */
    public static String handleAdminDivisionField(String value) {
        if (HRStringUtils.isEmpty(value)) {
            return "-";
        }
        // The id is looked up in bd_admindivision and only its name is read.
        DynamicObject division = new HRBaseServiceHelper("bd_admindivision").queryOne("name", Long.valueOf(value));
        return division == null ? value : division.getString("name");
    }
}
