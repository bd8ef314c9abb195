/*
 * Drives a list of revision logs for one person's records: setFilter limits rows to logs of the
 * person's historical versions, beforePackageData builds a readable change summary for each log on
 * the current page, and packageData writes that summary into the reviseabstract column. The two
 * packaging hooks share idVsAbstractMap, so the summaries for a page must be built in
 * beforePackageData before packageData reads them cell by cell. beforePackageData loads the before
 * and after snapshots of all logs in one batch through getIdVsDynMap and passes multi-language
 * fields to treatAbstractForMultiLang. The creator filter defaults to the current user and is
 * restricted to that user. A detail button opens a modal detail form for the selected log.
 * Subclasses return their column keys from getFixColumn.
 */
package kd.hr.hspm.formplugin.web.revise.list;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.BeforePackageDataEvent;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.list.column.DynamicTextColumnDesc;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.filter.FilterColumn;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseList;
import kd.hr.hspm.business.revise.PersonReviseService;
import kd.hr.hspm.business.revise.helper.PersonReviseHelper;
import kd.sdk.hr.hspm.business.repository.CommonQueryRepository;
import kd.sdk.hr.hspm.business.revise.helper.DynamicConvertUtils;
import kd.sdk.hr.hspm.business.revise.helper.ReviseEntityNameHelperEnum;
import kd.sdk.hr.hspm.common.constants.PersonReviseConstants;

/**
 * 自然人修订日志列表插件
 */
public class PersonReviseLogListPlugin extends HRDataBaseList implements PersonReviseConstants {

    /**
     * 日志ID和版本日志摘要映射
     */
    Map<Long, String> idVsAbstractMap = Maps.newHashMapWithExpectedSize(20);

    /**
     * The four custom params come from whoever opened this list. The history versions supply boid
     * values, and the list keeps only logs whose revisebo is one of them, newest first by
     * createtime.
     */
    @Override
    public void setFilter(SetFilterEvent e) {
        String entityName = (String) this.getView().getFormShowParameter().getCustomParam("entityname");
        Long employeeId = (Long) this.getView().getFormShowParameter().getCustomParam("employeeid");
        Long ermanFileId = (Long) this.getView().getFormShowParameter().getCustomParam("ermanfileid");
        Long personId = (Long) this.getView().getFormShowParameter().getCustomParam("personid");

        PersonReviseService personReviseService = new PersonReviseService(true, entityName);
        DynamicObject[] hisVersions = personReviseService.getHisVersions(entityName, employeeId, ermanFileId, personId, true, false, true);

        List<Long> boIdList = Arrays.stream(hisVersions)
                .map(dyn -> dyn.getLong("boid"))
                .collect(Collectors.toList());

        // If the person has no history versions, boIdList is empty and the in filter gets an empty
        // list.
        e.getQFilters().add(new QFilter("revisebo", "in", boIdList));
        e.setOrderBy("createtime desc");
    }

