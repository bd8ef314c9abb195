package kd.sdk.hr.hspm.common.utils;

import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.hr.hspm.common.constants.PersonModelClassificationEnum;

/**
 * 人员模型工具
 */
public class PersonModelUtil {

    /**
     * 实体在人员模型中的归属：有任职经历字段 depemp 的附属于任职经历，否则有 employee 的附属于员工，
     * 否则有 person 的附属于人员；其它实体或无此实体时为 null
     *
     * @param entityId 实体标识
     */
    public static PersonModelClassificationEnum getClassification(String entityId) {
        DataEntityPropertyCollection properties;
        try {
            properties = MetadataServiceHelper.getDataEntityType(entityId).getProperties();
        } catch (RuntimeException notAnEntity) {
            return null;
        }
        if (properties.containsKey("depemp")) {
            return PersonModelClassificationEnum.DEPEMPATTACHED;
        }
        if (properties.containsKey("employee")) {
            return PersonModelClassificationEnum.EMPATTACHED;
        }
        return properties.containsKey("person") ? PersonModelClassificationEnum.PERATTACHED : null;
    }
}
