/*
 * Singleton that reads an employee's effective position-organization relations from
 * hrpi_empposorgrel, selecting only id, employee and the start and end dates.
 */
package kd.hr.hspm.business.domian.repository.inforevise;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 信息修订：任职经历的数据读取
 */
public class EmpposorgrelRepository {

    private static final EmpposorgrelRepository INSTANCE = new EmpposorgrelRepository();

    public static EmpposorgrelRepository getInstance() {
        return INSTANCE;
    }

    /**
     * 员工生效的任职经历：当前版本、数据有效、业务状态为生效
     *
     * @param employeeId 员工 id
     */
    public DynamicObject[] queryEffectDataByEmployeeId(Long employeeId) {
        QFilter filter = new QFilter("employee.id", "=", employeeId);
        // A row must be the current version, with datastatus "1" and businessstatus "1", all at
        // once.
        filter.and(new QFilter("iscurrentversion", "=", Boolean.TRUE));
        filter.and(new QFilter("datastatus", "=", "1"));
        filter.and(new QFilter("businessstatus", "=", "1"));
        // A new helper is built per call. The array may hold several relations or none.
        return new HRBaseServiceHelper("hrpi_empposorgrel").query("id,employee,startdate,enddate", new QFilter[]{filter});
    }
}