    /**
     * 数据打包前，对数据进行处理，生成数据摘要
     */
    @Override
    public void beforePackageData(BeforePackageDataEvent e) {
        // Only the ids of the current page are collected, so each call queries and summarises only
        // that page's logs.
        DynamicObjectCollection pageDataCol = e.getPageData();
        List<Long> idList = Lists.newArrayListWithExpectedSize(pageDataCol.size());
        for (DynamicObject pageData : pageDataCol) {
            long id = pageData.getLong("id");
            idList.add(id);
        }
        String billFormId = ((ListShowParameter) this.getView().getFormShowParameter()).getBillFormId();
        // 1. 获取日志数据
        QFilter idFilter = new QFilter("id", "in", idList);
        Set<String> queryFieldSet = Sets.newHashSet("id", "revisetype", "revisebefore", "reviseafter", "revisenumber");
        DynamicObject[] reviseLogDynArr = CommonQueryRepository.getInstance().queryColsInfoByFilter(billFormId, queryFieldSet, idFilter);
        // Returning here also keeps getIdVsDynMap from reading reviseLogDynArr[0] of an empty
        // array.
        if (reviseLogDynArr.length == 0) {
            return;
        }
        // 2. 获取日志对应的修订前、修订后的数据
        Map<Long, DynamicObject> idVsDynMap = getIdVsDynMap(reviseLogDynArr);
        // 3. 生成数据摘要
        for (DynamicObject reviseLogDyn : reviseLogDynArr) {
            // Revise type 0 and 1 produce a one-line added or deleted summary naming the group,
            // and 5 produces one line per changed field. Any other type leaves the summary empty.
            String reviseType = reviseLogDyn.getString("revisetype");
            String groupName = (String) this.getView().getFormShowParameter().getCustomParams().get("groupname");
            StringBuilder abstractSb = new StringBuilder();
            // 新增
            if (HRStringUtils.equals(reviseType, "0")) {
                abstractSb.append(String.format(ResManager.loadKDString("新增%s", "PersonReviseLogListPlugin_0",
                        "hr-hspm-formplugin", new Object[0]), groupName));
            }
            // 删除
            else if (HRStringUtils.equals(reviseType, "1")) {
                abstractSb.append(String.format(ResManager.loadKDString("删除%s", "PersonReviseLogListPlugin_1",
                        "hr-hspm-formplugin", new Object[0]), groupName));
            }
            // 修改，比较修订前和修订后的数据
            else if (HRStringUtils.equals(reviseType, "5")) {
                // These ids are looked up in the batch-loaded map from getIdVsDynMap, so a
                // snapshot missing from that map comes back as null here.
                DynamicObject reviseBeforeDyn = idVsDynMap.get(reviseLogDyn.getLong("revisebefore.id"));
                DynamicObject reviseAfterDyn = idVsDynMap.get(reviseLogDyn.getLong("reviseafter.id"));
                String reviseNumber = reviseLogDyn.getString("revisenumber");
                MainEntityType mainEntityType = MetadataServiceHelper.getDataEntityType(reviseNumber);
                DataEntityPropertyCollection mainEntityTypeProps = mainEntityType.getProperties();
                // The merge function keeps the later property when two share a name, so the toMap
                // call cannot fail on duplicate names.
                Map<String, IDataEntityProperty> propMap = mainEntityTypeProps.stream().
                        collect(Collectors.toMap(data -> data.getName(), v -> v, (v1, v2) -> v2));
                List<String> compareExcludeFieldList = ReviseEntityNameHelperEnum.getCompareExcludeFieldList(reviseNumber);
                DynamicConvertUtils dynamicConvertUtils = new DynamicConvertUtils(compareExcludeFieldList);
                // The after snapshot is passed first and the before snapshot second. Fields in the
                // entity's compare-exclude list are not compared.
                List<DynamicConvertUtils.CompareResult> compareResults = dynamicConvertUtils.compareAndGetAllDiffCol(reviseAfterDyn, reviseBeforeDyn);
                for (DynamicConvertUtils.CompareResult compareResult : compareResults) {
                    boolean same = compareResult.isSame();
                    if (!same) {
                        String reviseFieldName = compareResult.getPropKey();
                        // The property map is keyed by name, and the compare result's prop key is
                        // used as that name to get the localized field label.
                        String fieldDisplayName = propMap.get(reviseFieldName).getDisplayName().getLocaleValue();
                        IDataEntityProperty prop = propMap.get(reviseFieldName);
                        // Multi-language text gets one line per changed language. Other properties
                        // are compared by their display values.
                        if (prop instanceof MuliLangTextProp) {
                            treatAbstractForMultiLang(abstractSb, reviseBeforeDyn, reviseAfterDyn, fieldDisplayName, prop);
                        } else {
                            String beforeDisplayValue = PersonReviseHelper.getDisplayValueByProp(reviseBeforeDyn, propMap.get(reviseFieldName));
                            // A blank display value is replaced by the localized text for empty,
                            // so a field cleared from A shows as changed from A to that text.
                            if (HRStringUtils.isEmpty(beforeDisplayValue)) {
                                beforeDisplayValue = ResManager.loadKDString("空", "PersonReviseLogListPlugin_4", "hr-hspm-formplugin", new Object[0]);
                            }
                            String afterDisplayValue = PersonReviseHelper.getDisplayValueByProp(reviseAfterDyn, propMap.get(reviseFieldName));
                            if (HRStringUtils.isEmpty(afterDisplayValue)) {
                                afterDisplayValue = ResManager.loadKDString("空", "PersonReviseLogListPlugin_4", "hr-hspm-formplugin", new Object[0]);
                            }

                            // 工龄修订前后显示值相同时，摘要没有意义，不显示
                            if (HRStringUtils.equals("servicelength", reviseFieldName)
                                    && HRStringUtils.equals(beforeDisplayValue, afterDisplayValue)) {
                                continue;
                            }
                            // For a field labelled Name changing from A to B, this appends the
                            // template filled with Name, A and B, followed by the platform line
                            // separator, so each changed field takes its own line.
                            abstractSb.append(String.format(ResManager.loadKDString("将%1$s由%2$s修订为%3$s;%4$s", "PersonReviseLogListPlugin_2",
                                    "hr-hspm-formplugin", new Object[0]),
                                    fieldDisplayName, beforeDisplayValue, afterDisplayValue, System.lineSeparator()));
                        }
                    }
                }
            }
            // 将摘要信息和日志ID做映射，方便列表展示
            long id = reviseLogDyn.getLong("id");
            // Entries are added or replaced by log id and never removed in this class, so
            // summaries from earlier pages stay in the map alongside the current page.
            this.idVsAbstractMap.put(id, abstractSb.toString());
        }

    }

