/*
 * Supports the employee report pages: it looks up field metadata for report columns, fills the
 * filter grid's field list and captions, reads the cached row count of a report list, and narrows
 * lookup lists to the administrative organizations the current user may see. Entity metadata is
 * read on demand and stored in the caller's map, so repeated lookups with the same map reuse it.
 * Each method is static and shares no state beyond the constants.
 */
package kd.hr.hspm.formplugin.web.report.helper;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.Tuple;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.QueryEntityType;
import kd.bos.entity.mulentities.QuerySelectField;
import kd.bos.entity.report.ReportBatchQueryInfo;
import kd.bos.form.control.FilterGrid;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.EntityItem;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.report.AbstractReportListModel;
import kd.bos.report.ReportList;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.hbp.common.model.AuthorizedOrgResultWithSub;
import kd.hr.hbp.common.model.OrgSubInfo;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hspm.business.domian.repository.ReportDisplayRepository;

public class EmpReportHelper {

    private static final Log LOGGER = LogFactory.getLog(EmpReportHelper.class);

    private static final String FIELD_CAPTION = "fieldCaption";

    private static final String FIELD_NAME = "fieldName";

    private static final String FIELD_ADMINIORG = "hrpi_empposorgrel.adminorg";

    /**
     * 根据字段名称获取字段元数据
     */
    @Deprecated
    public static Tuple<String, EntityItem<?>> getFieldItem(Set<String> joinEntityAliasSet, String fieldName,
        Map<String, EntityMetadata> metaMap) {
        // The default entity is used whenever the text before the first dot is not a joined alias;
        // the metadata map is keyed by that alias or by the default entity, and is filled on a
        // miss.
        String page = "hspm_ermanfile";
        String entityAlias = fieldName.split("\\.")[0];
        if (joinEntityAliasSet.contains(entityAlias)) {
            page = entityAlias;
            // Strips the alias prefix so the rest matches an item key, e.g. "hrpi_person.name"
            // becomes "name" when "hrpi_person" is joined.
            fieldName = fieldName.replaceFirst(page + "\\.", "");
        }
        EntityMetadata metadata = metaMap.get(page);
        if (metadata == null) {
            String id = MetadataDao.getIdByNumber(page, MetaCategory.Entity);
            metadata = (EntityMetadata) MetadataDao.readRuntimeMeta(id, MetaCategory.Entity);
            metaMap.put(page, metadata);
        }
        List<EntityItem<?>> list = metadata.getItems();
        // Stays null when no item key matches, so callers get the page with a null item rather
        // than an exception.
        EntityItem<?> item = null;
        for (EntityItem<?> entityItem : list) {
            if (fieldName.equals(entityItem.getKey())) {
                item = entityItem;
                break;
            }
        }
        return Tuple.create(page, item);
    }

    /**
     * 根据字段名称获取字段元数据
     */
    public static Tuple<String, EntityItem<?>> getFieldItem(Map<String, String> joinEntityAliasMap, String fieldName,
        Map<String, EntityMetadata> metaMap) {
        String page = "hspm_ermanfile";
        String entityAlias = fieldName.split("\\.")[0];
        if (joinEntityAliasMap.containsKey(entityAlias)) {
            page = entityAlias;
            fieldName = fieldName.replaceFirst(page + "\\.", "");
        }
        EntityMetadata metadata = metaMap.get(page);
        if (metadata == null) {
            // An alias absent from the map (the default page) falls back to the default entity
            // number.
            String entityName = joinEntityAliasMap.getOrDefault(page, "hspm_ermanfile");
            String id = MetadataDao.getIdByNumber(entityName, MetaCategory.Entity);
            metadata = (EntityMetadata) MetadataDao.readRuntimeMeta(id, MetaCategory.Entity);
            metaMap.put(page, metadata);
        }
        List<EntityItem<?>> list = metadata.getItems();
        EntityItem<?> item = null;
        for (EntityItem<?> entityItem : list) {
            if (fieldName.equals(entityItem.getKey())) {
                item = entityItem;
                break;
            }
        }
        return Tuple.create(page, item);
    }

    /**
     * 设置条件过滤的字段集合
     */
    public static void setFilterFields(String entityName, FilterGrid filterGrid) {
        QueryEntityType queryEntityType = (QueryEntityType)EntityMetadataCache.getDataEntityType(entityName);
        List<QuerySelectField> fields = queryEntityType.getSelectFields();
        ArrayList<String> filterFileds = new ArrayList<>(fields.size());
        for (QuerySelectField field : fields) {
            String alias = field.getAlias();
            filterFileds.add(alias);
        }
        filterGrid.setFilterFieldKeys(filterFileds);
    }

