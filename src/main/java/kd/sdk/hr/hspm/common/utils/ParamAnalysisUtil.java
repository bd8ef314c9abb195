/*
 * Reads the tab configuration passed as the page parameter params, taking either a map or its JSON
 * text, and offers accessors down through its groups and fields. Most accessors return null for a
 * null input; getRelateOriginalPage and exist walk every group's fields to collect entity numbers
 * or full field names.
 */
package kd.sdk.hr.hspm.common.utils;

import java.util.Set;
import java.util.LinkedHashSet;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.FormShowParameter;

/**
 * 页签配置的解析：页面参数 params 为一个信息组的 JSON（pagenumber、mappingFormid、groups[gname, fields[..]]）
 */
public class ParamAnalysisUtil {

    /**
     * 页面参数 params 解析出的页签配置，未传时为 null
     */
    public static Map<String, Object> getParams(FormShowParameter formShowParameter) {
        Object params = formShowParameter.getCustomParam("params");
        // A map is used as is, a JSON string is parsed, and any other type, including null, gives
        // null.
        if (params instanceof Map) {
            return (Map<String, Object>) params;
        }
        return params instanceof String ? SerializationUtils.fromJsonString((String) params, Map.class) : null;
    }

    /**
     * 页签映射的实体
     */
    public static String getMappingFormId(Map<String, Object> tabMap) {
        return tabMap == null ? null : (String) tabMap.get("mappingFormid");
    }

    /**
     * 页签下的分组，没有时为 null
     */
    public static List<Map<String, Object>> getGroups(Map<String, Object> tabMap) {
        return tabMap == null ? null : (List<Map<String, Object>>) tabMap.get("groups");
    }

    /**
     * 分组下的字段，没有时为 null
     */
    public static List<Map<String, Object>> getFields(Map<String, Object> group) {
        return group == null ? null : (List<Map<String, Object>>) group.get("fields");
    }

    /**
     * 分组字段所在的实体（第一个字段的 pnumber），没有字段时为 null
     */
    public static String getPageNumber(List<Map<String, Object>> fields) {
        // Only the first field's pnumber is read; later fields are not checked.
        return fields == null || fields.isEmpty() ? null : (String) fields.get(0).get("pnumber");
    }

    /**
     * 分组的详情弹窗表单（字段配置的 dialogpagenumber），没有时为 null
     */
    public static String getDialogPageNumber(List<Map<String, Object>> fields) {
        if (fields != null) {
            for (Map<String, Object> field : fields) {
                // The first field with a non-null dialogpagenumber wins, in list order.
                if (field.get("dialogpagenumber") != null) {
                    return (String) field.get("dialogpagenumber");
                }
            }
        }
        return null;
    }

    /**
     * 页签配置中各字段所在的实体（字段的 pnumber），按出现的顺序
     */
    public static Set<String> getRelateOriginalPage(Map<String, Object> tabMap) {
        // LinkedHashSet keeps first-seen order and drops repeats, e.g. fields in A, B, A give [A,
        // B].
        Set<String> pages = new LinkedHashSet<>();
        List<Map<String, Object>> groups = getGroups(tabMap);
        // A null groups or fields list is skipped as empty, so a null tabMap gives an empty set.
        for (Map<String, Object> group : groups == null ? Collections.<Map<String, Object>>emptyList() : groups) {
            List<Map<String, Object>> fields = getFields(group);
            for (Map<String, Object> field : fields == null ? Collections.<Map<String, Object>>emptyList() : fields) {
                if (field.get("pnumber") != null) {
                    pages.add((String) field.get("pnumber"));
                }
            }
        }
        return pages;
    }

    /**
     * 字段全名：实体.字段
     */
    public static String getFullFieldName(Map<String, Object> field) {
        // A missing part is joined as the text "null".
        return field.get("pnumber") + "." + field.get("number");
    }

    /**
     * 页签配置的分组中是否配置了全部这些字段（全名 实体.字段）
     */
    public static boolean exist(Map<String, Object> tabMap, String[] fullFieldNames) {
        List<Map<String, Object>> groups = getGroups(tabMap);
        if (groups == null) {
            // Without groups the answer is false, even for an empty name array.
            return false;
        }
        java.util.Set<String> configured = new java.util.HashSet<>();
        for (Map<String, Object> group : groups) {
            List<Map<String, Object>> fields = getFields(group);
            if (fields != null) {
                fields.forEach(field -> configured.add(getFullFieldName(field)));
            }
        }
        // With groups present an empty name array gives true; order and repeats in the array do
        // not matter.
        return configured.containsAll(java.util.Arrays.asList(fullFieldNames));
    }
}
