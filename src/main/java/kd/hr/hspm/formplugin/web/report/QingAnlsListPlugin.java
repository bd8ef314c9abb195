/*
 * Supplies Qing analysis columns and rows for the advanced analysis list. getMeta parses the
 * filter JSON stored under "qingFilter" (written by setFilterParameter), turns the chosen display
 * plan's columns into typed Qing fields, and saves the ordered column keys under "qingFieldKeys".
 * getData restores that key list, selects those fields from the report query entity one page at a
 * time, and returns each row as an array in the same key order. FIELD_KEYS is rebuilt on every
 * call, so the page cache is what carries the column order from getMeta to getData.
 */
package kd.hr.hspm.formplugin.web.report;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.QueryEntityType;
import kd.bos.entity.list.JoinEntity;
import kd.bos.entity.qing.Field;
import kd.bos.entity.qing.IQingDataProvider;
import kd.bos.entity.qing.QingData;
import kd.bos.entity.qing.QingFieldType;
import kd.bos.entity.qing.QingMeta;
import kd.bos.form.IPageCache;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.metadata.entity.EntityItem;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.commonfield.CheckBoxField;
import kd.bos.metadata.entity.commonfield.DateField;
import kd.bos.metadata.entity.commonfield.DateTimeField;
import kd.bos.metadata.entity.commonfield.DecimalField;
import kd.bos.metadata.entity.commonfield.IntegerField;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRJSONUtils;
import kd.hr.hspm.business.domian.repository.EmpReportRepository;
import kd.hr.hspm.business.domian.repository.ReportDisplayRepository;
import kd.hr.hspm.formplugin.web.report.helper.EmpReportHelper;

/**
 * @Description 报表配置：高级分析列表展示
 */
public class QingAnlsListPlugin extends AbstractFormPlugin implements IQingDataProvider {
    /**
     * 列表数据列项key的集合
     */
    private final ArrayList<String> FIELD_KEYS = new ArrayList<>();

    /**
     * 需要查询的实体类型
     */
    private final QueryEntityType queryType = (QueryEntityType) EmpReportRepository.generate().getDataEntityType();

    /**
     * Rebuilds the page's column key list from the display plan cached under "qingFilter". getData
     * reads its columns in exactly this order, so getMeta must run before getData. The cached JSON
     * must hold a "report" map with an "id".
     */
    @Override
    public QingMeta getMeta(String pageId) {
        // Cleared first so repeated getMeta calls on the same instance do not append duplicate
        // keys.
        FIELD_KEYS.clear();
        List<JoinEntity> joinEntityList = this.queryType.getJoinEntitys();

        // Maps each join alias to its entity name so getFieldItem can resolve a column key's
        // prefix; if two join entities share an alias, Collectors.toMap throws
        // IllegalStateException.
        Map<String, String> joinEntityAliasMap = joinEntityList.stream()
                .collect(Collectors.toMap(JoinEntity::getAlias, JoinEntity::getEntityName));

        // 获取缓存的过滤条件
        String json = this.getPageCache().get("qingFilter");
        Map<String, Object> filterInfos = SerializationUtils.fromJsonString(json, Map.class);

        // 根据报表显示方案id获取显示列信息，返回map,key=列实体key,value=列名
        Map<String, String> keyNameMap = ReportDisplayRepository.getField(
                HRJSONUtils.getLongValOfCustomParam(((Map) filterInfos.get("report")).get("id")));
        // Passed into every getFieldItem call in the loop, so any entries it gains persist for the
        // later columns of this call.
        Map<String, EntityMetadata> metaMap = new HashMap<>(16);

        QingMeta meta = new QingMeta();
        // Column order follows the iteration order of keyNameMap, and the key is recorded before
        // the field lookup, so FIELD_KEYS gets one entry per map entry whatever the lookup
        // returns.
        for (Map.Entry<String, String> entry : keyNameMap.entrySet()) {
            // 列实体key
            String mapKey = entry.getKey();
            // 列名称
            String mapValue = entry.getValue();
            // 记录key
            FIELD_KEYS.add(mapKey);
            // item1 becomes the column's entity key and item2 is the metadata item whose class
            // decides the Qing field type.
            Tuple<String, EntityItem<?>> fieldInfo =
                    EmpReportHelper.getFieldItem(joinEntityAliasMap, entry.getKey(), metaMap);
            meta.addColumn(createColumnByType(fieldInfo.item1, fieldInfo.item2, mapKey, mapValue));
        }
        // getData rebuilds its key list from this cache entry, not from the instance field.
        this.getPageCache().put("qingFieldKeys", SerializationUtils.toJsonString(FIELD_KEYS));
        return meta;
    }

