/*
 * Runs the quit-employee report form. It sets custom parameters before the form opens, defaults
 * the org, the display plan and a quit-date range running from the first of the month to today,
 * and refuses to query until a plan is chosen. Before each query it caches the filter items as
 * JSON under "qingFilter" and passes the filter grid's basedata id lists and the page id as custom
 * query parameters. F7 listeners narrow what can be picked for each field by plan type, admin-org
 * structure, permitted orgs or data rules. Two icons switch between list and chart; the choice is
 * kept in the page cache and reapplied after every query, and exports are cut down to the selected
 * rows.
 */
package kd.hr.hspm.formplugin.web.report;

import com.google.common.collect.Maps;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.NumberFormatProvider;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.FilterValue;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.control.Label;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.DateRangeEdit;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.form.Margin;
import kd.bos.metadata.form.Style;
import kd.bos.metadata.form.control.VectorAp;
import kd.bos.mvc.report.ReportView;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.report.ReportList;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.hbp.common.cache.HRPageCache;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hspm.business.domian.repository.ReportPlanRepository;
import kd.hr.hspm.formplugin.web.report.helper.EmpReportHelper;
import kd.sdk.hr.hspm.common.enums.ReportTypeEnum;

/**
 * Implements both F7 listener types; the two beforeF7Select overloads handle, in turn, the header
 * fields and the fields picked inside the filter grid.
 */
