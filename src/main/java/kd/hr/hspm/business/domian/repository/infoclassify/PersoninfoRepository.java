/*
 * Singleton repository that reads a person's current-version service length record from
 * hrpi_perserlen, with fields chosen by the caller.
 */
package kd.hr.hspm.business.domian.repository.infoclassify;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 基本信息的数据读取
 */
public class PersoninfoRepository {

    private static final PersoninfoRepository INSTANCE = new PersoninfoRepository();

    private final HRBaseServiceHelper perSerLenHelper = new HRBaseServiceHelper("hrpi_perserlen");

    public static PersoninfoRepository getInstance() {
        return INSTANCE;
    }

    /**
     * 人员当前的工龄信息（如工龄调整值），没有时返回 null
     *
     * @param personId     人员 id
     * @param selectFields 查询字段
     */
    public DynamicObject getPerSerLenByPersonId(long personId, String selectFields) {
        QFilter filter = new QFilter("person.id", "=", personId);
        filter.and(new QFilter("iscurrentversion", "=", "1"));
        // queryOne yields a single row for the current version, built from the person id and
        // iscurrentversion "1" filters.
        return perSerLenHelper.queryOne(selectFields, filter);
    }
}
