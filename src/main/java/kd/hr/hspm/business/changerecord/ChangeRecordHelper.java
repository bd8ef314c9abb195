/*
 * Builds a person's change history across several info entities. For each entity it loads every
 * version tied to the person, orders the versions by hisversion, and diffs each one against the
 * previous version of the same business object (boid). getChangeRecord drives the loop and
 * collects the records. getChanges turns one diff into display rows of field name, type, and
 * before and after values. The map of last-seen versions per boid is the only state carried
 * between iterations, and it depends on the ascending order.
 */
package kd.hr.hspm.business.changerecord;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hspm.business.revise.helper.PersonReviseHelper;
import kd.sdk.hr.hspm.business.revise.helper.DynamicConvertUtils;
import kd.sdk.hr.hspm.business.revise.helper.ReviseEntityNameHelperEnum;
import kd.sdk.hr.hspm.common.enums.FieldTypeEnum;

/**
 * 变动记录：信息的每个历史版本与同一业务对象的上一版本比较，得到变动的字段
 */
public class ChangeRecordHelper {

    /**
     * 人员模型的字段：查询数据时按实体有的第一个字段过滤
     */
    private static final List<String> PERSON_MODEL_FIELDS = Arrays.asList("depemp", "cmpemp", "employee", "person");

    /**
     * 不作为变动内容的字段
     */
    private static final List<String> NOT_CHANGE_FIELDS = Arrays.asList("hisversion", "bsed", "bsled", "sourcevid",
            "depemp", "cmpemp", "employee", "person");

    /**
     * 人员在这些信息上的变动记录，最近的在前。每条记录有 entityName、hisversion、modifier、modifytime 和
     * value（变动的字段：fieldName、fieldType、beforeValue、afterValue）
     *
     * @param entityNames    信息的实体编码
     * @param values         人员模型 id：person、employee、depemp、cmpemp，为 0 的不用
     * @param filterNoChange 是否去掉没有字段变动的版本
     * @param onlyCheck      是否只检查有无记录：是时找到一条即返回
     */
    public static List<Map<String, Object>> getChangeRecord(List<String> entityNames, Map<String, Object> values,
                                                            boolean filterNoChange, boolean onlyCheck) {
        List<Map<String, Object>> records = new ArrayList<>();
        for (String entityName : entityNames) {
            MainEntityType type = MetadataServiceHelper.getDataEntityType(entityName);
            // Picks the first of depemp, cmpemp, employee and person that the entity declares and
            // that has a nonzero numeric id in values. For example, an entity with employee and
            // person fields, given {employee=0, person=42}, is filtered on person.
            String modelField = PERSON_MODEL_FIELDS.stream().filter(field -> type.getProperties().containsKey(field)
                    && values.get(field) instanceof Number && ((Number) values.get(field)).longValue() != 0L).findFirst().orElse(null);
            // An entity without a usable person-model field is skipped, not treated as an error.
            if (modelField == null) {
                continue;
            }
            QFilter filter = new QFilter(modelField + ".id", "=", values.get(modelField));
            List<DynamicObject> versions = new ArrayList<>(Arrays.asList(
                    new HRBaseServiceHelper(entityName).query("*", new QFilter[]{filter})));
            // hisversion is compared as a string, with nulls first. The diff loop below needs this
            // ascending order so that each version meets its predecessor.
            versions.sort(Comparator.comparing(version -> version.getString("hisversion"), Comparator.nullsFirst(Comparator.naturalOrder())));
            Map<Long, DynamicObject> lastVersionOfBo = new LinkedHashMap<>();
            for (DynamicObject version : versions) {
                // put returns the version stored earlier for this boid. So before is null for the
                // first version of each business object, and the map then holds the current
                // version for the next round.
                DynamicObject before = lastVersionOfBo.put(version.getLong("boid"), version);
                List<Map<String, Object>> changes = getChanges(entityName, type, version, before);
                // With filterNoChange, versions with an empty diff are dropped. Without it, they
                // are kept with an empty value list.
                if (filterNoChange && changes.isEmpty()) {
                    continue;
                }
                Map<String, Object> record = new LinkedHashMap<>();
                record.put("entityName", entityName);
                record.put("hisversion", version.getString("hisversion"));
                DynamicObject modifier = version.getDynamicObject("modifier");
                record.put("modifier", modifier == null ? null : modifier.getString("name"));
                record.put("modifytime", version.getDate("modifytime"));
                record.put("value", changes);
                records.add(record);
                // In check mode the first kept record is returned at once, without the final sort,
                // so the list holds at most one entry.
                if (onlyCheck) {
                    return records;
                }
            }
        }
        // Records from all entities are merged and ordered by modifytime, newest first. Records
        // without a time go last.
        records.sort(Comparator.comparing(record -> (Date) record.get("modifytime"),
                Comparator.nullsLast(Comparator.reverseOrder())));
        return records;
    }

    /**
     * Diffs two versions property by property and returns one row for each property that differs.
     * Properties in the entity's own compare exclusions, and in NOT_CHANGE_FIELDS, are left out.
     */
    private static List<Map<String, Object>> getChanges(String entityName, MainEntityType type, DynamicObject after, DynamicObject before) {
        List<String> excludeFields = ReviseEntityNameHelperEnum.getCompareExcludeFieldList(entityName);
        // The version bookkeeping fields and person-model links are excluded in addition to the
        // entity's configured exclusions.
        excludeFields.addAll(NOT_CHANGE_FIELDS);
        List<Map<String, Object>> changes = new ArrayList<>();
        for (DynamicConvertUtils.CompareResult result : new DynamicConvertUtils(excludeFields).compareAndGetAllDiffCol(after, before)) {
            if (result.isSame()) {
                continue;
            }
            IDataEntityProperty property = type.getProperty(result.getPropKey());
            // The field type is matched by the property's implementation class name. A class with
            // no match leaves fieldType null.
            FieldTypeEnum fieldType = FieldTypeEnum.getFieldTypeByCode(property.getClass().getName());
            Map<String, Object> change = new LinkedHashMap<>();
            // Uses the property key when the property has no display name.
            change.put("fieldName", property.getDisplayName() == null ? property.getName() : property.getDisplayName().getLocaleValue());
            change.put("fieldType", fieldType == null ? null : fieldType.toString());
            // Both sides are rendered as display text by PersonReviseHelper, not stored as raw
            // values.
            change.put("beforeValue", PersonReviseHelper.getDisplayValueByProp(before, property));
            change.put("afterValue", PersonReviseHelper.getDisplayValueByProp(after, property));
            changes.add(change);
        }
        return changes;
    }
}