    /**
     * Rewrites filter column captions: a name from the display plan wins, otherwise the query
     * entity's localized field name, otherwise the existing caption is kept.
     */
    public static void getFilterGrid(FilterGrid filterGrid, Long displayPlanId) {
        List<Map<String, Object>> fieldColumns = filterGrid.getFilterColumns();
        Map<String, String> selectMap = ReportDisplayRepository.getField(displayPlanId);
        QueryEntityType queryEntityType = (QueryEntityType)EntityMetadataCache.getDataEntityType(filterGrid.getEntityNumber());
        List<QuerySelectField> querySelectFieldList = queryEntityType.getSelectFields();
        // Collectors.toMap throws on a repeated key, so the query entity's select field aliases
        // must be unique.
        Map<String, String> querySelectFieldMap = querySelectFieldList.stream().collect(Collectors.toMap(QuerySelectField :: getAlias, querySelectField -> querySelectField.getLocaleDisplayName().getLocaleValue()));

        for (int i = fieldColumns.size() - 1; i >= 0; i--) {
            Map<String, Object> fieldColumnMap = fieldColumns.get(i);
            String fieldCaption = (String)fieldColumnMap.get(FIELD_CAPTION);
            String fieldName = (String)fieldColumnMap.get(FIELD_NAME);
            String name = selectMap.get(fieldName);
            // An empty plan name is treated as absent, so the column falls through to the entity
            // caption.
            if (HRStringUtils.isNotEmpty(name)) {
                fieldColumnMap.put(FIELD_CAPTION, name);
            }else {
                fieldCaption = querySelectFieldMap.getOrDefault(fieldName, fieldCaption);
                // An empty caption is never written back, so the column keeps whatever it already
                // had.
                if (HRStringUtils.isNotEmpty(fieldCaption)) {
                    fieldColumnMap.put(FIELD_CAPTION, fieldCaption);
                }
            }
        }
    }

    /**
     * Takes the row count from the report model's batch query info, which holds the largest row
     * count cached for that query; the casts assume an AbstractReportListModel with batch query
     * info.
     */
    public static int getRowCount(ReportList reportList) {
        AbstractReportListModel reportModel = (AbstractReportListModel) reportList.getReportModel();
        ReportBatchQueryInfo reportBatchQueryInfo = (ReportBatchQueryInfo)reportModel.getReportQueryParam().byBatchInfo();
        return reportBatchQueryInfo.getMaxRowCountCached();
    }

    /**
     * 设置管理组织过滤条件
     */
    public static void addAdminOrgFilter(String sourceMethod, List<QFilter> filters, String structlongnumberField, String adminorgIdField) {
        // Only lookup list loading and number entry are restricted; any other source method leaves
        // filters unchanged.
        if ("getLookUpList".equals(sourceMethod) || "setItemByNumber".equals(sourceMethod)) {
            // 基于权限,过滤基础资料列表
            AuthorizedOrgResultWithSub permOrgResultWithSub =
                (AuthorizedOrgResultWithSub) HRMServiceHelper.invokeHRMPService("hrcs",
                    "IHRCSBizDataPermissionService", "getUserAdminOrgsF7WithSub",
                    new Object[]{RequestContext.get().getCurrUserId(), "1WXBPN7+OHJZ",
                        "hspm_reportquery", "47150e89000000ac", FIELD_ADMINIORG, getStructProjectCustomInParam(FIELD_ADMINIORG)});
            LOGGER.info("EmpReportHelper#addAdminOrgFilter permOrgResultWithSub.isHasAllOrgPerm():{}", permOrgResultWithSub.isHasAllOrgPerm());
            // No filter is added when the user has permission on all organizations, or when the
            // permitted list is empty.
            if (!permOrgResultWithSub.isHasAllOrgPerm() && !CollectionUtils
                .isEmpty(permOrgResultWithSub.getHasPermOrgsWithSub())) {
                List<Long> orgIds = permOrgResultWithSub.getHasPermOrgsWithSub().stream()
                    .map(OrgSubInfo::getOrgId).collect(Collectors.toList());
                // Only organizations whose permission includes subordinates contribute a structure
                // number to match.
                List<String> orgStructLongNumberList = permOrgResultWithSub.getHasPermOrgsWithSub().stream()
                    .filter(OrgSubInfo::isContainsSub).map(OrgSubInfo::getLongStructNumber)
                    .collect(Collectors.toList());
                QFilter authQF = null;
                if (!CollectionUtils.isEmpty(orgStructLongNumberList)) {
                    for (String structNumber : orgStructLongNumberList) {
                        if (authQF == null) {
                            // The first structure number starts the filter and later ones are
                            // OR-ed onto it; e.g. one org with subordinates and long number S,
                            // plus another without, gives structlongnumber like '%S%' OR adminorg
                            // in [both ids].
                            authQF = new QFilter(structlongnumberField, "like",
                                "%" + structNumber + "%");
                        } else {
                            authQF.or(
                                new QFilter(structlongnumberField, "like",
                                    "%" + structNumber + "%"));
                        }
                    }
                }
                // orgIds has one entry per permitted organization, so it is non-empty here and
                // authQF is never null when added to filters.
                if (!CollectionUtils.isEmpty(orgIds)) {
                    if (authQF == null) {
                        authQF = new QFilter(adminorgIdField, "in", orgIds);
                    } else {
                        authQF.or(new QFilter(adminorgIdField, "in", orgIds));
                    }
                }
                LOGGER.info("EmpReportHelper#addAdminOrgFilter authQF:{}", authQF);
                filters.add(authQF);
            }
        }
    }

    /**
     * @return 获取管理范围自定义过滤参数
     */
    private static Map<String, Object> getStructProjectCustomInParam(String prop) {
        // Builds the custom parameter for the permission service, keyed by a fixed prefix plus the
        // property name and holding a one-element list.
        Map<String, Object> map = new HashMap<>(16);
        map.put("hr_dataperm_structprojectid_prop_" + prop, Lists.newArrayList(1010L));
        return map;
    }
}
