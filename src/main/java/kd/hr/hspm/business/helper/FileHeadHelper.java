/*
 * Builds the data behind a file's header card and the file's reporting relations. queryDataFromDb
 * groups the configured header fields by their source entity and runs one query per source. A
 * listed source is matched on its own id page parameter. Any other source is matched on the
 * depemp, employee or person page parameter, plus the current-version flag when the entity has
 * one. getData then turns one header field of those rows into display text. getFileRelationInfo
 * works on its own: it loads the file and builds two lists of person summaries, the direct
 * superiors and the admin org managers, each entry shaped the same way by personInfo.
 */
package kd.hr.hspm.business.helper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.metadata.entity.commonfield.ComboItem;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRJSONUtils;
import kd.hr.hspm.common.constants.PersonModelClassificationEnum;
import kd.sdk.hr.hspm.common.model.FileRelationModel;
import kd.sdk.hr.hspm.common.utils.ComboItemUtil;
import kd.sdk.hr.hspm.common.utils.PersonModelUtil;
import kd.sdk.hr.hspm.common.utils.PropertyHelper;

/**
 * 档案表头的数据：表头字段来自各自的实体（source），以及档案的直接上级与组织主要负责人
 */
public class FileHeadHelper {

    /**
     * 直接上级的汇报类型
     */
    private static final long DIRECT_REPORT_TYPE = 1010L;

    /**
     * 以数据 id 为页面参数的实体
     */
    private static final Map<String, String> ID_PARAMS = new HashMap<>(8);

    static {
        // Each value is the custom page parameter whose long value is matched against the entity's
        // own id. Entities not listed here are queried through their owner instead.
        ID_PARAMS.put("hrpi_person", "person");
        ID_PARAMS.put("hrpi_employee", "employee");
        ID_PARAMS.put("hrpi_depemp", "depemp");
        ID_PARAMS.put("hspm_ermanfile", "erfileid");
    }

    /**
     * 查询表头字段所在实体的数据：人员、员工、任职经历、档案按 id，其附属实体按 depemp、employee 或 person 取当前版本
     *
     * @param headFields        表头字段（number、source）
     * @param formShowParameter 页面参数（person、employee、depemp、erfileid）
     * @return 实体标识与其数据
     */
    public static Map<String, DynamicObject> queryDataFromDb(List<Map<String, Object>> headFields, FormShowParameter formShowParameter) {
        // Keyed by source entity, so a source shared by several header fields is queried only
        // once.
        Map<String, DynamicObject> data = new HashMap<>(8);
        for (Map<String, Object> field : headFields) {
            String source = (String) field.get("source");
            // Fields without a source are skipped. The containsKey check also skips a source
            // already handled when its query found no row, because the null result is still stored
            // as a map value.
            if (source == null || data.containsKey(source)) {
                continue;
            }
            List<QFilter> filters = new ArrayList<>();
            if (ID_PARAMS.containsKey(source)) {
                // For example, source hspm_ermanfile is filtered on id equal to the erfileid page
                // parameter.
                filters.add(new QFilter("id", "=", HRJSONUtils.getLongValOfCustomParam(formShowParameter.getCustomParam(ID_PARAMS.get(source)))));
            } else {
                PersonModelClassificationEnum classification = PersonModelUtil.getClassification(source);
                // Depemp-attached entities filter by depemp and employee-attached ones by
                // employee. Every other classification, including a null one, falls back to
                // person.
                String key = classification == PersonModelClassificationEnum.DEPEMPATTACHED ? "depemp"
                        : classification == PersonModelClassificationEnum.EMPATTACHED ? "employee" : "person";
                filters.add(new QFilter(key, "=", HRJSONUtils.getLongValOfCustomParam(formShowParameter.getCustomParam(key))));
                // Only entities that have an iscurrentversion property get the current-version
                // condition; the rest are filtered by their owner alone.
                if (PropertyHelper.existProperty(source, "iscurrentversion")) {
                    filters.add(new QFilter("iscurrentversion", "=", "1"));
                }
            }
            // The select list is id plus this source's header field numbers. A source with no
            // matching row is stored as null, which getData treats as no value.
            data.put(source, new HRBaseServiceHelper(source).queryOne(selectFields(headFields, source), filters.toArray(new QFilter[0])));
        }
        return data;
    }

