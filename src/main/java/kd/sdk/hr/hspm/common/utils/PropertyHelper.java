/*
 * Checks whether an entity declares a property, given either a data object or an entity id, and
 * reads a multilingual field's text with fallbacks.
 */
package kd.sdk.hr.hspm.common.utils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.MetadataServiceHelper;

/**
 * 实体属性工具
 */
public class PropertyHelper {

    /**
     * 数据的实体是否有该属性
     */
    public static boolean existProperty(DynamicObject object, String property) {
        return object.getDynamicObjectType().getProperties().containsKey(property);
    }

    /**
     * 实体是否有该属性
     */
    public static boolean existProperty(String entityId, String property) {
        // Looks up the entity metadata by id on each call, so it needs no loaded data.
        return MetadataServiceHelper.getDataEntityType(entityId).getProperties().containsKey(property);
    }

    /**
     * 多语言字段当前语言的文本；为空时取任一语言的非空文本
     *
     * @param object 数据
     * @param field  多语言字段
     */
    public static String setLanguageField(DynamicObject object, String field) {
        kd.bos.dataentity.entity.ILocaleString value = object.getLocaleString(field);
        if (value == null) {
            // A field that yields no locale string is read as a plain string.
            return object.getString(field);
        }
        if (value.getLocaleValue() != null && !value.getLocaleValue().isEmpty()) {
            return value.getLocaleValue();
        }
        // When the current language's text is empty, the first non-empty text in the map's
        // iteration order is returned, or "" when every language is empty.
        return value.entrySet().stream().map(java.util.Map.Entry::getValue).filter(text -> text != null && !text.isEmpty())
                .findFirst().orElse("");
    }
}
