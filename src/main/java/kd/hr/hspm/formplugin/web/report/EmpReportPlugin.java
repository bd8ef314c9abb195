/*
 * Drives the employee report form: it fills default filter values, validates and packages query
 * parameters, and restricts F7 pickers by permission. It also toggles between the report list and
 * an embedded chart panel. Base-data picks come from the form fields and the filter grid, and each
 * one narrows its choices through one of the org, data-rule or plan filters. beforeQuery caches
 * the current filter values and passes the filter-grid ids on as custom query parameters.
 * afterQuery restores the list-or-chart mode from the page cache, asks the chart frame to reload
 * and shows the row count.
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
import kd.bos.entity.IFrameMessage;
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
import kd.bos.form.control.IFrame;
import kd.bos.form.control.Label;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.BasedataEdit;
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
import kd.hr.hbp.common.model.AuthorizedOrgResult;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hspm.business.domian.repository.ReportPlanRepository;
import kd.hr.hspm.formplugin.web.report.helper.EmpReportHelper;
import kd.sdk.hr.hspm.common.enums.ReportTypeEnum;

/**
 * 员工报表动态表单插件
 */
public class EmpReportPlugin extends AbstractReportFormPlugin implements BeforeF7SelectListener,
    BeforeFilterF7SelectListener {

    private static final Log LOGGER = LogFactory.getLog(EmpReportPlugin.class);
    private static final String LABLE_LBL_COUNT = "lbl_count";
    private static final String KEY_FILTER_GRID_AP = "filtergridap";
    private static final String IMG_CHART = "img_chart";
    private static final String IMG_REPORT = "img_report";
    private static final String FLEX_QING = "qingflexpanelap";
    /**
     * Page-cache key holding the last chosen view mode; TRUE means list view and FALSE means chart
     * view.
     */
    private static final String CACHE_IS_REPORT = "cache_isreport";
    /**
     * Color for the highlighted icon of the active view; the inactive icon is drawn in #CCCCCC.
     */
    private static final String COLOR_SELECT = "#5582F3";
    private static final String FONT_REPORT = "kdfont kdfont-chakanbaobiao";
    private static final String FONT_CHART = "kdfont kdfont-chakantubiao";
    private static final String FIELD_ADMINIORG = "hrpi_empposorgrel.adminorg";
    private static final String FIELD_POSITION = "hrpi_empposorgrel.position";
    private static final String FIELD_JOB = "hrpi_empjobrel.job";
    private static final String FIELD_JOBGRADE = "hrpi_empjobrel.jobgrade";

    @Override
    public void registerListener(EventObject evt) {
        // The form fields and the filter grid share this plugin as their F7 listener, so both
        // beforeF7Select overloads run for picks made here.
        super.registerListener(evt);
        MulBasedataEdit adminOrg = (MulBasedataEdit) this.getControl("adminorg");
        adminOrg.addBeforeF7SelectListener(this);
        MulBasedataEdit org = (MulBasedataEdit) this.getControl("org");
        org.addBeforeF7SelectListener(this);
        MulBasedataEdit laborRelTypeCls = (MulBasedataEdit) this.getControl("laborreltypecls");
        laborRelTypeCls.addBeforeF7SelectListener(this);
        MulBasedataEdit position = (MulBasedataEdit) this.getControl("position");
        position.addBeforeF7SelectListener(this);
        BasedataEdit report = (BasedataEdit) this.getControl("report");
        MulBasedataEdit job = (MulBasedataEdit) this.getControl("job");
        // The job control is the only one checked for null, so the form can lack it; every other
        // control cast here must exist, or a NullPointerException follows.
        if (job != null) {
            job.addBeforeF7SelectListener(this);
        }
        report.addBeforeF7SelectListener(this);
        this.addClickListeners(IMG_CHART, IMG_REPORT);
        FilterGrid filterGrid = this.getControl(KEY_FILTER_GRID_AP);
        filterGrid.addBeforeF7SelectListener(this);
    }

    @Override
    public void preOpenForm(PreOpenFormEventArgs evt) {
        super.preOpenForm(evt);
        FormShowParameter formShowParameter = evt.getFormShowParameter();
        // Sets the entity number and permission item id on the opening form; addOrgFilter and
        // addSeniorFilter query permissions with the same two values.
        formShowParameter.setCustomParam("customHREntityNumber", "hspm_reportquery");
        formShowParameter.setCustomParam("customHRPermItemId", "47150e89000000ac");
        formShowParameter.setCustomParam("custom_parent_f7_prop", FIELD_ADMINIORG);
    }

    @Override
    public void beforeBindData(EventObject evt) {
        super.beforeBindData(evt);
        IFormView view = this.getView();
        // reportlistap is registered as a custom control before binding, so it can be fetched and
        // updated later in beforeQuery and afterQuery.
        view.addCustomControls(new String[]{"reportlistap"});
        FilterGrid filterGrid = this.getControl(KEY_FILTER_GRID_AP);
        filterGrid.setEntityNumber("hspm_reportquery");
        EmpReportHelper.setFilterFields("hspm_reportquery", filterGrid);
        // 隐藏图表面板
        view.setVisible(Boolean.FALSE, new String[]{"qingflexpanelap"});
    }

    public void preProcessExportData(List<AbstractReportColumn> exportColumns,
        DynamicObjectCollection data, NumberFormatProvider numberFormatProvider) {
        ReportList billList = getView().getControl("reportlistap");
        // When no rows are selected, the export keeps every row. Otherwise it keeps only rows
        // whose fseq is in selRows: with selRows [1, 3] and data fseq 1, 2, 3, the row with fseq 2
        // is removed.
        ArrayList selRows = (ArrayList) billList.getEntryState().get("selRows");
        if (data.isEmpty() || CollectionUtils.isEmpty(selRows)) {
            return;
        }
        Iterator<DynamicObject> iterator = data.iterator();
        while (iterator.hasNext()) {
            DynamicObject dyo = iterator.next();
            int fseq = (Integer) dyo.get("fseq");
            if (!selRows.contains(fseq)) {
                // Removal goes through the iterator, because removing from data inside the loop
                // would break iteration.
                iterator.remove();
            }
        }
    }

    @Override
    public void afterCreateNewData(EventObject evt) {
        super.afterCreateNewData(evt);
        IDataModel dataModel = this.getModel();
        // 使用组织默认带入当前组织
        DynamicObjectCollection org = (DynamicObjectCollection) dataModel.getValue("org");
        if (CollectionUtils.isEmpty(org)) {
            List<Long> orgIds = new ArrayList<>();
            // The org field gets a single id, the current request's organization, and only when
            // the user has not already set a value.
            orgIds.add(RequestContext.getOrCreate().getOrgId());
            dataModel.setValue("org", orgIds.toArray());
        }
        // 报表方案默认带入系统预置默认方案
        DynamicObject report = (DynamicObject) dataModel.getValue("report");
        if (report == null) {
            // The plan from the repository is used without a null check, so a plan must exist for
            // the EMP report type.
            report = ReportPlanRepository.getDefaultPlan(ReportTypeEnum.EMP.getType());
            dataModel.setValue("report", report.getLong("id"));
        }
    }

    @Override
    public void afterBindData(EventObject evt) {
        super.afterBindData(evt);
        // 筛选面板根据报表方案动态展示筛选字段
        DynamicObject displayPlan = (DynamicObject) this.getModel().getValue("report");
        // The filter grid is rebuilt only when a report plan is selected. afterCreateNewData sets
        // a default plan, so new forms normally reach this branch.
        if (displayPlan != null) {
            EmpReportHelper.getFilterGrid(this.getControl(KEY_FILTER_GRID_AP),
                displayPlan.getLong("id"));
        }
        // The query date is reset to now on every bind, which overwrites any earlier date value.
        this.getModel().setValue("date", new Date());
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        switch (key) {
            case IMG_CHART:
                // Clicking the chart icon passes FALSE, which shows the chart panel; clicking the
                // report icon passes TRUE, which shows the list.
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
        // Each missing required value adds its quoted label to errorInfo, and a single tip lists
        // all of them.
        if (filterInfo.getDate("date") == null) {
            errorInfo.add(ResManager.loadKDString("“查询日期”", "EmpReportPlugin_1",
                "hr-hspm-formplugin", new Object[0]));
        }
        // A report id of 0 means no plan was chosen.
        if (filterInfo.getLong("report") == 0) {
            errorInfo.add(ResManager.loadKDString("“报表显示方案”", "EmpReportPlugin_2",
                "hr-hspm-formplugin", new Object[0]));
        }
        if (!errorInfo.isEmpty()) {
            // With both values missing, the labels are joined with "、" into "“查询日期”、“报表显示方案”" and
            // placed into the %s of the tip; the query is then refused.
            String errorMsg = String.join("、", errorInfo.toArray(new String[0]));
            this.getView().showTipNotification(
                String.format(ResManager.loadKDString("请按要求填写%s。", "EmpReportPlugin_0",
                    "hr-hspm-formplugin", new Object[0]), errorMsg));
            return false;
        }
        // The base class check runs only after both required values are present.
        return super.verifyQuery(queryParam);

    }

    @Override
    public void beforeQuery(ReportQueryParam queryParam) {
        if (queryParam != null) {
            Map<String, Object> paramMap = transQueryParam(queryParam);
            // Stores every filter item, as property name to value, as JSON under qingFilter in the
            // page cache. The cache is filled before the base class handles the query.
            getPageCache().put("qingFilter", SerializationUtils.toJsonString(paramMap));
        }
        super.beforeQuery(queryParam);
        ReportList reportList = this.getControl("reportlistap");
        // The list is shown without a setting row.
        reportList.setHasSettingRow(false);
        // 设置筛选字段查询参数
        Map<String, Object> map = new HashMap<>(16);
        // The page id travels with the query, so the query side can tell which report page sent
        // it.
        map.put("empRptPageId", this.getView().getPageId());
        FilterGrid filterGrid = this.getControl(KEY_FILTER_GRID_AP);
        FilterCondition filterCondition = filterGrid.getFilterGridState().getFilterCondition();
        List<SimpleFilterRow> filterRow = filterCondition.getFilterRow();
        Map<String, Object> basedataIdMap = new HashMap<>(16);
        // Each filter-grid row that has base-data values adds an entry from its field name to the
        // parsed ids. A row on hrpi_empjobrel.job with values "101" and "102" gives
        // {"hrpi_empjobrel.job": [101, 102]}. Rows without base-data values are skipped.
        for (SimpleFilterRow simpleFilterRow : filterRow) {
            List<FilterValue> baseDataIds = simpleFilterRow.getBaseDataIds();
            if (CollectionUtils.isEmpty(baseDataIds)) {
                continue;
            }
            List<Long> baseDataIdList = baseDataIds.stream()
                .map(filterValue -> Long.parseLong(String.valueOf((Object) filterValue.getValue())))
                .collect(Collectors.toList());
            basedataIdMap.put(simpleFilterRow.getFieldName(), baseDataIdList);
        }
        map.put("empCommonfilterBasedataId", basedataIdMap);
        // Replaces the query's custom parameters with this map, which holds the page id and the
        // base-data ids.
        this.getQueryParam().setCustomParam(map);
    }

    @Override
    public void afterQuery(ReportQueryParam queryParam) {
        super.afterQuery(queryParam);
        ReportView view = (ReportView) this.getView();
        HRPageCache pageCache = new HRPageCache(view);
        // The flag is null until the user clicks a view icon; in that case setChartView does
        // nothing and the list stays as bound.
        Boolean flag = (Boolean) pageCache.get(CACHE_IS_REPORT, Boolean.class);
        setChartView(flag);
        IFrameMessage message = new IFrameMessage();
        // Asks the embedded analysis frame to load its data again, so the chart matches the new
        // query.
        message.setType("reExtractData");
        IFrame frame = view.getControl("qinganalysisap");
        frame.postMessage(message);
        // The row count is read from the list after the query and written into the count label
        // with the total-count text.
        int rowCount = EmpReportHelper.getRowCount(this.getControl("reportlistap"));
        Label label = (Label) view.getControl(LABLE_LBL_COUNT);
        label.setText(
            MessageFormat.format(ResManager.loadKDString("（总条数：{0}）", "EmpReportListPlugin_0",
                "hr-hspm-formplugin", new Object[0]), rowCount));
        LOGGER.info(MessageFormat.format("EmpReportPlugin.afterQuery---end rowCount={0}", rowCount));
    }


    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {

        String fieldKey = evt.getProperty().getName();
        ListShowParameter showParameter = (ListShowParameter) evt.getFormShowParameter();
        List<QFilter> filters = showParameter.getListFilterParameter().getQFilters();
        // Only form-field F7s reach this overload; each field key adds its own filter to the
        // list's QFilters, and keys not listed here add nothing.
        if (HRStringUtils.equals(fieldKey, "report")) {
            // 报表方案值范围过滤
            filters.add(ReportPlanRepository.getPlanFilter(ReportTypeEnum.EMP.getType()));
        } else if (HRStringUtils.equals(fieldKey, "adminorg")) {
            // The admin-org picker is filtered on structlongnumber and boid. It also receives the
            // form's query date as searchdate, so the choices match that date.
            EmpReportHelper.addAdminOrgFilter(evt.getSourceMethod(), filters, "structlongnumber",
                    "boid");
            Date date = this.getModel().getDataEntity().getDate("date");
            showParameter.setCustomParam("searchdate", date);
        } else if (HRStringUtils.equals(fieldKey, "position")) {
            // Positions are filtered through their admin org's long number and id, which ties them
            // to the same org rules as the admin-org picker.
            EmpReportHelper.addAdminOrgFilter(evt.getSourceMethod(), filters,
                "adminorg.structlongnumber", "adminorg.id");
        } else if (HRStringUtils.equals(fieldKey, "org")) {
            // The org picker is limited by id to the user's permitted orgs.
            addOrgFilter(filters, "id");
        } else if (HRStringUtils.equals(fieldKey, "job")) {
            addSeniorFilter(filters, FIELD_JOB);
        }
    }

    @Override
    public void beforeF7Select(BeforeFilterF7SelectEvent evt) {
        // Filter-grid F7s are matched by name prefix, in order, so the first branch that matches
        // wins; any name starting with "org" takes the org-permission branch.
        String fieldKey = evt.getFieldName();
        List<QFilter> filters = evt.getQfilters();
        if (fieldKey.startsWith("org")) {
            addOrgFilter(filters, "id");
        } else if (fieldKey.startsWith(FIELD_ADMINIORG)) {
            Date date = this.getModel().getDataEntity().getDate("date");
            evt.addCustomParam("searchdate", date);
            MulBasedataEdit adminorgEdit = (MulBasedataEdit) this.getView().getControl("adminorg");
            MulBasedataProp property = (MulBasedataProp) adminorgEdit.getProperty();
            // Points the filter-grid admin-org picker at the same base entity as the form's
            // adminorg field. It also passes the query date as searchdate.
            evt.setRefEntityId(property.getBaseEntityId());
        } else if (fieldKey.startsWith(FIELD_POSITION)) {
            // Position fields in the filter grid get no extra filter here, only a log line.
            LOGGER.info("EmpReportPlugin#beforeF7Select hrpi_empposorgrel.position");
        } else {
            // Every other filter-grid field, jobgrade included, gets a data-rule filter built for
            // that field name.
            addSeniorFilter(filters, fieldKey);
        }
        // This check runs after the branches above, so jobgrade fields keep their data-rule filter
        // and also get the two "= 1" conditions on their grade scheme.
        if (fieldKey.startsWith(FIELD_JOBGRADE)) {
            addCurrentVersionFilter(filters, "jobgradescm.iscurrentversion");
            addCurrentVersionFilter(filters, "jobgradescm.datastatus");
        }
    }

    private void addCurrentVersionFilter(List<QFilter> filters, String fieldName) {
        // Adds a condition that the field equals "1".
        filters.add(new QFilter(fieldName, "=", "1"));
    }

    /**
     * <p>描述：高级权限数据</p>
     */
    private void addSeniorFilter(List<QFilter> filters, String fieldName) {
        // Asks the hrcs data permission service for a data rule on this field, for the current
        // user and this report entity. A null result adds nothing, so the picker stays unfiltered.
        QFilter dataRuleFilter = (QFilter) HRMServiceHelper
            .invokeHRMPService("hrcs", "IHRCSDataPermissionService",
                "getDataRuleForBdProp", new Object[]{
                    RequestContext.get().getCurrUserId(), "1WXBPN7+OHJZ", "hspm_reportquery",
                    fieldName, "47150e89000000ac", Collections.emptyMap()});
        if (dataRuleFilter != null) {
            filters.add(dataRuleFilter);
        }
    }

    /**
     * <p>描述：组织权限数据</p>
     */
    private void addOrgFilter(List<QFilter> filters, String fieldName) {
        HasPermOrgResult result = PermissionServiceHelper.getAllPermOrgs(
            RequestContext.get().getCurrUserId(), "1WXBPN7+OHJZ", "hspm_reportquery",
            "47150e89000000ac");
        // With no result, or with permission on all orgs, no condition is added; otherwise the
        // field must be in the permitted org list.
        if (result == null) {
            return;
        }
        if (!result.hasAllOrgPerm()) {
            filters.add(new QFilter(fieldName, "in", result.getHasPermOrgs()));
        }
    }

    /**
     * <p>描述：管理组织权限数据</p>
     */
    private void addAuthorizedAdminOrgFilter(List<QFilter> filters, String fieldName) {
        AuthorizedOrgResult result = (AuthorizedOrgResult) HRMServiceHelper
            .invokeHRMPService("hrcs", "IHRCSBizDataPermissionService",
                "getAuthorizedAdminOrgsF7", new Object[]{
                    RequestContext.get().getCurrUserId(), "1WXBPN7+OHJZ", "hspm_reportquery",
                    "47150e89000000ac",
                    FIELD_ADMINIORG});
        if (result == null) {
            return;
        }
        if (!result.isHasAllOrgPerm()) {
            filters.add(new QFilter(fieldName, "in", result.getHasPermOrgs()));
        }
    }

    /**
     * 查询参数转换为map结构
     */
    private Map<String, Object> transQueryParam(ReportQueryParam param) {
        List<FilterItemInfo> filterItemInfos = param.getFilter().getFilterItems();
        // The map is sized for the number of filter items. A repeated property name keeps the
        // value of its last item.
        Map<String, Object> paramMap = Maps.newHashMapWithExpectedSize(filterItemInfos.size());
        for (FilterItemInfo filterItem : filterItemInfos) {
            paramMap.put(filterItem.getPropName(), filterItem.getValue());
        }
        return paramMap;
    }

    /**
     * 切换图表面板和报表列表的可见性及图标颜色
     */
    private void setChartView(Boolean flag) {
        // A null flag leaves visibility, icons and cache unchanged.
        if (flag == null) {
            return;
        }
        // The chart panel and the list always have opposite visibility; TRUE shows the list and
        // hides the chart panel.
        this.getView().setVisible(!flag, new String[]{FLEX_QING});
        this.getView().setVisible(flag, new String[]{"reportlistap"});
        VectorAp reportAp;
        VectorAp chartAp;
        // The icon of the visible view gets the highlight color and the other icon gets gray; only
        // the chart icon has margins, 5px on the left and 10px on the right.
        if (flag) {
            reportAp = createVectorAp(IMG_REPORT, null, null, FONT_REPORT, COLOR_SELECT);
            chartAp = createVectorAp(IMG_CHART, "5px", "10px", FONT_CHART, "#CCCCCC");
        } else {
            reportAp = createVectorAp(IMG_REPORT, null, null, FONT_REPORT, "#CCCCCC");
            chartAp = createVectorAp(IMG_CHART, "5px", "10px", FONT_CHART, COLOR_SELECT);
        }
        // Icon metadata is rebuilt and pushed to the client, because only a full metadata update
        // changes the font color.
        this.getView().updateControlMetadata(IMG_REPORT, reportAp.createControl());
        this.getView().updateControlMetadata(IMG_CHART, chartAp.createControl());
        HRPageCache pageCache = new HRPageCache(this.getView());
        // The flag is cached so that afterQuery can restore the same view after each query.
        pageCache.put(CACHE_IS_REPORT, flag);
    }

    private static VectorAp createVectorAp(String key, String left, String right, String font,
        String color) {
        // Builds icon metadata for the given key, font class and color.
        VectorAp imageAp = new VectorAp();
        imageAp.setKey(key);
        imageAp.setfontClass(font);
        imageAp.setForeColor(color);
        Margin imageMargin = new Margin();
        // Only non-empty margins are set, so the report icon, called with nulls, keeps no explicit
        // margin.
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