    /**
     * Collects the ids of every non-null before and after snapshot into a set, so a snapshot
     * shared by two logs is loaded once. All of them are then loaded in one query and mapped by
     * id. The entity number is taken from the first log, so every log in the array is expected to
     * share it, and the array must not be empty.
     */
    private Map<Long, DynamicObject> getIdVsDynMap(DynamicObject[] reviseLogDynArr) {
        Set<Long> entityDataIdSet = Sets.newHashSetWithExpectedSize(16);
        for (DynamicObject reviseLogDyn : reviseLogDynArr) {
            DynamicObject reviseBeforeDyn = reviseLogDyn.getDynamicObject("revisebefore");
            if (Objects.nonNull(reviseBeforeDyn)) {
                entityDataIdSet.add(reviseBeforeDyn.getLong("id"));
            }
            DynamicObject reviseAfterDyn = reviseLogDyn.getDynamicObject("reviseafter");
            if (Objects.nonNull(reviseAfterDyn)) {
                entityDataIdSet.add(reviseAfterDyn.getLong("id"));

            }
        }
        String reviseNumber = reviseLogDynArr[0].getString("revisenumber");
        DynamicObject[] reviseDynArr = CommonQueryRepository.getInstance().loadInfoByIds(reviseNumber, entityDataIdSet);
        return Arrays.stream(reviseDynArr).collect(Collectors.toMap(dyn -> dyn.getLong("id"), dyn -> dyn));
    }

    /**
     * Compares a multi-language field language by language over the union of both snapshots'
     * language keys. For example, if before holds only zh_CN and after adds en_US with the same
     * zh_CN text, only the en_US line is written, with the empty text as its old value.
     */
    private void treatAbstractForMultiLang(StringBuilder abstractSb, DynamicObject reviseBeforeDyn, DynamicObject reviseAfterDyn, String fieldDisplayName, IDataEntityProperty prop) {
        String propName = prop.getName();
        ILocaleString beforeVal = reviseBeforeDyn.getLocaleString(propName);
        ILocaleString afterVal = reviseAfterDyn.getLocaleString(propName);
        Set<String> mulLangType = new HashSet<>(4);
        mulLangType.addAll(beforeVal.keySet());
        mulLangType.addAll(afterVal.keySet());
        for (String type : mulLangType) {
            // 跳过GLang，该类型是组合的值，而各个个别语言已经单独展示
            if (StringUtils.equals("GLang", type)) {
                continue;
            }
            // A language present on only one side falls back to the localized empty text, so
            // adding or removing a translation counts as a change.
            String beforeSubVal = (String) beforeVal.getOrDefault(type, ResManager.loadKDString("空", "PersonReviseLogListPlugin_4", "hr-hspm-formplugin", new Object[0]));
            String afterSubVal = (String) afterVal.getOrDefault(type, ResManager.loadKDString("空", "PersonReviseLogListPlugin_4", "hr-hspm-formplugin", new Object[0]));
            if (!HRStringUtils.equals(beforeSubVal, afterSubVal)) {
                abstractSb.append(String.format(ResManager.loadKDString("将%1$s（%2$s）由%3$s修订为%4$s;",
                        "PersonReviseLogListPlugin_3", "hr-hspm-formplugin", new Object[0]), fieldDisplayName, type, beforeSubVal, afterSubVal));
                abstractSb.append(System.lineSeparator());
            }
        }
    }

