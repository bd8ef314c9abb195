/*
 * Two independent lookups used while importing base data. One maps possibly historical record ids
 * to the ids of the current versions of the same business objects. The other keeps only the
 * language certificates whose language type name matches the import row.
 */
package kd.hr.hspm.business.helper;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 导入时基础资料的查询
 */
public class ImportBasedataHelper {

    /**
     * 导入找到的基础资料可能是历史版本：按其业务对象(boid)查询当前版本，返回当前版本的 id
     */
    public static DynamicObjectCollection queryImportHisBaseData(List<Object> ids, String entityId) {
        // First query: collect the boid of each given id. The set collapses several versions of
        // one object into one boid.
        HRBaseServiceHelper helper = new HRBaseServiceHelper(entityId);
        Set<Object> boIds = helper.queryOriginalCollection("boid", new QFilter[] { new QFilter("id", "in", ids) }).stream()
                .map(dy -> dy.get("boid")).collect(Collectors.toSet());
        // Second query: every current version of those objects. Rows carry only id, and their
        // order is unrelated to the input ids.
        return helper.queryOriginalCollection("id", new QFilter[] { new QFilter("boid", "in", boIds),
                new QFilter("iscurrentversion", "=", "1") });
    }

    /**
     * 导入的语言证明：只保留语言类型名称与导入行的语言一致的，按 id
     */
    public static Map<Object, DynamicObject> queryLanguagecert(List<Object> ids, String languageName) {
        // The map keeps query order. Ids whose language type name differs are simply absent, so a
        // caller can test a certificate by id.
        Map<Object, DynamicObject> languagecerts = new LinkedHashMap<>();
        for (DynamicObject languagecert : new HRBaseServiceHelper("hbss_languagecert").query("id,languagetype.name",
                new QFilter[] { new QFilter("id", "in", ids), new QFilter("languagetype.name", "=", languageName) })) {
            languagecerts.put(languagecert.getPkValue(), languagecert);
        }
        return languagecerts;
    }
}