    @Override
    public QingData getData(String pageId, int startRow, int limit) {
        // Reloads the key list from the cache in the order getMeta stored it; with no cached entry
        // the list stays empty.
        FIELD_KEYS.clear();
        String keysJson = this.getPageCache().get("qingFieldKeys");
        if (keysJson != null) {
            FIELD_KEYS.addAll(SerializationUtils.fromJsonString(keysJson, List.class));
        }
        // Returns null when getMeta has produced no keys, or once paging goes beyond row 10000
        // (startRow 10000 still queries, 10001 does not).
        if (startRow > 10000 || FIELD_KEYS.size() < 1) {
            return null;
        }
        QingData data = new QingData();

        // querySb，查询实体的字段列表，字段列表是列实体key的集合
        StringBuilder querySb = new StringBuilder();
        // 选择列项字段，把所有列字段全部拼接起来，方便后面去数据库查询所有数据
        for (String entry : FIELD_KEYS) {
            // Keys ["a.name","b.number"] give "a.name,b.number," and the trailing comma is removed
            // below, leaving the select list.
            querySb.append(MessageFormat.format("{0},", entry));
        }
        if (querySb.length() > 0) {
            // 删掉最后一个逗号
            querySb.deleteCharAt(querySb.length() - 1);
        }
        // Rows are read from the hspm_reportquery entity with no filters and no ordering, starting
        // at startRow and returning at most limit rows.
        HRBaseServiceHelper helper = new HRBaseServiceHelper("hspm_reportquery");
        QueryEntityType queryType = (QueryEntityType) helper.generateEmptyDynamicObject().getDataEntityType();

        // 查询实体，根据查询实体、字段、过滤条件，排序条件，开始行，页数量，查询数据集
        DataSet dataSet = queryType.getQueryDataSet(querySb.toString(), new QFilter[0], null,
                startRow, limit);
        List<Object[]> rows = new ArrayList<>();

        // The key-to-position index must match the positions used when filling each row array
        // below.
        createDataIndex(data);

        // The finally block closes the data set even if reading a row throws.
        try {
            while (dataSet.hasNext()) {
                Row rowData = dataSet.next();
                //Use an Object[] array to save the data of one row
                Object[] row = new Object[FIELD_KEYS.size()];
                // Values are read by key in FIELD_KEYS order, so row[i] lines up with the
                // dataindex entry for that key.
                for (int i1 = 0; i1 < FIELD_KEYS.size(); i1++) {
                    // 列实体key获取，保存到row当中
                    row[i1] = rowData.get(FIELD_KEYS.get(i1));
                }
                // row保存到rows集合
                rows.add(row);
            }
        } finally {
            dataSet.close();
        }
        data.setRows(rows);
        return data;
    }

    /**
     * 设置查询条件
     */
    public void setFilterParameter(String filterParameter) {
        // Stored as the raw JSON string; getMeta parses it and reads report.id from it.
        IPageCache pageCache = this.getPageCache();
        pageCache.put("qingFilter", filterParameter);
    }


    // 根据字段类型创建轻分析列
    private Field createColumnByType(String entityKey, EntityItem<?> item, String mapKey, String mapValue) {
        // A missing metadata item yields no column object.
        if (item == null) {
            return null;
        }
        Field column = new Field();
        column.setEntity(entityKey);
        column.setKey(mapKey);
        column.setName(new LocaleString(mapValue));
        // The first matching type wins; any item not matched below falls back to a String column.
        if (item instanceof CheckBoxField) {
            column.setFieldType(QingFieldType.Boolean.toNumber());
        } else if (item instanceof IntegerField) {
            column.setFieldType(QingFieldType.Int.toNumber());
        } else if (item instanceof DecimalField) {
            column.setFieldType(QingFieldType.Number.toNumber());
        } else if (item instanceof DateField) {
            column.setFieldType(QingFieldType.Date.toNumber());
        } else if (item instanceof DateTimeField) {
            column.setFieldType(QingFieldType.DateTime.toNumber());
        } else {
            column.setFieldType(QingFieldType.String.toNumber());
        }
        return column;
    }

    /**
     * Builds key to position, e.g. ["a","b"] gives {a=0, b=1}, telling Qing which array slot holds
     * each column.
     */
    private void createDataIndex(QingData data) {
        Map<String, Integer> dataindex = new HashMap<>(16);
        for (int index = 0; index < FIELD_KEYS.size(); index++) {
            dataindex.put(FIELD_KEYS.get(index), index);
        }
        data.setDataindex(dataindex);
    }

}
