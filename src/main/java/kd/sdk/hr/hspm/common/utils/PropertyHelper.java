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
        return MetadataServiceHelper.getDataEntityType(entityId).getProperties().containsKey(property);
    }
}
