/*
 * Creates an empty data object of the hspm_reportquery entity through the base service helper, so
 * that callers can read the entity type from it.
 */
package kd.hr.hspm.business.domian.repository;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 员工报表查询实体
 */
public class EmpReportRepository {

    /**
     * 员工报表查询实体（hspm_reportquery）的空数据，用于取其查询实体类型
     */
    public static DynamicObject generate() {
        return new HRBaseServiceHelper("hspm_reportquery").generateEmptyDynamicObject();
    }
}