    /**
     * 表头字段的展示文本：基础资料取名称，日期为 yyyy-MM-dd，下拉取选项名称，业务状态为“编码:名称”；无值时为 null
     *
     * @param data      queryDataFromDb 查得的数据
     * @param headField 表头字段（number、source）
     */
    public static String getData(Map<String, DynamicObject> data, Map<String, Object> headField) {
        String source = (String) headField.get("source");
        String number = (String) headField.get("number");
        // A missing source, a missing row or a missing value all end in null rather than an
        // exception.
        DynamicObject row = source == null ? null : data.get(source);
        Object value = row == null ? null : row.get(number);
        if (value == null) {
            return null;
        }
        if (value instanceof DynamicObject) {
            return ((DynamicObject) value).getString("name");
        } else if (value instanceof Date) {
            return HRDateTimeUtils.format((Date) value, "yyyy-MM-dd");
        } else if (value instanceof BigDecimal) {
            // Trailing zeros are stripped and plain notation is kept, so 12.500 shows as "12.5"
            // and 100.00 as "100".
            return ((BigDecimal) value).stripTrailingZeros().toPlainString();
        }
        // Any other value is looked up as a combo option of this field. A value with no matching
        // option is shown as its raw string.
        ComboItem item = ComboItemUtil.findByVaue(source, number, value.toString());
        if (item == null) {
            return value.toString();
        }
        // For businessstatus, an option with value 1 and caption X shows as "1:X"; other combo
        // fields show only the caption.
        return "businessstatus".equals(number) ? item.getValue() + ":" + item.getCaption().getLocaleValue() : item.getCaption().getLocaleValue();
    }

    /**
     * 档案的直接上级（当前任职经历有效的直接汇报关系）与所属组织的主要负责人（兼管该组织的人员）
     *
     * @param fileId 档案 id
     */
    public static FileRelationModel getFileRelationInfo(Long fileId) {
        // An unknown file id returns null, so callers must allow for a missing relation model.
        DynamicObject file = new HRBaseServiceHelper("hspm_ermanfile").loadSingle(fileId);
        if (file == null) {
            return null;
        }
        List<Map<String, Object>> superList = new ArrayList<>();
        // Superiors are matched on the file's depemp, the direct report type, business status "1",
        // and an end date not before today. The date is truncated, so a relation ending today
        // still counts.
        QFilter superFilter = new QFilter("depemp", "=", file.getLong("depemp.id"));
        superFilter.and(new QFilter("reporttype", "=", DIRECT_REPORT_TYPE)).and(new QFilter("businessstatus", "=", "1"))
                .and(new QFilter("enddate", ">=", HRDateTimeUtils.truncateDate(new Date())));
        for (DynamicObject relation : new HRBaseServiceHelper("hrpi_empsuprel").query("superior,superioremployee,superiordepemp,superioradminorg",
                new QFilter[]{superFilter}, "startdate")) {
            // The superior's employee number is preferred; the person number is used only when the
            // employee has none.
            String number = relation.getString("superioremployee.empnumber");
            superList.add(personInfo(relation.getDynamicObject("superior"), number != null ? number : relation.getString("superior.number"),
                    relation.get("superiordepemp.id"), relation.getString("superioradminorg.name")));
        }
        List<Map<String, Object>> depChargeInfoList = new ArrayList<>();
        // Managers are the current-version managing scope rows of the file's affiliate admin org,
        // ordered by id.
        QFilter chargeFilter = new QFilter("adminorg", "=", file.getLong("affiliateadminorg.id"));
        chargeFilter.and(new QFilter("iscurrentversion", "=", "1"));
        for (DynamicObject scope : new HRBaseServiceHelper("hrpi_managingscope").query("person,depemp,adminorg", new QFilter[]{chargeFilter}, "id")) {
            depChargeInfoList.add(personInfo(scope.getDynamicObject("person"), scope.getString("person.number"),
                    scope.get("depemp.id"), scope.getString("adminorg.name")));
        }
        // Either list may be empty, but the model itself is always built once the file exists.
        return new FileRelationModel(superList, depChargeInfoList);
    }

    /**
     * Builds a comma-separated select list that starts with id and adds each distinct field number
     * of this source. For example, name, gender and name from hrpi_person give "id,name,gender",
     * and a field numbered id is not repeated.
     */
    private static String selectFields(List<Map<String, Object>> headFields, String source) {
        List<String> fields = new ArrayList<>();
        fields.add("id");
        for (Map<String, Object> field : headFields) {
            Object number = field.get("number");
            if (source.equals(field.get("source")) && number != null && !fields.contains(number.toString())) {
                fields.add(number.toString());
            }
        }
        return String.join(",", fields);
    }

    /**
     * The insertion-ordered map always has the same five keys. Name and headsculpture come from
     * the person and are null when it is absent; the other values are stored as passed in.
     */
    private static Map<String, Object> personInfo(DynamicObject person, String number, Object depemp, String adminOrgName) {
        Map<String, Object> info = new LinkedHashMap<>();
        info.put("name", person == null ? null : person.getString("name"));
        info.put("number", number);
        info.put("headsculpture", person == null ? null : person.getString("headsculpture"));
        info.put("depemp", depemp);
        info.put("adminorg.name", adminOrgName);
        return info;
    }
}
