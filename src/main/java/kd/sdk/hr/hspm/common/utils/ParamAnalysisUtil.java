package kd.sdk.hr.hspm.common.utils;

import java.util.List;
import java.util.Map;

/**
 * 信息组配置参数解析：信息组下的分组在 groups 中，分组下的字段在 fields 中
 */
public class ParamAnalysisUtil {

    /**
     * 信息组下的分组，没有时为 null
     *
     * @param group 信息组配置
     */
    public static List<Map<String, Object>> getGroups(Map<String, Object> group) {
        return group == null ? null : (List<Map<String, Object>>) group.get("groups");
    }

    /**
     * 分组下的字段，没有时为 null
     *
     * @param subGroup 分组配置
     */
    public static List<Map<String, Object>> getFields(Map<String, Object> subGroup) {
        return subGroup == null ? null : (List<Map<String, Object>>) subGroup.get("fields");
    }
}
