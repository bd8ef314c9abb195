/*
 * Supplies the data for the employee and departed-employee reports. query selects the plan's
 * fields plus helper columns, applies the header and panel filters, and then passes the rows
 * through two map functions. The first map gets the query date under the age key and, if that
 * column is shown, a map from job boid to job class name. The second map gets, for each
 * history-name field the plan shows, a map from boid to the name valid on the query date.
 * getColumns builds one column per plan detail row, and both methods find the query entity from
 * the plan's report type.
 */
package kd.hr.hspm.formplugin.web.report;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.util.Tuple2;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.QueryEntityType;
import kd.bos.entity.list.JoinEntity;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.metadata.entity.EntityItem;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hspm.business.domian.repository.ReportDisplayRepository;
import kd.hr.hspm.formplugin.web.report.func.EmpReportCalculateMapFunction;
import kd.hr.hspm.formplugin.web.report.func.EmpReportShowHisNameCalculateMapFunction;
import kd.hr.hspm.formplugin.web.report.helper.CreateReportColumn;
import kd.hr.hspm.formplugin.web.report.helper.EmpReportHelper;
import kd.sdk.hr.hspm.common.enums.ReportTypeEnum;

/**
 * 员工报表、离职员工报表的列表数据：按报表显示方案的字段与过滤条件查询报表查询实体，
 * 由出生日期计算年龄，取职位类别名称，并按查询日期显示历史版本名称
 */
public class EmpReportListDataPlugin extends AbstractReportListDataPlugin {

    /**
     * Columns of the report query entity, written as a join alias followed by a field path.
     */
    private static final String FIELD_AGE = "hrpi_pernontsprop.age";
    private static final String FIELD_BIRTHDAY = "hrpi_pernontsprop.birthday";
    private static final String FIELD_JOBCLASS_NAME = "hrpi_empjobrel.jobclass.name";
    private static final String FIELD_JOB_BOID = "hrpi_empjobrel.job.boid";
    private static final String FIELD_QUITDATE = "hrpi_empentrel.enddate";

    /**
     * 按查询日期显示历史版本名称的字段 -> 其基础资料
     */
    private static final Map<String, String> HIS_NAME_FIELDS = Map.of("hrpi_empposorgrel.adminorg.name", "haos_adminorghr");

    /**
     * 表头过滤字段 -> 查询实体字段
     */
    private static final Map<String, String> HEAD_FILTER_FIELDS = Map.of("org", "org",
        "adminorg", "hrpi_empposorgrel.adminorg", "position", "hrpi_empposorgrel.position",
        "laborreltypecls", "hrpi_empentrel.laborreltype.laborreltypecls");

    /**
     * Loads report plans by the report id found in the filter.
     */
    private static final HRBaseServiceHelper PLAN_HELPER = new HRBaseServiceHelper("hspm_reportplan");

    @Override
    public DataSet query(ReportQueryParam queryParam, Object selectedObj) {
        FilterInfo filterInfo = queryParam.getFilter();
        // The plan's fields are keyed by column path; those keys decide the selected columns and
        // which optional lookups run.
        Map<String, String> fields = ReportDisplayRepository.getField(filterInfo.getLong("report"));
        // LinkedHashSet keeps the plan's order and drops duplicates, so adding a column the plan
        // already selects changes nothing.
        Set<String> selectFields = new LinkedHashSet<>(fields.keySet());
        // Birthday and job boid are selected whatever the plan holds, as inputs for the age and
        // job class values set up below.
        selectFields.add(FIELD_BIRTHDAY);
        selectFields.add(FIELD_JOB_BOID);
        // Each history-name field also selects the boid column next to it, through boidField.
        HIS_NAME_FIELDS.keySet().forEach(field -> selectFields.add(boidField(field)));
        // The columns go in as one comma-joined string; the filters come from getFilters, with no
        // sort order and 0 as the start.
        DataSet dataSet = getQueryEntityType(filterInfo).getQueryDataSet(String.join(",", selectFields),
            getFilters(queryParam).toArray(new QFilter[0]), null, 0, -1);

        // The query date is the single date filter if set, else the end of the leaving-date range,
        // else the current time; e.g. with only an end date set, age and names are taken at that
        // end date.
        Date queryDate = filterInfo.getDate("date") != null ? filterInfo.getDate("date") : filterInfo.getDate("enddate");
        queryDate = queryDate != null ? queryDate : new Date();
        Map<String, Object> paramMap = new HashMap<>(4);
        paramMap.put(FIELD_AGE, queryDate);
        // Job class names are loaded only when the plan shows that column, since the lookup reads
        // every job record.
        if (fields.containsKey(FIELD_JOBCLASS_NAME)) {
            paramMap.put(FIELD_JOBCLASS_NAME, getJobClassNames());
        }
        // dataSet is reassigned, so the second map is built on the row meta produced by this step.
        dataSet = dataSet.map(new EmpReportCalculateMapFunction(dataSet.getRowMeta(), paramMap));
        // Keyed by boid column; each value pairs the name column with a map from boid to the name
        // valid on the query date.
        Map<String, Tuple2<String, Map<Long, Object>>> hisVersionDysMap = new HashMap<>(4);
        for (Map.Entry<String, String> hisNameField : HIS_NAME_FIELDS.entrySet()) {
            // Only fields the plan shows get a lookup; if none do, an empty map is still passed to
            // the second function.
            if (fields.containsKey(hisNameField.getKey())) {
                hisVersionDysMap.put(boidField(hisNameField.getKey()),
                    new Tuple2<>(hisNameField.getKey(), getHisNames(hisNameField.getValue(), queryDate)));
            }
        }
        return dataSet.map(new EmpReportShowHisNameCalculateMapFunction(dataSet.getRowMeta(), hisVersionDysMap));
    }

