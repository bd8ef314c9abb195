/*
 * Singleton that finds the current archive version in hspm_ermanfile for a depemp id.
 */
package kd.hr.hspm.business.domian.repository.inforevise;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 信息修订：人事档案的数据读取
 */
public class ErmanfileRepository {

    private static final ErmanfileRepository INSTANCE = new ErmanfileRepository();

    public static ErmanfileRepository getInstance() {
        return INSTANCE;
    }

    /**
     * 任职关系（企业人）对应档案的当前版本，没有时返回 null
     *
     * @param depEmpId 任职关系 id
     */
    public DynamicObject queryCurrentVersionDataByDepempId(long depEmpId) {
        QFilter filter = new QFilter("depemp.id", "=", depEmpId);
        filter.and(new QFilter("iscurrentversion", "=", Boolean.TRUE));
        // Only id and filetype are loaded, so the returned object carries no other fields.
        return new HRBaseServiceHelper("hspm_ermanfile").queryOne("id,filetype", filter);
    }
}
