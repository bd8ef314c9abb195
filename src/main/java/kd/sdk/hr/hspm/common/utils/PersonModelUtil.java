/*
 * Classifies an entity within the person model by which of the fields depemp, employee and person
 * its metadata declares, checked in that order. getQFilter turns that classification into a query
 * filter on the matching id taken from page parameters, so an entity whose metadata lookup throws,
 * or that declares none of the three fields, gets no filter. setPersonModelValue works on its own:
 * it copies the person, employee, cmpemp and depemp ids from page parameters onto a data object,
 * loading each id as a row of that field's base entity.
 */
package kd.sdk.hr.hspm.common.utils;

import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.bos.entity.property.BasedataProp;
import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.common.util.HRJSONUtils;
import kd.bos.orm.query.QFilter;
import java.util.Map;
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
            // Any RuntimeException from the metadata lookup, such as one for an unknown entity id,
            // is taken to mean the entity is outside the person model, so the method returns null
            // instead of rethrowing.
            properties = MetadataServiceHelper.getDataEntityType(entityId).getProperties();
        } catch (RuntimeException notAnEntity) {
            return null;
        }
        // The order of the checks matters: an entity that has both depemp and person is classed as
        // DEPEMPATTACHED, so the most specific level wins.
        if (properties.containsKey("depemp")) {
            return PersonModelClassificationEnum.DEPEMPATTACHED;
        }
        if (properties.containsKey("employee")) {
            return PersonModelClassificationEnum.EMPATTACHED;
        }
        return properties.containsKey("person") ? PersonModelClassificationEnum.PERATTACHED : null;
    }

    /**
     * 按实体在人员模型中的归属取当前人员的数据：person.id、employee.id 或 depemp.id 等于页面参数
     * person、employee 或 depemp；实体不属于人员模型或参数缺失时为 null
     *
     * @param entityId 实体标识
     * @param values   页面参数
     */
    public static QFilter getQFilter(String entityId, Map<String, Object> values) {
        PersonModelClassificationEnum classification = getClassification(entityId);
        String field = classification == PersonModelClassificationEnum.PERATTACHED ? "person"
                : classification == PersonModelClassificationEnum.EMPATTACHED ? "employee"
                : classification == PersonModelClassificationEnum.DEPEMPATTACHED ? "depemp" : null;
        // The values map is read only once a field is known, and it must not be null at that
        // point.
        Long id = field == null ? null : HRJSONUtils.getLongValOfCustomParam(values.get(field));
        // An id of 0 counts as missing, so no filter is built. For example, employee=123 on an
        // employee-attached entity gives the filter employee.id = 123.
        return id == null || id == 0L ? null : new QFilter(field + ".id", "=", id);
    }

    /**
     * 把页面参数中的人员模型 id（person、employee、cmpemp、depemp）写入数据中有的字段，缺失的不写
     *
     * @param dy     数据
     * @param values 页面参数
     */
    public static void setPersonModelValue(DynamicObject dy, Map<String, Object> values) {
        for (String key : new String[]{"person", "employee", "cmpemp", "depemp"}) {
            Long id = HRJSONUtils.getLongValOfCustomParam(values.get(key));
            // A key is written only when its id is non-zero and the data's entity declares a
            // property with that name. The cast below expects every such property to be a
            // base-data property.
            if (id != null && id != 0L && dy.getDataEntityType().getProperties().containsKey(key)) {
                DynamicObject row = new HRBaseServiceHelper(((BasedataProp) dy.getDataEntityType().getProperties().get(key))
                        .getBaseEntityId()).loadSingle(id);
                // When no row is found for the id, the bare id is set instead, so the field still
                // carries the key.
                dy.set(key, row == null ? id : row);
            }
        }
    }
}
