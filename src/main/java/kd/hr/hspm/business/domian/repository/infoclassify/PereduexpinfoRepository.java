package kd.hr.hspm.business.domian.repository.infoclassify;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 教育经历与教育证件的数据读取
 */
public class PereduexpinfoRepository {

    private static final PereduexpinfoRepository INSTANCE = new PereduexpinfoRepository();

    private final HRBaseServiceHelper pereduexpinfoHelper = new HRBaseServiceHelper("hrpi_pereduexp");

    private final HRBaseServiceHelper pereduexpcertHelper = new HRBaseServiceHelper("hrpi_pereduexpcert");

    private final HRBaseServiceHelper educerttypeHelper = new HRBaseServiceHelper("hbss_educerttype");

    public static PereduexpinfoRepository getInstance() {
        return INSTANCE;
    }

    /**
     * 全部教育证件类型（不按状态过滤），按 id 排序
     */
    public DynamicObject[] queryAllCerttype() {
        return educerttypeHelper.query("id,number,name", new QFilter[0], "id");
    }

    public DynamicObject loadPereduexpinfo(Long pkId) {
        return pereduexpinfoHelper.loadSingle(pkId);
    }

    /**
     * 教育经历的教育证件
     */
    public DynamicObject[] queryPereduexpcerts(Long pereduexpinfoId) {
        return pereduexpcertHelper.loadDynamicObjectArray(new QFilter[]{new QFilter("pereduexp.id", "=", pereduexpinfoId)});
    }

    /**
     * 教育经历下某证件类型的教育证件，没有时为 null
     */
    public DynamicObject queryPereduexpcert(Long pereduexpinfoId, long certtypeId) {
        return pereduexpcertHelper.queryOne("id", new QFilter("pereduexp.id", "=", pereduexpinfoId)
                .and(new QFilter("certtype.id", "=", certtypeId)));
    }

    /**
     * 人员当前版本的教育经历数
     */
    public int countByPersonId(long personId) {
        return pereduexpinfoHelper.query("id", new QFilter[]{new QFilter("person.id", "=", personId)
                .and(new QFilter("iscurrentversion", "=", "1"))}).length;
    }
}
