/*
 * Static reads of the hspm_ermanfile archive entity through one shared helper: one method returns
 * an original collection for a set of primary keys, the other returns an array for one employee.
 */
package kd.hr.hspm.business.domian.repository;

import kd.bos.dataentity.entity.DynamicObject;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 人员档案的数据读取
 */
public class ERMFileRepository {

    private static final HRBaseServiceHelper ERMANFILE_HELPER = new HRBaseServiceHelper("hspm_ermanfile");

    /**
     * 按主键查询档案的原始数据
     *
     * @param selectFields 查询字段
     * @param pks          档案主键
     * @param orderBy      排序
     */
    public static DynamicObjectCollection queryOriginalByPks(String selectFields, List<Long> pks, String orderBy) {
        // Uses an "in" filter on id. orderBy is passed straight to the query, so row order is set
        // by the caller.
        return ERMANFILE_HELPER.queryOriginalCollection(selectFields, new QFilter[]{new QFilter("id", "in", pks)}, orderBy);
    }

    /**
     * 员工的档案
     *
     * @param selectFields 查询字段
     * @param employeeId   员工 id
     */
    public static DynamicObject[] queryByEmployeeId(String selectFields, Long employeeId) {
        // Matches the employee reference by id, so the array can hold several archives of that
        // employee.
        return ERMANFILE_HELPER.query(selectFields, new QFilter[]{new QFilter("employee", "=", employeeId)});
    }
}