    /**
     * 数据打包,对摘要列，填充前面生成的摘要信息
     */
    @Override
    public void packageData(PackageDataEvent e) {
        // Only dynamic text columns are handled, and of those only the reviseabstract column. A
        // row with no stored summary gets null as its format value.
        Object source = e.getSource();
        if (source instanceof DynamicTextColumnDesc) {
            DynamicTextColumnDesc colum = (DynamicTextColumnDesc) e.getSource();
            if ("reviseabstract".equals(colum.getKey())) {
                Long id = e.getRowData().getLong("id");
                e.setFormatValue(this.idVsAbstractMap.get(id));
            }
        }
    }

    /**
     * 过滤条件初始化，设置过滤默认值
     */
    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
        // The default is the current user id passed through Long.parseLong and back to a string,
        // so a non-numeric user id fails here with a NumberFormatException.
        FilterColumn prdColumn = args.getFilterColumn("creator.name");
        if (Objects.nonNull(prdColumn)) {
            List<String> defaultList = new ArrayList<>();
            defaultList.add(String.valueOf(Long.parseLong(RequestContext.get().getUserId())));
            prdColumn.setDefaultValues(defaultList.toArray());
        }

    }

    /**
     * 注册监听事件。给修订日志详情按钮注册点击监听
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The key matches the operate key checked in beforeDoOperation, which is where the detail
        // form is opened.
        this.addClickListeners("reviselogdetial");
    }

    //对过滤条件的creator，进行前端过滤
    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
        super.filterContainerBeforeF7Select(args);
        // Restricts the creator picker in the filter panel to the current user, in line with the
        // default set in filterContainerInit.
        if ("creator.id".equals(args.getFieldName())) {
            QFilter userIdFilter = new QFilter("id", "=", Long.parseLong(RequestContext.get().getUserId()));
            args.getCustomQFilters().add(userIdFilter);
        }
    }

    /**
     * 屏蔽父类的按钮点击处理
     */
    @Override
    public void itemClick(ItemClickEvent evt) {

    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        // Only the first selected row is opened. The detail form is modal and read-only and
        // receives the log id, the base entity name and the log entity name derived from it.
        super.beforeDoOperation(args);
        FormOperate source = (FormOperate) args.getSource();
        String operateKey = source.getOperateKey();
        if ("reviselogdetial".equals(operateKey)) {
            Object id = source.getListSelectedData().get(0).getPrimaryKeyValue();
            FormShowParameter formShowParameter = new FormShowParameter();
            formShowParameter.setStatus(OperationStatus.VIEW);
            formShowParameter.setCustomParam("reviseLogId", id);
            Object baseEntityName = this.getView().getFormShowParameter().getCustomParams().get("baseentityname");
            String logEntityName = ReviseEntityNameHelperEnum.getLogEntityNameByBaseEntityName((String) baseEntityName);
            formShowParameter.setCustomParam("baseentityname", baseEntityName);
            formShowParameter.setCustomParam("logEntityName", logEntityName);
            formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
            formShowParameter.setFormId("hspm_reviselogdetail");
            this.getView().showForm(formShowParameter);
        }
    }

    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
        args.getListColumns();
        this.getFixColumn();
    }

    /**
     * The default returns an empty list. Each subclass overrides it with its own ordered column
     * keys.
     */
    protected List<String> getFixColumn() {

        return Lists.newArrayListWithExpectedSize(16);
    }
}
