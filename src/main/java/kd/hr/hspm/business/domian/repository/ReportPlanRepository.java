/*
 * Reads and deletes report display plans in hspm_reportplan through one shared helper.
 * getPlanFilter restricts plans to the report type and to plans that are either system preset or
 * owned by the current user. getUserPlan queries with that filter and sorts presets first, then by
 * ascending id.
 */
package kd.hr.hspm.business.domian.repository;

import java.util.Arrays;
import java.util.Comparator;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 报表显示方案的数据读写：系统预置的默认方案与当前用户的方案
 */
public class ReportPlanRepository {

    private static final HRBaseServiceHelper PLAN_HELPER = new HRBaseServiceHelper("hspm_reportplan");

    /**
     * 同一报表类型下，除当前方案外是否已有同名方案
     *
     * @param type 报表类型
     * @param name 方案名称
     * @param id   当前方案 id，新增时为 0
     */
    public static boolean isExist(String type, String name, Long id) {
        QFilter filter = new QFilter("type", "=", type);
        filter.and(new QFilter("name", "=", name));
        // Excluding the given id lets a plan being edited keep its own name. With 0 for a new
        // plan, every plan of that type with the same name is matched.
        filter.and(new QFilter("id", "<>", id));
        return PLAN_HELPER.queryOne("id", filter) != null;
    }

    /**
     * 报表类型的默认方案（系统预置），没有时返回 null
     */
    public static DynamicObject getDefaultPlan(String type) {
        QFilter filter = new QFilter("type", "=", type);
        filter.and(new QFilter("issyspreset", "=", Boolean.TRUE));
        return PLAN_HELPER.queryOne("id,name,issyspreset", filter);
    }

    /**
     * 当前用户可选的方案范围：报表类型下的预置方案与本人的方案
     */
    public static QFilter getPlanFilter(String type) {
        QFilter filter = new QFilter("type", "=", type);
        QFilter ownFilter = new QFilter("issyspreset", "=", Boolean.TRUE);
        // The or is built inside ownFilter before it is and-ed with the type, so the type limit
        // applies to presets and own plans alike.
        ownFilter.or(new QFilter("person", "=", RequestContext.get().getCurrUserId()));
        return filter.and(ownFilter);
    }

    /**
     * 当前用户可选的方案，含默认方案：预置方案在前，其余按创建先后
     */
    public static DynamicObject[] getUserPlan(String type) {
        DynamicObject[] plans = PLAN_HELPER.query("id,name,issyspreset", new QFilter[]{getPlanFilter(type)});
        // The key !issyspreset puts presets first, because false sorts before true. Ties are
        // ordered by ascending id.
        Arrays.sort(plans, Comparator.comparing((DynamicObject plan) -> !plan.getBoolean("issyspreset"))
            .thenComparing(plan -> plan.getLong("id")));
        return plans;
    }

    /**
     * 删除方案
     */
    public static void delete(Long id) {
        PLAN_HELPER.deleteOne(id);
    }
}
