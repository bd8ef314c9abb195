/*
 * Reads and prepares HR basic data records through HRBaseServiceHelper. It can fetch the language
 * certificates of one language type, or a record matched by name under audit and enable filters.
 * It also fills default status values into a record before it is saved. The methods are
 * independent and share only the fixed certificate helper; none keeps state between calls.
 */
package kd.sdk.hr.hspm.business.helper;

import kd.hr.hbp.common.util.HRStringUtils;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 基础资料查询
 */
public class BasedataHelper {

    /**
     * One helper for the hbss_languagecert entity, built once and reused by every call of
     * getLanguagecertByLanguagetype.
     */
    private static final HRBaseServiceHelper LANGUAGECERT_HELPER = new HRBaseServiceHelper("hbss_languagecert");

    /**
     * 语言类型下的语言证明，按 id
     *
     * @param languagetypeId 语言类型 id
     */
    public static Map<Object, DynamicObject> getLanguagecertByLanguagetype(long languagetypeId) {
        // LinkedHashMap keeps the query's row order; a repeated primary key would replace the
        // earlier entry.
        Map<Object, DynamicObject> languagecerts = new LinkedHashMap<>();
        // Only id and languagetype are selected, so the returned objects carry no other
        // certificate fields; a type with no certificates yields an empty map, not null.
        for (DynamicObject languagecert : LANGUAGECERT_HELPER.query("id,languagetype", new QFilter[]{new QFilter("languagetype", "=", languagetypeId)})) {
            languagecerts.put(languagecert.getPkValue(), languagecert);
        }
        return languagecerts;
    }

    /**
     * 新增或修改的档案数据的初始状态：实体有而未填的当前版本、数据状态（1 生效）、初始化状态（2 已初始化）
     * 与业务状态（1 生效）取生效的值
     *
     * @param dynamicObject 要保存的数据
     */
    public static void setInitData(DynamicObject dynamicObject) {
        DataEntityPropertyCollection properties = dynamicObject.getDynamicObjectType().getProperties();
        // This test runs before the loop below fills datastatus, so it only marks records whose
        // datastatus was empty on entry. For example, a new row with iscurrentversion false and no
        // datastatus becomes current, while a row already at datastatus 1 keeps false.
        if (properties.containsKey("iscurrentversion") && !dynamicObject.getBoolean("iscurrentversion")
                && HRStringUtils.isEmpty(dynamicObject.getString("datastatus"))) {
            dynamicObject.set("iscurrentversion", Boolean.TRUE);
        }
        String[][] initValues = {{"datastatus", "1"}, {"initstatus", "2"}, {"businessstatus", "1"}};
        for (String[] initValue : initValues) {
            // A status is set only if the entity declares it and its value is empty, so values the
            // caller already set are kept and properties missing from the type are skipped.
            if (properties.containsKey(initValue[0]) && HRStringUtils.isEmpty(dynamicObject.getString(initValue[0]))) {
                dynamicObject.set(initValue[0], initValue[1]);
            }
        }
    }

    /**
     * 按名称取已审核、可用的基础资料，没有时返回 null
     *
     * @param entityId 基础资料实体
     * @param name     名称
     */
    public static DynamicObject getAuditBaseDataByName(String entityId, String name) {
        QFilter filter = new QFilter("name", "=", name).and(new QFilter("status", "=", "C")).and(new QFilter("enable", "=", "1"));
        // A new helper is built per call because the entity id comes from the caller.
        return new HRBaseServiceHelper(entityId).loadDynamicObject(filter);
    }
}
