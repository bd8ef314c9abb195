package kd.sdk.hr.hspm.business.helper;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 基础资料查询
 */
public class BasedataHelper {

    private static final HRBaseServiceHelper LANGUAGECERT_HELPER = new HRBaseServiceHelper("hbss_languagecert");

    /**
     * 语言类型下的语言证明，按 id
     *
     * @param languagetypeId 语言类型 id
     */
    public static Map<Object, DynamicObject> getLanguagecertByLanguagetype(long languagetypeId) {
        Map<Object, DynamicObject> languagecerts = new LinkedHashMap<>();
        for (DynamicObject languagecert : LANGUAGECERT_HELPER.query("id,languagetype", new QFilter[]{new QFilter("languagetype", "=", languagetypeId)})) {
            languagecerts.put(languagecert.getPkValue(), languagecert);
        }
        return languagecerts;
    }

    /**
     * 按名称取已审核、可用的基础资料，没有时返回 null
     *
     * @param entityId 基础资料实体
     * @param name     名称
     */
    public static DynamicObject getAuditBaseDataByName(String entityId, String name) {
        QFilter filter = new QFilter("name", "=", name).and(new QFilter("status", "=", "C")).and(new QFilter("enable", "=", "1"));
        return new HRBaseServiceHelper(entityId).loadDynamicObject(filter);
    }
}
