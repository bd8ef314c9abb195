/*
 * Resolves, for one list page, the history-version names that the rows refer to.
 * getShowHisVersionIdListMap runs first: for each configured field it gathers the distinct
 * non-zero ids found in the page rows, keyed by the list's field name, and adds the parent ids
 * when a parent entity is configured. queryHisVersionDysMap takes that map and the same
 * configuration. For each configured entity it queries the versions that match those ids and the
 * caller's history filter, and it builds a boid-to-name map tagged with the list field that should
 * show the name. getMainEntityFieldListByBoidName indexes the main-entity configuration
 * separately.
 */
package kd.sdk.hr.hspm.business.helper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.util.Tuple2;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.sdk.hr.hspm.common.entity.ShowHisVersionEntity;

/**
 * 列表按查询日期显示历史版本名称
 */
public class ShowHisVersionEntityHelper {

    private static final ShowHisVersionEntityHelper INSTANCE = new ShowHisVersionEntityHelper();

    public static ShowHisVersionEntityHelper getInstance() {
        return INSTANCE;
    }

    /**
     * 本页各行引用的业务对象 id（有上级的字段同时收集上级 id），按列表字段
     *
     * @param collection 本页数据
     * @param entityList 字段配置
     */
    public Map<String, List<Long>> getShowHisVersionIdListMap(DynamicObjectCollection collection, List<ShowHisVersionEntity> entityList) {
        // LinkedHashMap keeps the configuration order, so later steps visit the fields in the
        // order they were configured.
        Map<String, List<Long>> idListMap = new LinkedHashMap<>();
        for (ShowHisVersionEntity entity : entityList) {
            collectIds(collection, entity.getListBoidName(), idListMap);
            // Parent ids are gathered only for fields that name a parent entity, which matches the
            // extra parent filter in queryHisVersionDysMap.
            if (HRStringUtils.isNotEmpty(entity.getParentEntityName())) {
                collectIds(collection, entity.getListParentIdName(), idListMap);
            }
        }
        return idListMap;
    }

    private void collectIds(DynamicObjectCollection collection, String listFieldName, Map<String, List<Long>> idListMap) {
        // Two configurations that read the same list field share one list, so an id found by both
        // is still stored once.
        List<Long> ids = idListMap.computeIfAbsent(listFieldName, key -> new ArrayList<>());
        for (DynamicObject row : collection) {
            long id = row.getLong(listFieldName);
            // Zero means the row has no reference and is skipped; the contains check removes
            // duplicates, so rows referring to 7, 7 and 0 give [7].
            if (id != 0L && !ids.contains(id)) {
                ids.add(id);
            }
        }
    }

    /**
     * 查询日期有效的历史版本名称：列表 boid 字段 -> (列表名称字段, boid -> 名称)
     *
     * @param idListMap  本页引用的 id
     * @param entityList 字段配置
     * @param hisFilter  历史版本的过滤条件（版本、状态、生效日期）
     */
    public Map<String, Tuple2<String, Map<Long, Object>>> queryHisVersionDysMap(Map<String, List<Long>> idListMap,
                                                                               List<ShowHisVersionEntity> entityList, QFilter hisFilter) {
        Map<String, Tuple2<String, Map<Long, Object>>> hisVersionDysMap = new LinkedHashMap<>();
        for (ShowHisVersionEntity entity : entityList) {
            List<QFilter> filters = new ArrayList<>();
            // getOrDefault returns an empty list when no rows referenced this field, so the "in"
            // condition is still built and the query still runs.
            filters.add(new QFilter(entity.getBoidName(), "in", idListMap.getOrDefault(entity.getListBoidName(), new ArrayList<>())));
            filters.add(hisFilter);
            if (HRStringUtils.isNotEmpty(entity.getParentEntityName())) {
                // Versions must also belong to one of the collected parents, and the parents are
                // read from the list's parent field.
                filters.add(new QFilter(entity.getParentIdName(), "in", idListMap.getOrDefault(entity.getListParentIdName(), new ArrayList<>())));
            }
            Map<Long, Object> nameMap = new HashMap<>();
            // Only the boid and the name are fetched; the query runs once per configured entity.
            for (DynamicObject version : new HRBaseServiceHelper(entity.getEntityName()).queryOriginalCollection(entity.getBoidName() + ",name",
                    filters.toArray(new QFilter[0]))) {
                // When more than one version of a boid passes the filter, the one returned last
                // overwrites the earlier ones.
                nameMap.put(version.getLong(entity.getBoidName()), version.get("name"));
            }
            // A second configuration with the same list boid field replaces the first entry in the
            // result.
            hisVersionDysMap.put(entity.getListBoidName(), new Tuple2<>(entity.getListFieldName(), nameMap));
        }
        return hisVersionDysMap;
    }

    /**
     * 主实体字段的配置，按列表 boid 字段
     */
    public Map<String, ShowHisVersionEntity> getMainEntityFieldListByBoidName(List<ShowHisVersionEntity> entityList) {
        Map<String, ShowHisVersionEntity> mainEntityMap = new HashMap<>();
        // When two main-entity configurations share a list boid field, the later one in the list
        // replaces the earlier one.
        entityList.stream().filter(ShowHisVersionEntity::isMainEntityField)
                .forEach(entity -> mainEntityMap.put(entity.getListBoidName(), entity));
        return mainEntityMap;
    }
}
