/*
 * Shows the person-file list as it stood on a chosen query date when the business parameter
 * "hspm_ermanfile_queryhis" is true, and as current data otherwise. initialize adds join filters
 * and extra selected columns to the show parameter. setFilter limits main rows to records valid on
 * the date. beforePackageData swaps org, position, job and grade names for the historical versions
 * valid on that date. The date comes from the page cache key "searchdate", with the current time
 * as the fallback. A second parameter turns on "sort,number" ordering and a sort button that opens
 * a modal sort form.
 */
package kd.hr.hspm.formplugin.web.ermanfile;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Lists;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.algo.util.Tuple2;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.BeforePackageDataEvent;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hpfs.business.service.config.IDevParamConfigService;
import kd.sdk.hr.hspm.business.helper.ShowHisVersionEntityHelper;
import kd.sdk.hr.hspm.common.entity.ShowHisVersionEntity;
import kd.sdk.hr.hspm.common.utils.BusinessUtils;

/**
 * @Description 人员档案列表查询插件（历史数据）
 */
public class ERManFileQueryHisListPlugin extends AbstractListPlugin {

    private static final Log LOGGER = LogFactory.getLog(ERManFileQueryHisListPlugin.class);


    /**
     * Custom show-parameter key. When the map under it is null or empty, the historical-version
     * lookup also requires initstatus "2".
     */
    private static final String MERGE_INITBATCH_TAG = "hric$subTaskInitBatchMap";
    /**
     * 是否查询历史数据的业务参数键
     * */
    private static final String HSPM_ERMANFILE_QUERYHIS = "hspm_ermanfile_queryhis";

    /**
     * Serves both as the key of the control hidden in afterBindData and as the operation key that
     * afterDoOperation answers by opening the sort form.
     */
    private static final String LIST_SORT = "listsort";

    /**
     * Shared static table of version mappings, filled once in the static block and only read
     * afterwards. Each entry names a base-data entity, the list column holding its boid and the
     * list column that takes the name. The two grade entries also carry a scheme entity and its
     * column.
     */
    private static final List<ShowHisVersionEntity> SHOW_HIS_VERSION_ENTITY_LIST = new ArrayList<>(16);

    static {
        // 需要实体字段
        SHOW_HIS_VERSION_ENTITY_LIST.addAll(
                Lists.newArrayList(
                        // 部门
                        new ShowHisVersionEntity("haos_adminorghr", "hrpi_empposorgrel.adminorg.boid", "hrpi_empposorgrel.adminorg.name"),
                        new ShowHisVersionEntity("hbpm_positionhr", "hrpi_empposorgrel.position.boid", "hrpi_empposorgrel.position.name"),
                        new ShowHisVersionEntity("hbpm_stposition", "hrpi_empposorgrel.stdposition.boid", "hrpi_empposorgrel.stdposition.name"),
                        new ShowHisVersionEntity("hbjm_jobhr", "hrpi_empposorgrel.job.boid", "hrpi_empposorgrel.job.name"),
                        new ShowHisVersionEntity("haos_adminorghr", "hrpi_empposorgrel.company.boid", "hrpi_empposorgrel.company.name"),
                        new ShowHisVersionEntity("haos_adminorghr", "affiliateadminorg.boid", "affiliateadminorg.name").setMainEntityField(true).setRealMainEntityFieldName("affiliateadminorg"),

                        // 职级、职等
                        new ShowHisVersionEntity("hbjm_joblevelhr", "hrpi_empjobrel.joblevel.entryboid", "hrpi_empjobrel.joblevel.name", "hbjm_joblevelscmhr", "hrpi_empjobrel.joblevel.joblevelscm", "entryboid", "joblevelscm"),
                        new ShowHisVersionEntity("hbjm_jobgradehr", "hrpi_empjobrel.jobgrade.entryboid", "hrpi_empjobrel.jobgrade.name", "hbjm_jobgradescmhr", "hrpi_empjobrel.jobgrade.jobgradescm", "entryboid", "jobgradescm")
                )
        );
    }