public class QuitEmpReportPlugin extends AbstractReportFormPlugin implements BeforeF7SelectListener,
        BeforeFilterF7SelectListener {
    private static final Log LOGGER = LogFactory.getLog(QuitEmpReportPlugin.class);
    private static final String LABLE_LBL_COUNT = "lbl_count";
    private static final String KEY_FILTER_GRID_AP = "filtergridap";

    private static final String IMG_CHART = "img_chart";
    private static final String IMG_REPORT = "img_report";
    private static final String CACHE_IS_REPORT = "cache_isreport";

    private static final String COLOR_SELECT = "#5582F3";
    private static final String FONT_REPORT = "kdfont kdfont-chakanbaobiao";
    private static final String FONT_CHART = "kdfont kdfont-chakantubiao";

    /**
     * Prefixes matched with startsWith against filter-grid field names, so subfields such as
     * "hrpi_empposorgrel.adminorg.name" match too.
     */
    private static final String FIELD_ADMINIORG = "hrpi_empposorgrel.adminorg";
    private static final String FIELD_POSITION = "hrpi_empposorgrel.position";
    private static final String FIELD_JOB = "hrpi_empjobrel.job";
    private static final String FIELD_JOBGRADE = "hrpi_empjobrel.jobgrade";


    @Override
    public void registerListener(EventObject evt) {
        super.registerListener(evt);
        MulBasedataEdit adminOrg = this.getControl("adminorg");
        adminOrg.addBeforeF7SelectListener(this);
        MulBasedataEdit org = this.getControl("org");
        org.addBeforeF7SelectListener(this);
        MulBasedataEdit laborRelTypeCls = this.getControl("laborreltypecls");
        laborRelTypeCls.addBeforeF7SelectListener(this);
        MulBasedataEdit position = this.getControl("position");
        position.addBeforeF7SelectListener(this);

        BasedataEdit report = this.getControl("report");

        // 职位
        MulBasedataEdit job = this.getControl("job");
        // The job listener is added only when the form has that control; the other controls are
        // used without a null check.
        if(job !=null){
            job.addBeforeF7SelectListener(this);
        }
        report.addBeforeF7SelectListener(this);

        // These literals are the values of IMG_CHART and IMG_REPORT, which the click switch
        // compares against.
        addClickListeners(new String[]{"img_chart", "img_report"});
        FilterGrid filterGrid = this.getControl("filtergridap");
        filterGrid.addBeforeF7SelectListener(this);

    }

    @Override
    public void preOpenForm(PreOpenFormEventArgs evt) {
        super.preOpenForm(evt);
        FormShowParameter formShowParameter = evt.getFormShowParameter();
        // The permission item id set here is the same one passed to the permission calls in
        // addSeniorFilter and addOrgFilter.
        formShowParameter.setCustomParam("customHREntityNumber", "hspm_quitreportquery");
        formShowParameter.setCustomParam("customHRPermItemId", "47150e89000000ac");
        formShowParameter.setCustomParam("custom_parent_f7_prop", "hrpi_empposorgrel.adminorg");
    }

    @Override
    public void beforeBindData(EventObject evt) {
        super.beforeBindData(evt);
        IFormView view = this.getView();
        view.addCustomControls(new String[]{"reportlistap"});

        FilterGrid filterGrid = this.getControl("filtergridap");
        // 设置过滤表格的实体标识，并设置可过滤字段
        filterGrid.setEntityNumber("hspm_quitreportquery");
        // Limits the filter grid to the fields the helper allows for the hspm_quitreportquery
        // entity.
        EmpReportHelper.setFilterFields("hspm_quitreportquery", filterGrid);

    }

    @Override
    public void preProcessExportData(List<AbstractReportColumn> exportColumns,
                                     DynamicObjectCollection data, NumberFormatProvider numberFormatProvider) {
        ReportList billList = this.getView().getControl("reportlistap");
        ArrayList selRows = (ArrayList) billList.getEntryState().get("selRows");
        // With no selected rows (or no data) every row is exported; otherwise rows whose fseq is
        // not selected are dropped through the iterator, e.g. selRows [1,3] and rows with fseq
        // 1,2,3 keep 1 and 3.
        if (!data.isEmpty() && !CollectionUtils.isEmpty(selRows)) {
            for (Iterator iterator = data.iterator(); iterator.hasNext(); ) {
                DynamicObject dyo = (DynamicObject) iterator.next();
                int fseq = ((Integer) dyo.get("fseq")).intValue();
                // Integer.valueOf makes contains compare by value against the boxed entries of
                // selRows.
                if (!selRows.contains(Integer.valueOf(fseq))) {
                    iterator.remove();
                }
            }
        }

    }

    @Override
    public void afterCreateNewData(EventObject evt) {
        super.afterCreateNewData(evt);
        IDataModel dataModel = this.getModel();
        DynamicObjectCollection org = (DynamicObjectCollection) dataModel.getValue("org");
        // With no org chosen, the current request's org id becomes the only default.
        if (CollectionUtils.isEmpty(org)) {
            List<Long> orgIds = new ArrayList<>();
            orgIds.add(RequestContext.getOrCreate().getOrgId());
            dataModel.setValue("org", orgIds.toArray());
        }

        // 默认报表显示方案
        DynamicObject report = (DynamicObject) dataModel.getValue("report");
        // The default quit-type plan is used only when none is set; if no default exists the field
        // stays empty and verifyQuery then blocks the query.
        if (null == report) {
            report = ReportPlanRepository.getDefaultPlan(ReportTypeEnum.QUITEMP.getType());
            if (null != report) {
                dataModel.setValue("report", report.getLong("id"));
            }
        }
    }

    @Override
    public void afterBindData(EventObject evt) {
        super.afterBindData(evt);
        DynamicObject displayPlan = (DynamicObject) this.getModel().getValue("report");
        if (displayPlan != null) {
            // Sets up the filter grid from the chosen display plan's id.
            EmpReportHelper.getFilterGrid((FilterGrid) this.getControl(KEY_FILTER_GRID_AP), displayPlan.getLong("id"));
        }
        // 离职日期的最大值为今日
        DateRangeEdit dateRangeEdit = this.getControl("date");
        // Quit dates cannot be later than today; the range is reset to the first day of the
        // current month through today every time data is bound, replacing any earlier value.
        Date maxDate = new Date();
        dateRangeEdit.setMaxDate(maxDate);
        // 设置默认日期
        String headdatestart = dateRangeEdit.getStartDateFieldKey();
        String headdateend = dateRangeEdit.getEndDateFieldKey();
        this.getModel().setValue(headdatestart, HRDateTimeUtils.getFirstDayOfCurrentMonth());
        this.getModel().setValue(headdateend, new Date());
        this.getView().updateView("date");
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        // The chart icon passes false, which hides the report list; the report icon passes true,
        // which shows it.
        switch (key) {
            case IMG_CHART:
                setChartView(Boolean.FALSE);
                break;
            case IMG_REPORT:
                setChartView(Boolean.TRUE);
                break;
            default:
                break;
        }
    }

    @Override
    public boolean verifyQuery(ReportQueryParam queryParam) {
        FilterInfo filterInfo = queryParam.getFilter();
        List<String> errorInfo = new ArrayList<>();
        // A plan id of 0 counts as no plan chosen.
        if (filterInfo.getLong("report") == 0) {
            errorInfo.add(ResManager.loadKDString("“报表显示方案”", "QuitEmpReportPlugin_0",
                    "hr-hspm-formplugin", new Object[0]));
        }
        if (!errorInfo.isEmpty()) {
            // Missing items are joined with "、" and put into the %s slot of the tip text; the
            // query stops by returning false.
            String errorMsg = String.join("、", errorInfo.toArray(new String[0]));
            this.getView().showTipNotification(String.format(ResManager.loadKDString("请按要求填写%s。", "QuitEmpReportPlugin_1",
                    "hr-hspm-formplugin", new Object[0]), errorMsg));
            return false;
        } else {
            return super.verifyQuery(queryParam);
        }
    }

    @Override
    public void beforeQuery(ReportQueryParam queryParam) {
        // Writes the filter items, keyed by property name, as JSON under "qingFilter", the same
        // key QingAnlsListPlugin parses in getMeta.
        if (null != queryParam) {
            Map<String, Object> paramMap = transQueryParam(queryParam);
            getPageCache().put("qingFilter", SerializationUtils.toJsonString(paramMap));
        }

        super.beforeQuery(queryParam);
        ReportList reportList = this.getControl("reportlistap");
        reportList.setHasSettingRow(false);

        // 设置职员报表页面id
        Map<String, Object> map = new HashMap<>(16);
        // Passes this view's page id in the query's custom parameters under empRptPageId.
        map.put("empRptPageId", this.getView().getPageId());

        FilterGrid filterGrid = (FilterGrid) this.getControl("filtergridap");
        FilterCondition filterCondition = filterGrid.getFilterGridState().getFilterCondition();
        List<SimpleFilterRow> filterRow = filterCondition.getFilterRow();

        /**
         * 组装过滤项中基础资料字段的id集合
         */
        Map<String, Object> basedataIdMap = new HashMap<>(16);
        // For each grid row that has basedata values, their string forms are parsed to Long, e.g.
        // "101","102" give [101,102] under the row's field name; a non-numeric value throws
        // NumberFormatException, and a later row with the same field name replaces an earlier one.
        for (SimpleFilterRow simpleFilterRow : filterRow) {
            List<FilterValue> baseDataIds = simpleFilterRow.getBaseDataIds();
            if (CollectionUtils.isEmpty(baseDataIds)) {
                continue;
            }
            List<Long> baseDataIdList = baseDataIds.stream()
                    .map(filterValue -> Long.parseLong(String.valueOf(filterValue.getValue())))
                    .collect(Collectors.toList());
            basedataIdMap.put(simpleFilterRow.getFieldName(), baseDataIdList);
        }
        map.put("empCommonfilterBasedataId", basedataIdMap);
        // Sets the map as the query's custom parameters, carrying both the page id and the
        // basedata id map.
        this.getQueryParam().setCustomParam(map);
    }

    @Override
    public void afterQuery(ReportQueryParam queryParam) {
        super.afterQuery(queryParam);
        ReportView view = (ReportView) this.getView();
        HRPageCache pageCache = new HRPageCache(view);
        // On the first query nothing is cached yet, so the flag is null and setChartView leaves
        // the view as it is.
        Boolean flag = pageCache.get(CACHE_IS_REPORT, Boolean.class);
        this.setChartView(flag);

        ReportList reportList = this.getControl("reportlistap");
        // The row count from the list is shown in the count label and logged.
        int rowCount = EmpReportHelper.getRowCount(reportList);

        Label label = this.getView().getControl(LABLE_LBL_COUNT);
        label.setText(MessageFormat.format(ResManager.loadKDString("（总条数：{0}）", "QuitEmpReportPlugin_2",
                "hr-hspm-formplugin", new Object[0]), rowCount));

        LOGGER.info(MessageFormat.format("QuitEmpReportPlugin.afterQuery---end rowCount={0}", rowCount));

    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        String fieldKey = evt.getProperty().getName();
        ListShowParameter showParameter = (ListShowParameter) evt.getFormShowParameter();
        List<QFilter> filters = showParameter.getListFilterParameter().getQFilters();
        if (HRStringUtils.equals(fieldKey, "report")) {
            // Restricts the plan picker to quit-type plans and passes that type to the picker as
            // well.
            filters.add(ReportPlanRepository.getPlanFilter(ReportTypeEnum.QUITEMP.getType()));
            // 设置类型
            showParameter.setCustomParam("type", ReportTypeEnum.QUITEMP.getType());
        } else if (HRStringUtils.equals(fieldKey, "adminorg")) {
            // 任职记录-管理行政组织
            EmpReportHelper.addAdminOrgFilter(evt.getSourceMethod(), filters, "structlongnumber", "boid");

            // 获取查询日期
            Date date = getModel().getDataEntity().getDate("enddate");
            showParameter.setCustomParam("searchdate", date);
        } else if (HRStringUtils.equals(fieldKey, "position")) {
            // 任职记录-岗位
            EmpReportHelper.addAdminOrgFilter(evt.getSourceMethod(), filters, "adminorg.structlongnumber", "adminorg.id");
        } else if (HRStringUtils.equals(fieldKey, "org")) {
            // 组织
            this.addOrgFilter(filters, "id");
        } else if (HRStringUtils.equals(fieldKey, "job")) {
            // 职位
            this.addSeniorFilter(filters, FIELD_JOB);
        }
    }

    @Override
    public void beforeF7Select(BeforeFilterF7SelectEvent evt) {
        String fieldKey = evt.getFieldName();
        List<QFilter> filters = evt.getQfilters();

        // Checked in order and the first matching prefix wins, so any grid field starting with
        // "org" gets the permitted-org filter.
        if (fieldKey.startsWith("org")) {
            // 组织
            this.addOrgFilter(filters, "id");
        } else if (fieldKey.startsWith(FIELD_ADMINIORG)) {
            // 任职记录-管理行政组织
            // 获取查询日期
            Date date = getModel().getDataEntity().getDate("enddate");
            evt.addCustomParam("searchdate", date);

            // 设置F7引用的基础资料实体
            MulBasedataEdit adminorgEdit = (MulBasedataEdit) this.getView().getControl("adminorg");
            MulBasedataProp property = (MulBasedataProp) adminorgEdit.getProperty();
            evt.setRefEntityId(property.getBaseEntityId());
        } else if (fieldKey.startsWith(FIELD_POSITION)) {
            // 任职记录-岗位
            LOGGER.info("QuitEmpReportPlugin#beforeF7Select "+ FIELD_POSITION );
        } else {
            // 加入高级权限过滤条件
            this.addSeniorFilter(filters, fieldKey);
        }

        // Checked apart from the chain above: "hrpi_empjobrel.jobgrade" falls through to the
        // data-rule branch and then also gets both "=1" version filters.
        if (fieldKey.startsWith(FIELD_JOBGRADE)) {
            // 过滤 最新版数值，和 当前有效版本数据
            this.addCurrentVersionFilter(filters, "jobgradescm.iscurrentversion");
            this.addCurrentVersionFilter(filters, "jobgradescm.datastatus");
        }

    }

    /**
     * 新增过滤器加入当前版本过滤条件
     *
     * @param filters   过滤实体
     * @param fieldName 字段
     */
    private void addCurrentVersionFilter(List<QFilter> filters, String fieldName) {
        // Compares the field to the string "1".
        filters.add(new QFilter(fieldName, "=", "1"));
    }

    /**
     * 新增过滤器加入当前角色的高级权限
     *
     * @param filters   过滤实体
     * @param fieldName 字段
     */
    private void addSeniorFilter(List<QFilter> filters, String fieldName) {
        // Asks the hrcs data permission service for a rule on this field for the current user; a
        // null result adds no filter.
        QFilter dataRuleFilter = (QFilter) HRMServiceHelper.invokeHRMPService("hrcs",
                "IHRCSDataPermissionService", "getDataRuleForBdProp", new Object[]{RequestContext.get()
                        .getCurrUserId(), "1WXBPN7+OHJZ", "hspm_quitreportquery", fieldName, "47150e89000000ac",
                Collections.emptyMap()});
        if (dataRuleFilter != null) {
            filters.add(dataRuleFilter);
        }
    }

    /**
     * 新增过滤器加入当前角色的高级权限,取得有权限的组织
     *
     * @param filters   过滤实体
     * @param fieldName 字段
     */
    private void addOrgFilter(List<QFilter> filters, String fieldName) {
        // No filter is added when the result is null or the user has all-org permission; otherwise
        // fieldName must be among the permitted org ids.
        HasPermOrgResult result = PermissionServiceHelper.getAllPermOrgs(RequestContext.get().getCurrUserId(),
                "1WXBPN7+OHJZ", "hspm_quitreportquery", "47150e89000000ac");
        if (result == null) {
            return;
        } else if (!result.hasAllOrgPerm()) {
            filters.add(new QFilter(fieldName, "in", result.getHasPermOrgs()));
        }
    }

    private Map<String, Object> transQueryParam(ReportQueryParam param) {
        List<FilterItemInfo> filterItemInfos = param.getFilter().getFilterItems();
        // Pre-sized to the item count; if two items share a property name, the later value
        // replaces the earlier one.
        Map<String, Object> paramMap = Maps.newHashMapWithExpectedSize(filterItemInfos.size());
        for (FilterItemInfo filterItem : filterItemInfos) {
            paramMap.put(filterItem.getPropName(), filterItem.getValue());
        }
        return paramMap;
    }

    /**
     * 报表图标之间切换
     *
     * @param flag true-报表；false-图表
     */
    private void setChartView(Boolean flag) {
        // A null flag (nothing cached yet) leaves the view unchanged.
        if (null == flag) {
            return;
        }
        // The report list is shown only in report mode.
        this.getView().setVisible(flag, new String[]{"reportlistap"});

        // 设置默认选中的图标
        VectorAp reportAp;
        VectorAp chartAp;
        // The active icon gets the highlight colour and the other gets grey; the chart icon always
        // keeps its 5px left and 10px right margins.
        if (flag) {
            reportAp = createVectorAp(IMG_REPORT, null, null, FONT_REPORT, COLOR_SELECT);
            chartAp = createVectorAp(IMG_CHART, "5px", "10px", FONT_CHART, "#CCCCCC");
        } else {
            reportAp = createVectorAp(IMG_REPORT, null, null, FONT_REPORT, "#CCCCCC");
            chartAp = createVectorAp(IMG_CHART, "5px", "10px", FONT_CHART, COLOR_SELECT);
        }
        // Sends the rebuilt icon metadata to the client so the new colours appear.
        this.getView().updateControlMetadata(IMG_REPORT, reportAp.createControl());
        this.getView().updateControlMetadata(IMG_CHART, chartAp.createControl());

        // 缓存是否需要报表值
        HRPageCache pageCache = new HRPageCache(this.getView());
        // Cached so that afterQuery can reapply the same mode after the next query.
        pageCache.put(CACHE_IS_REPORT, flag);
    }

    /**
     * 创建矢量图片组件
     *
     * @param key   控件标识
     * @param left  左边距
     * @param right 右边距
     * @param font  字体图标样式
     * @param color 前景色
     * @return 矢量图片组件
     */
    private static VectorAp createVectorAp(String key, String left, String right, String font, String color) {
        VectorAp imageAp = new VectorAp();
        imageAp.setKey(key);
        imageAp.setfontClass(font);
        imageAp.setForeColor(color);

        Margin imageMargin = new Margin();
        // A null or empty margin is left unset rather than set to a blank value.
        if (HRStringUtils.isNotEmpty(left)) {
            imageMargin.setLeft(left);
        }
        if (HRStringUtils.isNotEmpty(right)) {
            imageMargin.setRight(right);
        }

        Style imgStyle = new Style();
        imgStyle.setMargin(imageMargin);
        imageAp.setStyle(imgStyle);
        return imageAp;
    }

}
