/*
 * Loads a report display plan and flattens its detail show rows into an ordered map from query
 * field key to localized display alias.
 */
package kd.hr.hspm.business.domian.repository;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 报表显示方案的显示字段
 */
public class ReportDisplayRepository {

    private static final HRBaseServiceHelper PLAN_HELPER = new HRBaseServiceHelper("hspm_reportplan");

    /**
     * 方案的显示字段，按字段序列设置的顺序：key=查询字段标识，value=显示名称；方案不存在时为空
     */
    public static Map<String, String> getField(Long planId) {
        Map<String, String> fields = new LinkedHashMap<>(16);
        // A null id skips the load. Both a null id and a missing plan return an empty map.
        DynamicObject plan = planId == null ? null : PLAN_HELPER.loadSingle(planId);
        if (plan == null) {
            return fields;
        }
        for (DynamicObject row : plan.getDynamicObjectCollection("detailshowentity")) {
            // A repeated shownodeid keeps its first position but takes the last alias, because
            // LinkedHashMap keeps insertion order when a key is overwritten.
            fields.put(row.getString("shownodeid"), row.getLocaleString("displayalias").getLocaleValue());
        }
        return fields;
    }
}