    @Override
    public void initialize() {
        // Both custom params are merged with any values the caller already placed on the show
        // parameter. They are set here so that later queries see the joins and columns.
        super.initialize();
        boolean isHisList = queryIsHisList();
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Map<String, List<QFilter>> reletionMap = (Map<String, List<QFilter>>) formShowParameter.getCustomParam("MultEntity_JoinOnRelationMap");
        // putAll replaces any "hrpi_empjobrel" entry the caller supplied with the one built here.
        if (!CollectionUtils.isEmpty(reletionMap)) {
            reletionMap.putAll(reletionMapFilter(isHisList));
        } else {
            reletionMap = reletionMapFilter(isHisList);
        }
        formShowParameter.setCustomParam("MultEntity_JoinOnRelationMap", reletionMap);

        String customSelectedFields = (String) formShowParameter.getCustomParam("MultEntity_CustomSelectedFields");
        if (HRStringUtils.isNotEmpty(customSelectedFields)) {
            // Appends this plugin's columns to the caller's comma-separated list instead of
            // replacing it.
            customSelectedFields = String.join(",", customSelectedFields, customSelectedFields(isHisList));
        } else {
            customSelectedFields = customSelectedFields(isHisList);
        }
        formShowParameter.setCustomParam("MultEntity_CustomSelectedFields", customSelectedFields);
    }

    /**
     * 查询参数
     */
    public boolean queryIsHisList() {
        // The business parameter is read again on every call. Boolean.parseBoolean returns true
        // only for "true" in any letter case, so null or any other value means non-history mode.
        String isHisListStr = IDevParamConfigService.getInstance().queryBusinessValueByBusinessKey(HSPM_ERMANFILE_QUERYHIS);
        LOGGER.info("initialize,isHisList=={}", isHisListStr);
        return Boolean.parseBoolean(isHisListStr);
    }

    public Map<String, List<QFilter>> reletionMapFilter(boolean isHisList) {
        Map<String, List<QFilter>> reletionMap = new HashMap<>(16);
        // In history mode, the job-relation join keeps only rows whose startdate..enddate range
        // covers the query date, with both ends inclusive. Otherwise it keeps rows with
        // businessstatus "1". The map always has exactly one key.
        if (isHisList) {
            // 查询界面上的查询日期数据
            Date dateParam = getDateParam();
            reletionMap.put("hrpi_empjobrel", Lists.newArrayList(new QFilter("hrpi_empjobrel.startdate", "<=", dateParam).and(new QFilter("hrpi_empjobrel.enddate", ">=", dateParam))));
        } else {
            // 按业务状态过滤
            reletionMap.put("hrpi_empjobrel", Lists.newArrayList(new QFilter("hrpi_empjobrel.businessstatus", "=", "1")));
        }
        return reletionMap;
    }

    private String customSelectedFields(boolean isHisList) {
        // Builds the boid columns of every mapping not flagged as a main-entity field, then the
        // parent-id columns of those that have a parent entity name. The caller appends the
        // comma-joined result. Non-history mode contributes an empty string.
        if (isHisList) {
            List<String> customSelectedFieldList = new ArrayList<>(16);
            customSelectedFieldList.addAll(
                    SHOW_HIS_VERSION_ENTITY_LIST.stream()
                            .filter(showHisVersionEntity -> !showHisVersionEntity.isMainEntityField())
                            .map(ShowHisVersionEntity::getListBoidName)
                            .collect(Collectors.toList())
            );
            customSelectedFieldList.addAll(
                    SHOW_HIS_VERSION_ENTITY_LIST.stream()
                            .filter(showHisVersionEntity -> !showHisVersionEntity.isMainEntityField() && HRStringUtils.isNotEmpty(showHisVersionEntity.getParentEntityName()))
                            .map(ShowHisVersionEntity::getListParentIdName)
                            .collect(Collectors.toList())
            );
            return String.join(",", customSelectedFieldList);
        }
        return "";
    }

