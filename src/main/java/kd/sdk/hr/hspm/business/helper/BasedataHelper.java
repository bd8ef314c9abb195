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
}
