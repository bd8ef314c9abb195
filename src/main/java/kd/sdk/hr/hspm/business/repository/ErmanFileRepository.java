/*
 * Reads from hspm_ermanfile the person's main file that has business status "1". The query
 * requires a matching person id, a file type marked as main, and that status, and it returns the
 * id, person, employee, depemp and cmpemp fields.
 */
package kd.sdk.hr.hspm.business.repository;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 人事档案的数据读取
 */
public class ErmanFileRepository {

    /**
     * 人员在职的主档案（主档案类型、业务状态为在职），没有时返回 null
     *
     * @param personId 人员 id
     */
    public static DynamicObject getPrimaryErmanFile(Long personId) {
        QFilter filter = new QFilter("person.id", "=", personId);
        filter.and(new QFilter("filetype.ismain", "=", Boolean.TRUE));
        filter.and(new QFilter("businessstatus", "=", "1"));
        return new HRBaseServiceHelper("hspm_ermanfile").queryOne("id,person,employee,depemp,cmpemp", filter);
    }
}