    /**
     * 设置列表过滤条件
     *
     * @param setFilterEvent 列表查询过滤器设置事件
     */
    @Override
    public void setFilter(SetFilterEvent setFilterEvent) {
        super.setFilter(setFilterEvent);
        boolean isHisList = queryIsHisList();
        // A main row passes only if startdate <= query date <= enddate. When no search date is
        // cached, the date is the current moment.
        if (isHisList) {
            // 查询界面上的查询日期数据
            Date dateParam = getDateParam();
            // 按查询日期过滤有效期内的数据
            setFilterEvent.getQFilters().addAll(Lists.newArrayList(
                    new QFilter("startdate", "<=", dateParam),
                    new QFilter("enddate", ">=", dateParam)
            ));
        }
        if (isDefaultOrderBy()) {
            // Ordering is set only when the "hspm_ermanfile_opendefaultorder" parameter is exactly
            // "true".
            setFilterEvent.setOrderBy("sort,number");
        }
    }

    public void beforePackageData(BeforePackageDataEvent event) {
        boolean isHisList = queryIsHisList();
        // Version names are replaced only for a query date strictly before today. For today or a
        // later date, the names already loaded are kept.
        if (!isHisList || !isQueryHisDate()) {
            return;
        }

        DynamicObjectCollection collection = event.getPageData();
        if (collection.isEmpty()) {
            LOGGER.info("beforePackageData,collection isEmpty");
            return;
        }
        // 获取历史版本的映射数据
        ShowHisVersionEntityHelper showHisVersionEntityHelper = ShowHisVersionEntityHelper.getInstance();
        // Gathers the boid values found in this page for each mapped column. It then loads their
        // versions that match getDataStatusAndBsedFilter, giving for each boid column a tuple of
        // target name column and a boid-to-value map.
        Map<String, List<Long>> hisVersionIdListMap = showHisVersionEntityHelper.getShowHisVersionIdListMap(collection, SHOW_HIS_VERSION_ENTITY_LIST);
        Map<String, Tuple2<String, Map<Long, Object>>> hisVersionDysMap = showHisVersionEntityHelper.queryHisVersionDysMap(hisVersionIdListMap, SHOW_HIS_VERSION_ENTITY_LIST, getDataStatusAndBsedFilter());

        // Main-entity mappings keyed by boid column. They need the extra null check below.
        Map<String, ShowHisVersionEntity> mainEntityMap = showHisVersionEntityHelper.getMainEntityFieldListByBoidName(SHOW_HIS_VERSION_ENTITY_LIST);

        for (DynamicObject dynamicObject : collection) {
            for (Map.Entry<String, Tuple2<String, Map<Long, Object>>> hisVersionDysEntry : hisVersionDysMap.entrySet()) {
                String listBoidName = hisVersionDysEntry.getKey();
                Tuple2<String, Map<Long, Object>> hisVersionDysTuple = hisVersionDysEntry.getValue();
                // The boid column of the current mapping, used as the lookup key into that
                // mapping's version map.
                long boid = dynamicObject.getLong(listBoidName);

                ShowHisVersionEntity showHisVersionEntity = mainEntityMap.get(listBoidName);
                if(showHisVersionEntity != null) {
                    // For the main-entity field, the name is overwritten only when the row's real
                    // field holds a value. Otherwise the row keeps its loaded name and the case is
                    // logged.
                    if (dynamicObject.get(showHisVersionEntity.getRealMainEntityFieldName()) != null) {
                        dynamicObject.set(hisVersionDysTuple.t1, hisVersionDysTuple.t2.get(boid));
                    } else {
                        LOGGER.info("beforePackageData, dynamicObject[{}] is null", showHisVersionEntity.getRealMainEntityFieldName());
                    }
                } else {
                    // Map.get returns null for a boid with no version valid on the date, so that
                    // null is written into the name column.
                    dynamicObject.set(hisVersionDysTuple.t1, hisVersionDysTuple.t2.get(boid));
                }
            }
        }
    }