    /**
     * Appends one column per plan detail row, in entry order, to the list passed in and returns
     * that same list.
     */
    @Override
    public List<AbstractReportColumn> getColumns(List<AbstractReportColumn> columns) {
        FilterInfo filterInfo = getQueryParam().getFilter();
        // Maps each join's alias to its entity name; Collectors.toMap throws if two joins share an
        // alias.
        Map<String, String> joinEntityAliasMap = getQueryEntityType(filterInfo).getJoinEntitys().stream()
            .collect(Collectors.toMap(JoinEntity::getAlias, JoinEntity::getEntityName));
        // One map is shared by every getFieldItem call in the loop below.
        Map<String, EntityMetadata> metaMap = new HashMap<>(16);
        DynamicObject plan = PLAN_HELPER.loadSingle(filterInfo.getLong("report"));
        for (DynamicObject fieldDy : plan.getDynamicObjectCollection("detailshowentity")) {
            String fieldKey = fieldDy.getString("shownodeid");
            Tuple<String, EntityItem<?>> fieldItem = EmpReportHelper.getFieldItem(joinEntityAliasMap, fieldKey, metaMap);
            ReportColumn column = CreateReportColumn.createColumnByType(fieldItem.item2, fieldKey, fieldDy);
            // When no typed column is built for the field, a text column is built from the field
            // item's item1.
            columns.add(column != null ? column : CreateReportColumn.createTextColumn(fieldDy, fieldKey, fieldItem.item1));
        }
        return columns;
    }

    /**
     * 方案所属报表类型的查询实体
     */
    private static QueryEntityType getQueryEntityType(FilterInfo filterInfo) {
        DynamicObject plan = PLAN_HELPER.loadSingle(filterInfo.getLong("report"));
        // The plan type picks the report type, whose query page names the query entity to use.
        String queryPage = ReportTypeEnum.STATUS_CACHE.get(plan.getString("type")).getQueryPage();
        // The cast needs the query page's metadata to be a query entity type.
        return (QueryEntityType) EntityMetadataCache.getDataEntityType(queryPage);
    }

    /**
     * 表头已选的基础资料、离职日期范围与筛选面板选择的基础资料
     */
    private static List<QFilter> getFilters(ReportQueryParam queryParam) {
        List<QFilter> filters = new ArrayList<>(8);
        // Header items are mapped through HEAD_FILTER_FIELDS; names not in that map, values that
        // are not collections and empty selections add no filter.
        for (FilterItemInfo filterItem : queryParam.getFilter().getFilterItems()) {
            String field = HEAD_FILTER_FIELDS.get(filterItem.getPropName());
            if (field != null && filterItem.getValue() instanceof DynamicObjectCollection
                && !((DynamicObjectCollection) filterItem.getValue()).isEmpty()) {
                // The selected basedata become an in filter on their primary keys, e.g. two chosen
                // admin orgs give hrpi_empposorgrel.adminorg in their two ids.
                filters.add(new QFilter(field, "in", ((DynamicObjectCollection) filterItem.getValue()).stream()
                    .map(DynamicObject::getPkValue).collect(Collectors.toList())));
            }
        }
        Date startDate = queryParam.getFilter().getDate("startdate");
        Date endDate = queryParam.getFilter().getDate("enddate");
        // Each end of the range is applied on its own, so a single bound gives a half-open range
        // on the relation's end date.
        if (startDate != null) {
            filters.add(new QFilter(FIELD_QUITDATE, ">=", startDate));
        }
        if (endDate != null) {
            filters.add(new QFilter(FIELD_QUITDATE, "<=", endDate));
        }
        // The filter panel sends a map from field path to ids, and each entry becomes an in
        // filter; when the map is absent, nothing is added.
        Map<String, Object> basedataIdMap = (Map<String, Object>) queryParam.getCustomParam().get("empCommonfilterBasedataId");
        if (basedataIdMap != null) {
            basedataIdMap.forEach((field, ids) -> filters.add(new QFilter(field, "in", ids)));
        }
        return filters;
    }

    /**
     * 职位 boid -> 职位类别名称
     */
    private static Map<Long, String> getJobClassNames() {
        Map<Long, String> jobClassNames = new HashMap<>(16);
        // No filter is applied, so every job record is read; when two records share a boid, the
        // one read later wins.
        for (DynamicObject job : new HRBaseServiceHelper("hbjm_jobhr").query("boid,jobclass.name", new QFilter[0])) {
            jobClassNames.put(job.getLong("boid"), job.getString("jobclass.name"));
        }
        return jobClassNames;
    }

    /**
     * 查询日期有效的版本：boid -> 名称
     */
    private static Map<Long, Object> getHisNames(String entity, Date queryDate) {
        // A version counts when the query date lies between bsed and bsled, with both ends
        // included.
        QFilter filter = new QFilter("bsed", "<=", queryDate);
        filter.and(new QFilter("bsled", ">=", queryDate));
        Map<Long, Object> names = new LinkedHashMap<>(16);
        // If one boid has several versions valid on that date, the last one read wins.
        for (DynamicObject version : new HRBaseServiceHelper(entity).query("boid,name", new QFilter[]{filter})) {
            names.put(version.getLong("boid"), version.getString("name"));
        }
        return names;
    }

    private static String boidField(String nameField) {
        // Replaces the last path segment with boid, e.g. hrpi_empposorgrel.adminorg.name gives
        // hrpi_empposorgrel.adminorg.boid; the input must contain a dot.
        return nameField.substring(0, nameField.lastIndexOf('.')) + ".boid";
    }
}
