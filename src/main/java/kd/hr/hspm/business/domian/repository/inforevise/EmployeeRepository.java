/*
 * Singleton that loads one employee from hrpi_employee by primary key. It builds a new helper on
 * each call instead of holding one.
 */
package kd.hr.hspm.business.domian.repository.inforevise;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 信息修订：员工的数据读取
 */
public class EmployeeRepository {

    private static final EmployeeRepository INSTANCE = new EmployeeRepository();

    public static EmployeeRepository getInstance() {
        return INSTANCE;
    }

    /**
     * 员工，没有时返回 null
     *
     * @param employeeId 员工 id
     */
    public DynamicObject queryByPkId(Long employeeId) {
        return new HRBaseServiceHelper("hrpi_employee").loadSingle(employeeId);
    }
}