    private QFilter getDataStatusAndBsedFilter() {
        // Version rows must have datastatus 0, 1 or 2, must not be the current version, and must
        // have an effective range bsed..bsled that covers the query date, with both ends
        // inclusive.
        QFilter dataStatusFilter = new QFilter("datastatus", "in", Lists.newArrayList("0", "1", "2"));
        dataStatusFilter.and(new QFilter("iscurrentversion", "=", "0"));
        Date dateParam = getDateParam();
        dataStatusFilter.and(new QFilter("bsed", "<=", dateParam));
        dataStatusFilter.and(new QFilter("bsled", ">=", dateParam));

        Map<String, Object> mergeInitBatchMap = (Map<String, Object>) this.getView().getFormShowParameter().getCustomParam(MERGE_INITBATCH_TAG);
        LOGGER.info("ERManFileQueryHisListPlugin==>getDataStatusAndBsedFilter the mergeInitBarchMap is {}", mergeInitBatchMap);
        // initstatus "2" is required only when no merge-init-batch map was passed in.
        if (HRObjectUtils.isEmpty(mergeInitBatchMap)) {
            dataStatusFilter.and(new QFilter("initstatus", "=", "2"));
        }
        return dataStatusFilter;
    }

    private Date getDateParam() {
        // The search date is stored in the page cache as JSON of a LocalDate. When it is absent or
        // empty, the current time is returned, not the start of the day.
        String searchDate = this.getPageCache().get("searchdate");
        if (HRStringUtils.isEmpty(searchDate)) {
            return new Date();
        }
        LocalDate localDate = JSON.parseObject(searchDate, LocalDate.class);
        return HRDateTimeUtils.localDate2Date(localDate);
    }

    private boolean isQueryHisDate() {
        Date dateParam = getDateParam();
        Date today = HRDateTimeUtils.dateFormatDate(new Date());
        // True only when the query date is strictly earlier than today's date as produced by
        // HRDateTimeUtils.dateFormatDate.
        return dateParam.compareTo(today) < 0;
    }

    private boolean isDefaultOrderBy() {
        // Exact, case-sensitive match against "true", unlike the parseBoolean used for the history
        // parameter.
        return "true".equals(BusinessUtils.getBusinessValueByKey("hspm_ermanfile_opendefaultorder"));
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        boolean flag = isDefaultOrderBy();
        if (!flag) {
            // Hides the sort button whenever default ordering is off.
            this.getView().setVisible(false, LIST_SORT);
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        AbstractOperate operate = (AbstractOperate)args.getSource();
        String opKey = operate.getOperateKey();
        if (HRStringUtils.equals(LIST_SORT, opKey)) {
            showIndexForm();
        }
    }


    private void showIndexForm() {
        // With no rows selected, nothing opens.
        ListSelectedRowCollection col = this.getSelectedRows();
        if (CollectionUtils.isEmpty(col)) {
            return;
        }
        List<Object> objList = col.stream().map(ListSelectedRow::getPrimaryKeyValue).collect(Collectors.toList());

        int maxSize = 1000;
        // Stops at 1000 selected rows: 1000 rows opens the form, but 1001 rows shows the limit
        // message and returns.
        if (objList.size() > maxSize) {
            this.getView().showMessage(ResManager.loadKDString("已选数据超出最大限制（%s）", "ERManFileQueryHisListPlugin_1", "hr-hspm-formplugin",
                    maxSize));
            return;
        }

        FormShowParameter param = new FormShowParameter();
        param.getOpenStyle().setShowType(ShowType.Modal);
        param.setFormId("hspm_erfilelistsort");
        // The sort form receives the selected primary keys under the "pkids" custom param.
        param.setCustomParam("pkids", objList);
        param.setHasRight(true);
        this.getView().showForm(param);
    }
}
