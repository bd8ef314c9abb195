/*
 * Drives a dialog that adds, edits or expires one employee's reporting relationships
 * (hrpi_empsuprel rows keyed by department-employee id and report type), with the mode taken from
 * the cus_status custom parameter and a new or old layout chosen by isNewVersion.
 * changeShowFormData rewrites the field layout before the form opens. beforeBindData fills the
 * controls from the database and caches the old values in the page cache (oldDbData, cacheingore,
 * cachepagedepid, cachepkid, fileids, comparefield), which later handlers read back.
 * propertyChanged keeps the hidden person pickers in step with the cascaded file pickers.
 * beforeClick validates and may cancel the save or ask for confirmation, confirmCallBack resumes
 * the save, and click saves. The new layout saves through the remote IHRPIWorkRoleService; the old
 * layout builds the rows itself and saves them through AttacheHandlerService.
 */
package kd.hr.hspm.formplugin.web.schedule.draw.dialogform;

import java.text.MessageFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.ext.hr.metadata.edit.MulPersonEdit;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.DateEdit;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.field.events.AfterF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.hr.hbp.business.service.operatelog.OperateLogService;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.hbp.common.api.HrApiResponse;
import kd.hr.hbp.common.model.AuthorizedOrgResult;
import kd.hr.hbp.common.model.DimValueResult;
import kd.hr.hbp.common.util.HRArrayUtils;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRInteDateTimeUtil;
import kd.hr.hbp.common.util.HRJSONUtils;
import kd.hr.hbp.common.util.HRMapUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hspm.business.domian.repository.ERMFileRepository;
import kd.hr.hspm.common.constants.common.CommonConstants;
import kd.sdk.hr.hspm.business.service.AttacheHandlerService;
import kd.hr.hspm.formplugin.common.ErManFileQfilter;
import kd.sdk.hr.hspm.common.constants.HspmCommonConstants;
import kd.sdk.hr.hspm.common.enums.FieldTypeEnum;
import kd.sdk.hr.hspm.common.ext.file.EmpSupRelDTO;
import kd.sdk.hr.hspm.common.utils.CommonUtil;
import kd.sdk.hr.hspm.common.utils.HspmDateUtils;
import kd.sdk.hr.hspm.common.utils.QFilterUtil;
import kd.hr.hspm.formplugin.web.schedule.absbase.AbstractFormDrawEdit;
import kd.sdk.hr.hspm.formplugin.web.file.ermanfile.ext.service.card.CardExtCommon;

/**
 * @Description 编辑弹窗
 */
public class EmpSupRelEditPlugin extends AbstractFormDrawEdit implements BeforeF7SelectListener {

    private static final Log LOGGER = LogFactory.getLog(EmpSupRelEditPlugin.class);
    /**
     * Report type id that every branch here treats as the direct-superior case, which uses the
     * fields with the _1010 suffix; any other type id takes the reporting-superior path with the
     * plain superior and newsuperior fields. It is compared as a long against ids read with
     * getLong.
     */
    private Long REP_ID = 1010L;
    /**
     * Property path of the superior person id on a relation row, read in setViewDataStatus.
     */
    private String SUPERIOR_ID = "superior.id";
    /**
     * Property path of the report type id on a relation row, read in setViewDataStatus and
     * beforeF7Select.
     */
    private String REPORTTYPE_ID = "reporttype.id";
    /**
     * Shared across all instances and used only by afterF7Select to look up current employee
     * records for the persons picked as superiors.
     */
    private static HRBaseServiceHelper employeeHelper = new HRBaseServiceHelper("hrpi_employee");

    /**
     * Acts both as a whitelist and as the display order in cleanAndProFixedField. Entity
     * properties not named here are dropped. The _1010 names are not entity properties; they are
     * produced by splitting superior and newsuperior, and listing them here fixes where those
     * entries appear.
     */
    private List<String> TOTAL_FIXED_FIELDS = Arrays.asList("reporttype", "newsuperior",
            "newsuperior_1010", "superior", "superior_1010", "startdate", "enddate");

    @Override
    public void preOpenForm(PreOpenFormEventArgs evt) {
        // The caption has to be set on the show parameter before the form opens, which is why it
        // is done here and not at bind time.
        super.preOpenForm(evt);
        FormShowParameter formShowParameter = evt.getFormShowParameter();
        String status = (String) formShowParameter.getCustomParam("cus_status");
        fitFormTitle(formShowParameter, status);
    }

    /**
     * 动态适配标题
     *
     * @param formShowParameter
     * @param status
     */
    private void fitFormTitle(FormShowParameter formShowParameter, String status) {
        // Only the three known modes get a caption; any other status leaves the caption from
        // metadata.
        if ("cus_addnew".equals(status)) {
            formShowParameter.setCaption(ResManager.loadKDString("新增汇报关系", "EmpSupRelEditPlugin_6",
                    "hr-hspm-formplugin", new Object[0]));
        } else if ("cus_edit".equals(status)) {
            // In edit mode the caption ends with the report type name, looked up in
            // hbpm_reportcoreltype by the id passed as a string. If the parameter is empty or no
            // row matches, the suffix is empty; a non-numeric value makes Long.parseLong throw.
            String reportTypeStr = (String) formShowParameter.getCustomParam("reporttype");
            String showTypeStr = "";
            if (HRStringUtils.isNotEmpty(reportTypeStr)) {
                HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hbpm_reportcoreltype");
                DynamicObject query = serviceHelper.queryOne("id,name,number",
                        new QFilter[]{new QFilter("id", "=", Long.parseLong(reportTypeStr))});
                if (query != null) {
                    showTypeStr = query.getString("name");
                }
            }
            formShowParameter.setCaption(MessageFormat.format(ResManager
                            .loadKDString("修改汇报关系-{0}",
                                    "EmpSupRelEditPlugin_7", "hr-hspm-formplugin", new Object[0]),
                    showTypeStr));
        } else if ("cus_expire".equals(status)) {
            formShowParameter.setCaption(ResManager.loadKDString("失效汇报关系", "EmpSupRelEditPlugin_8",
                    "hr-hspm-formplugin", new Object[0]));
        }
    }

    @Override
    public void beforeBindData(EventObject eventObject) {
        // The show parameter is read before super.beforeBindData so the same object is used for
        // all the mode checks below.
        FormShowParameter formShowParameter = this.getView()
                .getFormShowParameter();
        super.beforeBindData(eventObject);
        DateEdit startDate = (DateEdit) this.getControl("startdate");
        if (startDate != null) {
            // Capping the start date at today keeps a relationship from being dated in the future.
            startDate.setMaxDate(new Date());
        }
        // 设置比较字段
        setCompareField();

        String status = (String) formShowParameter.getCustomParam("cus_status");

        // In the old layout the cascaded pickers and the end date are never shown, and an edit
        // cannot move the start date.
        if (!isNewVersion(diffMap)) {
            getView().setVisible(Boolean.FALSE, "newsuperior", "newsuperior_1010", "enddate");
            if ("cus_edit".equals(status)) {
                getView().setVisible(Boolean.FALSE, "startdate");
            }
        } else {
            //缓存已经存在的汇报关系
            Long employeeId = HRJSONUtils
                    .getLongValOfCustomParam(formShowParameter.getCustomParam("employee"));
            DynamicObject[] fileDys = ERMFileRepository.queryByEmployeeId("id", employeeId);
            if (!HRArrayUtils.isEmpty(fileDys)) {
                List<Long> fileIds = Arrays.stream(fileDys).map(dy -> dy.getLong("id"))
                        .collect(Collectors.toList());
                getView().getPageCache().put("fileids", SerializationUtils.toJsonString(fileIds));
            }
        }

        if ("cus_addnew".equals(status)) {
            // A new relationship defaults to starting today at midnight.
            this.getModel().setValue("startdate", HspmDateUtils.getMidnight());
            // 汇报隐藏掉所有上级人员控件并隐藏开始日期
            if (!isNewVersion(diffMap)) {
                getView().setVisible(Boolean.FALSE, "superior", "superior_1010", "startdate");
            } else {
                // In the new layout only newsuperior and the report type stay visible at first;
                // matchHideWord swaps which cascaded picker is shown once a type is chosen.
                getView().setVisible(Boolean.FALSE,
                        "superior", "superior_1010", "newsuperior_1010", "enddate");
            }
        } else {
            if (OperationStatus.VIEW.equals(formShowParameter.getStatus())) {
                // View mode fills the fields read-only from the row given by pkid and returns
                // early, so setValueFromDb and matchHideWord do not run and no old values are
                // cached.
                setViewDataStatus(formShowParameter);
                this.getModel().setDataChanged(false);
                return;
            }
            // 编辑与失效只填充已有的数据
            if ("cus_edit".equals(status) && isNewVersion(diffMap)) {
                if (isNewVersion(diffMap)) {
                    // 开始更新时间当天
                    this.getModel().setValue("startdate", HspmDateUtils.getMidnight());
                    getView().setVisible(Boolean.FALSE,
                            "superior", "superior_1010", "newsuperior", "enddate");
                } else {
                    getView().setVisible(Boolean.FALSE, "startdate");
                }
            }
            // Loads the current effective rows for this department employee and report type, fills
            // the pickers and caches the old values that the save paths compare against.
            setValueFromDb(formShowParameter, "hrpi_empsuprel", null);
            // Expiry in the new layout lets only the end date change: it is capped and defaulted
            // to today, and the superior and start date controls are disabled.
            if ("cus_expire".equals(status) && isNewVersion(diffMap)) {
                DateEdit endDate = (DateEdit) this.getControl("enddate");
                if (endDate != null) {
                    endDate.setMaxDate(new Date());
                }
                // 设置结束日期为当天
                this.getModel().setValue("enddate", HspmDateUtils.getMidnight());
                this.getView().setEnable(false, "newsuperior", "newsuperior_1010", "startdate");
            }
            // 触发一下改变字段显示隐藏,并且获取旧值，用于对比修改
            matchHideWord("init", null);
        }
        // 弹窗关闭时，不提示保存
        this.getModel().setDataChanged(false);
    }


    /**
     * @Description 设置比较字段
     */
    private void setCompareField() {
        // The set is saved as JSON under comparefield and read by validateModelValueChange, which
        // skips any name that is not a property of the entity, so listing a field that is missing
        // from the form does no harm.
        Set<String> fields = new HashSet<>(4);

        fields.add("startdate");
        // 上级人员
        fields.add("newsuperior_1010");
        fields.add("newsuperior");
        // 失效日期
        fields.add("enddate");

        this.getView().getPageCache().put("comparefield", SerializationUtils.toJsonString(fields));
    }

    /**
     * 设置查看状态
     *
     * @param formShowParameter
     */
    private void setViewDataStatus(FormShowParameter formShowParameter) {
        // The row is loaded by the pkid custom parameter. The superior person goes into the person
        // picker, and the superior's department-employee id is mapped to a main file so the
        // cascaded picker can show it as well.
        Long pkId = HRJSONUtils
                .getLongValOfCustomParam(formShowParameter.getCustomParam("pkid"));
        HRBaseServiceHelper supHelper = new HRBaseServiceHelper("hrpi_empsuprel");
        QFilter[] filters = {new QFilter("id", "=", pkId)};
        DynamicObject dynamicObject = supHelper.queryOne("startdate,superior,reporttype,businessstatus,superiordepemp.id,enddate", filters);
        if (dynamicObject != null) {
            long repId = dynamicObject.getLong(REPORTTYPE_ID);
            long superId = dynamicObject.getLong(SUPERIOR_ID);
            Long[] pkIdArr = Collections.singletonList(superId).toArray(new Long[0]);

            // 兼容历史旧数据
            long superDepId = dynamicObject.getLong("superiordepemp.id");
            // A superiordepemp id of 0 still goes into the query; when no file matches, pkNewIdArr
            // stays empty and the cascaded picker is set to an empty selection.
            Set<Long> ids = new HashSet<>(4);
            ids.add(superDepId);
            DynamicObject[] dynamicObjects = queryMainFileDys(ids);
            Long[] pkNewIdArr = new Long[0];
            if (HRArrayUtils.isNotEmpty(dynamicObjects)) {
                long erFileId = dynamicObjects[0].getLong("id");
                pkNewIdArr = Collections.singletonList(erFileId).toArray(new Long[0]);
            }
            // The row's own report type picks which pair of pickers is filled, and the other
            // person picker is always hidden. In the new layout the cascaded picker of the other
            // side and this side's person picker are hidden too.
            if (REP_ID.longValue() == repId) {
                // 直接上级
                this.getModel().setValue("reporttype", REP_ID);
                this.getModel().setValue("superior_1010", pkIdArr);
                this.getModel().setValue("newsuperior_1010", pkNewIdArr);
                if (isNewVersion(diffMap)) {
                    getView().setVisible(Boolean.FALSE, "superior_1010");
                    getView().setVisible(Boolean.FALSE, "newsuperior");
                }
                getView().setVisible(Boolean.FALSE, "superior");
            } else {
                // 汇报上级
                this.getModel().setValue("reporttype", repId);
                this.getModel().setValue("superior", pkIdArr);
                this.getModel().setValue("newsuperior", pkNewIdArr);
                if (isNewVersion(diffMap)) {
                    getView().setVisible(Boolean.FALSE, "superior");
                    getView().setVisible(Boolean.FALSE, "newsuperior_1010");
                }
                getView().setVisible(Boolean.FALSE, "superior_1010");
            }
            Date date = null;
            Date date1 = dynamicObject.getDate("enddate");
            // An end date of 2999-12-31 is the open-ended marker, the same one timeRangeDys shows
            // as the open label, so it is displayed as an empty end date.
            if (!"2999-12-31".equals(HRDateTimeUtils.format(date1, "yyyy-MM-dd"))) {
                date = dynamicObject.getDate("enddate");
            }
            //获取失效时间
            this.getModel().setValue("enddate", date);
            //获取生效时间
            this.getModel().setValue("startdate", dynamicObject.getDate("startdate"));
        }
    }

    @Override
    protected void setValueFromDb(FormShowParameter formShowParameter, String entityId, String typeConstant) {
        // igSet collects the pickers filled here; it is cached as cacheingore so later steps know
        // which fields were set by the program.
        Set<String> igSet = new HashSet<>(16); // 清空字段的集合
        IPageCache oldDbData = getView().getPageCache();
        List<String> fieldList = new ArrayList<>(10);
        Map<String, Object> oldObj = new HashMap<>(16);

        Long origDepId = HRJSONUtils
                .getLongValOfCustomParam(formShowParameter.getCustomParam("depemp"));

        Long reportType = HRJSONUtils
                .getLongValOfCustomParam(formShowParameter.getCustomParam("reporttype"));

        List<Long> depIds = new ArrayList<>(10);
        depIds.add(origDepId);
        // Reads the effective rows (business status 1, current version, init status 2, data status
        // 1) for this department employee and the type passed in reporttype. There can be several
        // rows, one for each superior of that type.
        DynamicObject[] dys = queryEffectDys(depIds, reportType, "depemp", "=", null, "0");

        // 上级ids
        if (dys == null || dys.length == 0) {
            getView().showErrorNotification(ResManager.loadKDString("该汇报关系已失效,不允许修改。",
                    "EmpSupRelEditPlugin_4", "hr-hspm-formplugin", new Object[0]));
            return;
        }
        List<Long> personIds = Arrays.stream(dys).map(dy -> dy.getLong("superior.id"))
                .collect(Collectors.toList());

        // Rows whose superiordepemp id is 0 are left out, so the set holds only real superior
        // department-employee ids.
        Set<Long> superiorDepId = Arrays.stream(dys)
                .filter(dy -> dy.getLong("superiordepemp.id") != 0L)
                .map(dy -> dy.getLong("superiordepemp.id")).collect(Collectors.toSet());
        // In the new layout the superiors' department-employee ids are mapped to their main file
        // records, and those file ids become both the cascaded picker value and its cached old
        // value, which compareListEquals checks against.
        if (isNewVersion(diffMap)) {
            // 根据部门员工ID查询主任职档案
            DynamicObject[] fileDys = queryMainFileDys(superiorDepId);
            if (HRArrayUtils.isNotEmpty(fileDys)) {
                List<Long> fileIds = Arrays.stream(fileDys).map(dy -> dy.getLong("id"))
                        .collect(Collectors.toList());
                if (REP_ID.longValue() == reportType) {
                    // 已有直接上级及级联上级
                    putCacheAndSet(igSet, oldObj, fileIds, "newsuperior_1010");
                } else {
                    // 已有汇报上级级联上级
                    putCacheAndSet(igSet, oldObj, fileIds, "newsuperior");
                }
            }
        }

        // 生效日期
        List<Date> startDataList = Arrays.stream(dys).map(dy -> dy.getDate("startdate"))
                .collect(Collectors.toList());
        // The cached start date is the first row's date; the rows come back in query order, so
        // with several rows it is whichever row the query returns first.
        if (startDataList.size() > 0) {
            oldObj.put("startdate", startDataList.get(0));
            if (isNewVersion(diffMap)) {
                this.getModel().setValue("startdate", startDataList.get(0));
            }
        } else {
            if (isNewVersion(diffMap)) {
                this.getModel().setValue("startdate", HspmDateUtils.getMidnight());
            }
            oldObj.put("startdate", HspmDateUtils.getMidnight());
        }

        // The type is set before the person picker so that the picker filled below matches the
        // type now shown.
        this.getModel().setValue("reporttype", reportType);
        if (REP_ID.longValue() == reportType) {
            // 已有直接上级
            putCacheAndSet(igSet, oldObj, personIds, "superior_1010");
        } else {
            // 已有汇报上级
            putCacheAndSet(igSet, oldObj, personIds, "superior");
        }
        // Cached as a string because click parses it back with Long.parseLong and compares it with
        // the current type id.
        oldObj.put("reporttype", String.valueOf(reportType));
        fieldList.add("reporttype");

        if (igSet.size() > 0) {
            this.getView().getPageCache().put("cacheingore", SerializationUtils.toJsonString(igSet));
        }
        // 缓存旧数据
        oldDbData.put(entityId + "oldDbData", SerializationUtils.toJsonString(oldObj));
        oldDbData.put(entityId + "queryFields", SerializationUtils.toJsonString(fieldList));

        // 缓存上级部门员工ID
        this.getView().getPageCache().put("cachepagedepid", SerializationUtils.toJsonString(superiorDepId));

        // Row ids used by validateDataExist to detect that the relationship was deleted or changed
        // while the dialog was open.
        List<Long> pkId = Arrays.stream(dys).map(dy -> dy.getLong("id"))
                .collect(Collectors.toList());
        oldDbData.put("cachepkid", SerializationUtils.toJsonString(pkId));
    }

    /**
     * 控件赋值与缓存
     *
     * @param igSet
     * @param oldObj
     * @param personIds
     * @param superior1010
     */
    private void putCacheAndSet(Set<String> igSet, Map<String, Object> oldObj,
                                List<Long> personIds, String superior1010) {
        // Sets the multi-select picker from an id array and records it in two places: in the
        // ignore set, and in the old-value map as the raw id list that the compare helpers expect.
        Long[] pkId = personIds.toArray(new Long[0]);
        igSet.add(superior1010);
        this.getModel().setValue(superior1010, pkId);
        oldObj.put(superior1010, personIds);
    }

    @Override
    protected void changeShowFormData(LoadCustomControlMetasArgs args) {
        // The page custom parameters configured for hrpi_empsuprel are read, their groups are
        // replaced with the fixed fields, and only then is super called, so the parent builds
        // controls from the rewritten parameters.
        FormShowParameter formShowParameter = (FormShowParameter) args.getSource();
        Map<String, Object> confParams = AttacheHandlerService.getInstance().getPageCustomParam(formShowParameter,
                "hrpi_empsuprel");
        // 清空不需要展示的字段，设置指定字段，设置必填
        cleanAndProFixedField(formShowParameter, confParams, args);
        super.changeShowFormData(args);
    }

    @Override
    public void registerListener(EventObject eventObject) {
        super.registerListener(eventObject);
        // The save button needs a click listener so that beforeClick and click receive it.
        addClickListeners("btnsave");
        // 上级监听
        MulPersonEdit supEdit = (MulPersonEdit) this.getControl("superior");
        // All four pickers share this plugin as their F7 listener; beforeF7Select tells them apart
        // by property name.
        supEdit.addBeforeF7SelectListener(this);

        // 直接上级人员
        MulPersonEdit superEdit = (MulPersonEdit) this.getControl("superior_1010");
        superEdit.addBeforeF7SelectListener(this);

        // 汇报上级级联相关
        MulBasedataEdit supNewEdit = (MulBasedataEdit) this.getControl("newsuperior");
        supNewEdit.addBeforeF7SelectListener(this);

        // 直接上级级联相关
        MulBasedataEdit superNewEdit = (MulBasedataEdit) this.getControl("newsuperior_1010");
        superNewEdit.addBeforeF7SelectListener(this);
    }


    @SuppressWarnings("unchecked")
    private void cleanAndProFixedField(FormShowParameter formShowParameter,
                                       Map<String, Object> confParams, LoadCustomControlMetasArgs args) {

        // Builds a single field group. Each field becomes a map of UI settings, and the list is
        // written back into the params custom parameter as JSON.
        List<Map<String, Object>> fields = new ArrayList<>(10);
        // 获取实体主键项
        Map<String, IDataEntityProperty> metaFields = MetadataServiceHelper
                .getDataEntityType("hrpi_empsuprel").getAllFields();
        Map<String, Map<String, Object>> cacheMap = new HashMap<>(16);
        for (Map.Entry<String, IDataEntityProperty> tmpField : metaFields.entrySet()) {
            IDataEntityProperty field = tmpField.getValue();
            // 获取属性名
            String number = field.getName();
            // 只展示指定的字段
            if (!TOTAL_FIXED_FIELDS.contains(number)) {
                continue;
            }
            // 新增和修改时不展示结束日期
            String status = (String) formShowParameter.getCustomParam("cus_status");
            // Add and edit never show the end date; only expiry and view get it.
            if ("cus_addnew".equals(status) || "cus_edit".equals(status)) {
                if ("enddate".equals(number)) {
                    continue;
                }
            }
            // 判断是否多选,进行拆分
            if (!"superior".equals(number) && !"newsuperior".equals(number)) {
                Boolean flag = Boolean.TRUE;
                // The report type can be chosen only when adding; in edit and expire it is shown
                // but not editable.
                if ("reporttype".equals(number) && ("cus_edit".equals(status) ||
                        "cus_expire".equals(status))) {
                    flag = Boolean.FALSE;
                }
                buildOneFixedField(cacheMap, field, number, null, null, flag);
            } else {
                // 直接上级及汇报上级
                for (int i = 0; i < 2; i++) {
                    String suffix = null;
                    String cnStr = null;
                    if (i == 0) {
                        suffix = "_1010";
                        cnStr = ResManager.loadKDString("直接上级", "EmpSupRelEditPlugin_1",
                                "hr-hspm-formplugin", new Object[0]);
                    } else {
                        cnStr = ResManager.loadKDString("汇报上级", "EmpSupRelEditPlugin_21",
                                "hr-hspm-formplugin", new Object[0]);
                    }
                    buildOneFixedField(cacheMap, field, number, suffix, cnStr, Boolean.TRUE);
                }
            }
        }
        // 根据指定的先后顺序去new
        for (String field : TOTAL_FIXED_FIELDS) {
            Map<String, Object> fieldMap = cacheMap.get(field);
            if (fieldMap != null && fieldMap.size() > 0) {
                fields.add(fieldMap);
            }
        }
        Map<String, Object> groupMap = new HashMap<>(16);
        groupMap.put("fields", fields);
        groupMap.put("gname", ResManager.loadKDString("汇报关系", "EmpSupRelEditPlugin_0",
                "hr-hspm-formplugin", new Object[0]));
        List<Map<String, Object>> groupList = new ArrayList<>(10);
        groupList.add(groupMap);
        // 将配置的自定义字段重新写入
        confParams.put("groups", groupList);
        formShowParameter.setCustomParam("params", SerializationUtils.toJsonString(confParams));
    }

    /**
     * @Description 设置配置信息
     */
    private void buildOneFixedField(Map<String, Map<String, Object>> cacheMap,
                                    IDataEntityProperty field, String number,
                                    String suffix, String cnStr, Boolean edit) {
        // Every entry allows one value and is marked required, with precision 0 and scale 0. The
        // type code comes from the property's class through FieldTypeEnum.
        Map<String, Object> fieldMap = new HashMap<>(16);
        // 字段中文名
        LocaleString displayName = field.getDisplayName();
        fieldMap.put("maxcount", 1);
        fieldMap.put("isedit", edit);
        fieldMap.put("max", "");
        // 计算精度与小数点后位数
        fieldMap.put("precision", 0);
        fieldMap.put("scale", 0);
        if (field instanceof BasedataProp) {
            BasedataProp basedataProp = (BasedataProp) field;
            // 获取关联实体，F7使用
            fieldMap.put("refkey", basedataProp.getBaseEntityId());
        }
        fieldMap.put("pnumber", "hrpi_empsuprel");
        // 获取MD字段类型
        FieldTypeEnum fieldTypeEnum = FieldTypeEnum.getFieldTypeByCode(field.getClass().getName());
        // 设置新的字段类型处理UI
        if (fieldTypeEnum != null) {
            fieldMap.put("type", fieldTypeEnum.getType());
        }
        // Any name containing superior, including the split entries, gets a fixed type code that
        // overrides the one from FieldTypeEnum.
        if (number.contains("superior")) {
            fieldMap.put("type", "25");
        }
        fieldMap.put("isrequired", Boolean.TRUE);
        if (HRStringUtils.isNotEmpty(suffix)) {
            fieldMap.put("number", number + suffix);
        } else {
            fieldMap.put("number", number);
        }
        fieldMap.put("min", "");
        // pname为字段名称，displayname为字段标签的名称，前端展示用displayname
        if (HRStringUtils.isNotEmpty(cnStr)) {
            fieldMap.put("pname", cnStr);
            fieldMap.put("displayname", cnStr);
        } else {
            fieldMap.put("pname", displayName.getLocaleValue());
            fieldMap.put("displayname", displayName.getLocaleValue());
        }
        // The cache key and the number agree only when both a suffix and a label are given; pass 1
        // of the split has no suffix, so it is stored under the plain name.
        if (HRStringUtils.isNotEmpty(suffix) && HRStringUtils.isNotEmpty(cnStr)) {
            cacheMap.put(number + suffix, fieldMap);
        } else {
            cacheMap.put(number, fieldMap);
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs evt) {
        String name = evt.getProperty().getName();
        // A report type change switches which superior pickers are visible and clears the person
        // picker of the newly chosen side.
        if ("reporttype".equals(name)) {
            matchHideWord("change", evt);
        }

        // Runs for every property change; setHideValue acts only when the change is in a cascaded
        // picker.
        setHideValue(name, evt);
    }

    private void setHideValue(String name, PropertyChangedArgs evt) {
        ChangeData[] changeSet = evt.getChangeSet();
        // Only the first entry of the change set is looked at.
        Object newValue = changeSet[0].getNewValue();
        try {
            // Choosing cascaded superiors copies the matching persons into the hidden person
            // picker of the same side; clearing the cascaded picker clears that person picker.
            // Exceptions are only logged, so on failure the person picker keeps its previous
            // value.
            if ("newsuperior".equals(name)) {
                // 如果是选择级联上级字段赋值上级字段
                if (newValue == null) {
                    this.getModel().setValue("superior", null);
                    return;
                }
                setHideFieldValue("newsuperior", "superior", "newsuperior_1010");
            } else if ("newsuperior_1010".equals(name)) {
                // 如果是选择级联上级字段赋值上级字段
                if (newValue != null) {
                    setHideFieldValue("newsuperior_1010", "superior_1010", "newsuperior");
                } else {
                    this.getModel().setValue("superior_1010", null);
                }
            }
        } catch (Exception es) {
            LOGGER.error("setHideValueError");
        }
    }

    /***
     * 程序隐藏字段赋值
     * @param field 被修改字段
     * @param hideField 被隐藏字段
     * @param noChangeField 不改字段
     */
    private void setHideFieldValue(String field, String hideField, String noChangeField) {
        // Each value of the cascaded picker is a file record id; the files are read for person.id
        // and depemp.id.
        MulBasedataDynamicObjectCollection personDys = (MulBasedataDynamicObjectCollection)
                this.getModel().getValue(field);
        List<Long> erManFileIds = personDys.stream().map(dy -> (Long) dy.getPkValue())
                .collect(Collectors.toList());
        DynamicObject[] dynamicObjects = queryManFileDys(erManFileIds);
        List<Long> personIds = Arrays.stream(dynamicObjects).map(dy -> dy.getLong("person.id"))
                .collect(Collectors.toList());
        // The business-changed flags are set by hand: the edited cascaded picker is marked changed
        // and the other cascaded picker is marked unchanged.
        int mulOrdinal = this.getModel().getDataEntity().getDynamicObjectType()
                .getProperty(field).getOrdinal();
        this.getModel().getDataEntity().getDataEntityState().setBizChanged(mulOrdinal, true);
        int noOrdinal = this.getModel().getDataEntity().getDynamicObjectType()
                .getProperty(noChangeField).getOrdinal();
        this.getModel().getDataEntity().getDataEntityState().setBizChanged(noOrdinal, false);
        if (!CollectionUtils.isEmpty(personIds)) {
            // Setting the value between beginInit and endInit keeps this write from raising
            // propertyChanged again, and the hidden field and every property of each selected row
            // are then marked unchanged.
            this.getModel().beginInit();
            this.getModel().setValue(hideField, personIds.toArray());
            this.getModel().endInit();
            int ordinal = this.getModel().getDataEntity().getDynamicObjectType()
                    .getProperty(hideField).getOrdinal();
            this.getModel().getDataEntity().getDataEntityState().setBizChanged(ordinal, false);
            for (DynamicObject next : personDys) {
                DataEntityPropertyCollection properties = next.getDataEntityType().getProperties();
                properties.forEach(pro -> {
                    int ordinal1 = pro.getOrdinal();
                    next.getDataEntityState().setBizChanged(ordinal1, false);
                });
            }
        }
        // The superiors' department-employee ids replace cachepagedepid, which the remote save
        // sends as superiordepemp. If no file is found the previous cache is kept.
        List<Long> depEmpIds = Arrays.stream(dynamicObjects)
                .map(dy -> dy.getLong("depemp.id")).collect(Collectors.toList());
        if (!CollectionUtils.isEmpty(depEmpIds)) {
            getView().getPageCache().put("cachepagedepid", SerializationUtils.toJsonString(depEmpIds));
        }
    }

    /**
     * 根据类型更换不同的上级展示字段，以及隐藏生效时间
     *
     * @param type
     */
    private boolean matchHideWord(String type, PropertyChangedArgs evt) {
        // type is init, change or clicksave. flag is never set, so the method returns true only
        // for clicksave with the direct type; every other path returns false. For clicksave it
        // also returns before touching any control of that type.
        boolean flag = false;
        Set<String> igSet = new HashSet<>(16);
        DynamicObject repDy = (DynamicObject) this.getModel().getValue("reporttype");
        long typeId = 0L;
        // When the user clears the type, the type it had before decides the branch. For example,
        // clearing a type of 1010 still runs the direct-superior branch, so clearing keeps the
        // direct-superior controls in place.
        if (repDy == null && evt != null && "change".equals(type)) {
            ChangeData[] changeSet = evt.getChangeSet();
            DynamicObject oldDy = (DynamicObject) changeSet[0].getOldValue();
            if (oldDy != null) typeId = oldDy.getLong("id");
        } else if (repDy != null) {
            typeId = repDy.getLong("id");
        }
        if (!isNewVersion(diffMap)) {
            // 汇报上级级联上级不展示
            getView().setVisible(Boolean.FALSE, "newsuperior", "newsuperior_1010");
            igSet.add("newsuperior");
            igSet.add("newsuperior_1010");
        }
        if (typeId == REP_ID.longValue()) {
            if ("clicksave".equals(type)) {
                return true;
            }
            // 切换为直接上级
            if ("change".equals(type)) {
                // Switching to the direct type empties superior_1010 inside init so no further
                // change event fires, and resets its changed flag.
                this.getModel().beginInit();
                this.getModel().setValue("superior_1010", null);
                this.getModel().endInit();
                int mulOrdinal = this.getModel().getDataEntity().getDynamicObjectType()
                        .getProperty("superior_1010").getOrdinal();
                this.getModel().getDataEntity().getDataEntityState().setBizChanged(mulOrdinal, false);
            }
            getView().setVisible(Boolean.TRUE, "superior_1010", "startdate");
            // 隐藏掉汇报上级
            getView().setVisible(Boolean.FALSE, "superior");
            igSet.add("superior");
            // 新版增加的“上级人员”控件
            if (isNewVersion(diffMap)) {
                // In the new layout the person pickers stay hidden and are filled only through
                // setHideFieldValue, so they are added to the ignore set and only the cascaded
                // picker of the chosen side is shown.
                igSet.add("superior_1010");
                igSet.add("newsuperior");
                // 隐藏上级人员控件 展示级联上级
                getView().setVisible(Boolean.FALSE, "superior_1010", "newsuperior");
                getView().setVisible(Boolean.TRUE, "newsuperior_1010");
            }
        } else {
            if ("clicksave".equals(type)) {
                return flag;
            }
            // 切换为汇报上级
            if ("change".equals(type)) {
                // Switching to a reporting type empties superior inside init and resets its
                // changed flag, the same way as the direct branch.
                this.getModel().beginInit();
                this.getModel().setValue("superior", null);
                this.getModel().endInit();
                int mulOrdinal = this.getModel().getDataEntity().getDynamicObjectType().getProperty
                        ("superior").getOrdinal();
                this.getModel().getDataEntity().getDataEntityState().setBizChanged(mulOrdinal, false);
            }
            igSet.add("superior_1010");
            // 展示汇报上级
            getView().setVisible(Boolean.TRUE, "superior", "startdate");
            // 隐藏掉直接上级
            getView().setVisible(Boolean.FALSE, "superior_1010");
            // 新版增加的“上级人员”控件
            if (isNewVersion(diffMap)) {
                igSet.add("newsuperior_1010");
                igSet.add("superior");
                // 隐藏上级人员控件 展示级联上级
                getView().setVisible(Boolean.FALSE, "superior", "newsuperior_1010");
                getView().setVisible(Boolean.TRUE, "newsuperior");
            }
        }
        // At bind time the stored type from the custom parameter decides the final visibility. The
        // start date is shown again only in the new layout; the old layout edits superiors from
        // the original start date.
        if ("init".equals(type)) {
            String repType = (String) getView().getFormShowParameter().getCustomParam("reporttype");
            if (HRStringUtils.isNotEmpty(repType)) {
                // 显示关系类型
                getView().setVisible(Boolean.TRUE, "reporttype", "superior", "superior_1010");
                igSet.add("startdate");
                if (REP_ID.longValue() == Long.parseLong(repType)) {
                    igSet.add("superior");
                    // 展示直接"上级"，则隐藏"汇报上级"和开始日期
                    getView().setVisible(Boolean.FALSE, "superior", "startdate");
                    if (isNewVersion(diffMap)) {
                        igSet.add("superior_1010");
                        getView().setVisible(Boolean.TRUE, "startdate");
                        getView().setVisible(Boolean.FALSE, "newsuperior", "superior_1010");
                    }
                } else {
                    igSet.add("superior_1010");
                    // 展示汇报上级，则隐藏直接“上级”
                    getView().setVisible(Boolean.FALSE, "superior_1010", "startdate");
                    if (isNewVersion(diffMap)) {
                        igSet.add("superior");
                        getView().setVisible(Boolean.TRUE, "startdate");
                        getView().setVisible(Boolean.FALSE, "newsuperior_1010", "superior");
                    }
                }
            } else {
                // A missing reporttype parameter only shows a notification; the visibility set
                // above stays as it is.
                getView().showErrorNotification("error reportTye");
            }
        }
        // The new names are merged with the cached set and written back, so cacheingore only grows
        // during the dialog's life.
        if (igSet.size() > 0) {
            String igSetStr = this.getView().getPageCache().get("cacheingore");
            if (HRStringUtils.isNotEmpty(igSetStr)) {
                Set<String> igCacheSet = (Set<String>) SerializationUtils.fromJsonString(igSetStr, Set.class);
                igSet.addAll(igCacheSet);
            }
            this.getView().getPageCache().put("cacheingore", SerializationUtils.toJsonString(igSet));
        }
        return flag;
    }

    @Override
    public void beforeClick(BeforeClickEvent evt) {
        super.beforeClick(evt);
        Control source = (Control) evt.getSource();
        FormShowParameter formShowParameter = this.getView()
                .getFormShowParameter();
        // The mode and the department-employee id are read up front because every save branch
        // below needs them.
        String status = (String) formShowParameter.getCustomParam("cus_status");
        Long origDepId = HRJSONUtils
                .getLongValOfCustomParam(formShowParameter.getCustomParam("depemp"));
        if (HRStringUtils.equals("btnsave", source.getKey())) {
            // 新增、修改、失效时，需要判断生效时间与结束时间
            if ("cus_addnew".equals(status)) {
                List<Long> origDepIds = new ArrayList<>(10);
                DynamicObject repDy = (DynamicObject) this.getModel().getValue("reporttype");
                if (repDy == null) {
                    getView().showErrorNotification(ResManager.loadKDString("汇报关系类型不能为空。",
                            "EmpSupRelEditPlugin_2", "hr-hspm-formplugin", new Object[0]));
                    evt.setCancel(true);
                    return;
                }
                toValidateDate(evt, status, origDepId);
                origDepIds.add(origDepId);
                DynamicObject[] dynamicObjects =
                        queryEffectDys(origDepIds, repDy.getLong("id"), "depemp", "=", null, "0");
                if (dynamicObjects != null && dynamicObjects.length > 0) {
                    String err = String.format(ResManager.loadKDString("汇报关系类型“%s”已存在，请勿重复添加。",
                            "EmpSupRelEditPlugin_5", "hr-hspm-formplugin", new Object[0]),
                            repDy.getString("name"));
                    getView().showErrorNotification(err);
                    evt.setCancel(true);
                }
            } else if ("cus_edit".equals(status)) {
                // 修改校验“开始日期”不能早于部门入职日期，开始时间大于结束日期校验
                toValidateDate(evt, status, origDepId);
            } else if ("cus_expire".equals(status)) {
                // Expiry validates the dates and always asks for confirmation before saving,
                // through validateStartAndEndDate.
                validateStartAndEndDate(evt);
            }
        }
    }


    private void validateStartAndEndDate(BeforeClickEvent evt) {
        // A cached hasPerm of 0 skips every check and leaves the event uncancelled, so the click
        // goes on to save.
        String noPermStr = this.getView().getPageCache().get("hasPerm");
        if ("0".equals(noPermStr)) {
            return;
        }
        StringBuilder build = new StringBuilder();
        boolean existDate = this.getModel().getDataEntityType().getAllFields().containsKey("startdate");
        if (!existDate) {
            build.append(ResManager.loadKDString("请配置开始日期", "EmpSupRelEditPlugin_10",
                    "hr-hspm-formplugin", new Object[0]));
        }
        boolean existEndDate = this.getModel().getDataEntityType().getAllFields().containsKey("enddate");
        // 日期配置不正确时提示
        if (!existEndDate) {
            build.append(ResManager.loadKDString("请配置结束日期", "EmpSupRelEditPlugin_13",
                    "hr-hspm-formplugin", new Object[0]));
        }
        Date pageStartDate = (Date) this.getModel().getValue("startdate");
        Date pageEndDate = (Date) this.getModel().getValue("enddate");
        // The end date may equal the start date; only a start date later than the end date is an
        // error.
        if (pageStartDate != null && pageEndDate != null) {
            if (pageStartDate.compareTo(pageEndDate) > 0) {
                String error = String.format(ResManager.loadKDString(
                        "结束日期应晚于或等于当前关系的开始日期（%s）。",
                        "EmpSupRelEditPlugin_16", "hr-hspm-formplugin", new Object[0])
                        , HRInteDateTimeUtil.formatDate("hrpi_empsuprel",
                                "startdate", pageStartDate));
                build.append(error);
            }
        }
        // Configuration and date errors are joined into one message, the save is cancelled and the
        // failure is written to the operation log. A logging failure is only logged, so the
        // notification still shows.
        if (HRStringUtils.isNotEmpty(build.toString())) {
            getView().showErrorNotification(build.toString());
            evt.setCancel(true);
            // 记录操作日志
            try {
                MultiLangEnumBridge opName = new
                        MultiLangEnumBridge("保存","EmpSupRelEditPlugin_9", "hr-hspm-formplugin");
                MultiLangEnumBridge desc = new
                        MultiLangEnumBridge(build.toString(),"EmpSupRelEditPlugin_15", "hr-hspm-formplugin");
                String appId = getView().getFormShowParameter().getAppId();
                OperateLogService.commonWriteLog(appId, getView().getEntityId(), "do_save",
                        opName, desc, new String[0]);
            } catch (Exception ex) {
                LOGGER.error("validateStartAndEndDateError", ex);
            }
            return;
        }
        // With valid input the click is still cancelled; the save happens only when the user
        // confirms, through confirmCallBack with delcallbacksuperiorok.
        evt.setCancel(true);
        DynamicObject repDy = (DynamicObject) this.getModel().getValue("reporttype");
        if (repDy == null) {
            getView().showErrorNotification(ResManager.loadKDString("汇报关系类型不能为空。",
                    "EmpSupRelEditPlugin_2", "hr-hspm-formplugin", new Object[0]));
            evt.setCancel(true);
            return;
        }
        String tip = ResManager.loadKDString("关系失效后将无法恢复，是否确认失效？",
                "EmpSupRelEditPlugin_20", "hr-hspm-formplugin", new Object[0]);
        long repId = repDy.getLong("id");
        // REP_ID.equals autoboxes repId to Long, so this compares values. Ending a direct relation
        // uses the longer tip.
        if (REP_ID.equals(repId)) {
            tip = ResManager.loadKDString("关系失效后将无法恢复，是否确认失效？失效后，"
                    + "将获取员工上级岗位的人员或者部门主要负责人为其上级，可刷新档案后进行查看。",
                    "EmpSupRelEditPlugin_17", "hr-hspm-formplugin", new Object[0]);
        }
        getView().showConfirm(tip, MessageBoxOptions.OKCancel,
                new ConfirmCallBackListener("delcallbacksuperiorok", this));
    }

    /***
     * 校验是否更改过数据
     * @return boolean
     */
    private boolean validateModelValueChange() {
        // Returns true only when every compared field equals its cached old value. A missing cache
        // or any exception returns false, which the save paths treat as a change.
        boolean valueEquals = true;
        try {
            String oldCacheData = this.getView().getPageCache().get("hrpi_empsupreloldDbData"); // 页面缓存的旧数据
            if (HRStringUtils.isEmpty(oldCacheData)) {
                return false;
            }
            String fieldStr = this.getView().getPageCache().get("comparefield");
            if (HRStringUtils.isEmpty(fieldStr)) {
                return false;
            }
            String ignoreStr = this.getView().getPageCache().get("ignorecomparefield");
            Set<String> ignoreFields = new HashSet<>(4);
            if (HRStringUtils.isNotEmpty(ignoreStr)) {
                ignoreFields =
                        (Set<String>) SerializationUtils.fromJsonString(ignoreStr, Set.class);
            }
            Set<String> fields = (Set<String>) SerializationUtils.fromJsonString(fieldStr, Set.class);
            for (String field : fields) {
                // A field is compared only when the entity has it and it is not listed in the
                // ignorecomparefield cache.
                boolean key = this.getModel().getDataEntityType().getProperties().containsKey(field);
                if (!ignoreFields.contains(field) && key) {
                    // 页面缓存的旧数据
                    Map<String, Object> oldObj = (Map<String, Object>)
                            SerializationUtils.fromJsonString(oldCacheData, Map.class);

                    Object oldObjValue = oldObj.get(field);
                    // 页面值
                    Object pageValue = this.getModel().getValue(field);
                    // For both cascaded names the type from the custom parameter picks the single
                    // picker to compare. With type 1010 both iterations compare newsuperior_1010
                    // against its cached file id list.
                    if ("newsuperior_1010".equals(field) || "newsuperior".equals(field)) {
                        Long reportType = HRJSONUtils.getLongValOfCustomParam(this.getView().getFormShowParameter()
                                .getCustomParam("reporttype"));
                        if (REP_ID.equals(reportType)) {
                            // 直接上级
                            Object supNew = oldObj.get("newsuperior_1010");
                            boolean b = compareListEquals(supNew, "newsuperior_1010");
                            if (b) {
                                continue;
                            }
                            valueEquals = false;
                            return valueEquals;
                        } else {
                            // 汇报上级
                            Object superObj = oldObj.get("newsuperior");
                            boolean b = compareListEquals(superObj, "newsuperior");
                            if (b) {
                                continue;
                            }
                            valueEquals = false;
                            return valueEquals;
                        }
                    } else {
                        // Other fields use CommonUtil.customObjectEquals with the yyyy-MM-dd
                        // pattern passed for dates.
                        if (CommonUtil.
                                customObjectEquals(pageValue, oldObjValue, "yyyy-MM-dd")) {
                            continue;
                        }
                        valueEquals = false;
                        return valueEquals;
                    }
                }
            }
            return true;
        } catch (Exception es) {
            LOGGER.error("compareError", es);
            return false;
        }
    }

    /***
     * 比较集合数据是否相等
     * @param supNew 数据
     * @param field Field
     * @return true 相等 false不相等
     */
    private boolean compareListEquals(Object supNew, String field) {
        // An old value that is not a list, for example when no main files were cached, counts as
        // different.
        if (!(supNew instanceof List<?>)) {
            return false;
        }
        List<Long> supNew1 = (List<Long>) supNew;
        MulBasedataDynamicObjectCollection personDys = (MulBasedataDynamicObjectCollection)
                this.getModel().getValue(field);
        List<Long> erManFileIds = personDys.stream().map(dy -> (Long) dy.getPkValue())
                .collect(Collectors.toList());
        // Mutual containsAll ignores order and repeats: cached ids 5 and 7 against picker ids 7
        // and 5 are equal, while 5 against 5 and 7 is not.
        boolean equList = supNew1.containsAll(erManFileIds) &&
                erManFileIds.containsAll(supNew1);
        if (equList) {
            return true;
        }
        return false;
    }

    /***
     * @param evt
     * @param status
     * @param origDepId
     */
    private void toValidateDate(BeforeClickEvent evt, String status, Long origDepId) {
        // Only the new layout is checked; the old layout goes straight to the save in click.
        if (isNewVersion(diffMap)) {
            String noPermStr = this.getView().getPageCache().get("hasPerm");
            if ("0".equals(noPermStr)) {
                return;
            }
            // A start date before the department employee's own start date blocks the save
            // outright and is logged like the expiry errors.
            String validate = checkStartDate(origDepId);
            if (HRStringUtils.isNotEmpty(validate)) {
                getView().showErrorNotification(validate);
                evt.setCancel(true);
                // 记录操作日志
                try {
                    MultiLangEnumBridge opName = new
                            MultiLangEnumBridge("保存", "EmpSupRelEditPlugin_9","hr-hspm-formplugin");
                    MultiLangEnumBridge desc = new
                            MultiLangEnumBridge(validate,"EmpSupRelEditPlugin_15", "hr-hspm-formplugin");
                    String appId = getView().getFormShowParameter().getAppId();
                    OperateLogService.commonWriteLog(appId, getView().getEntityId(),
                            "do_save", opName, desc, new String[0]);
                } catch (Exception ex) {
                    LOGGER.error("toValidateDateError", ex);
                }
                return;
            }
            // 如果已有汇报关系不允许有时间范围重叠、包括或者被包括的现象
            String validateStr = checkBusStartDate(origDepId, status);
            if (HRStringUtils.isNotEmpty(validateStr)) {
                evt.setCancel(true);
                getView().showConfirm(validateStr, MessageBoxOptions.OKCancel,
                        new ConfirmCallBackListener("callbacksuperiorok", this));
            }
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        MessageBoxResult result = messageBoxClosedEvent.getResult();
        // Any answer other than Yes or OK, such as Cancel, leaves the dialog open without saving.
        if (!MessageBoxResult.Yes.equals(result) && !MessageBoxResult.OK.equals(result)) {
            return;
        }
        String key = messageBoxClosedEvent.getCallBackId();
        // Both confirmations save through the same path and pass true to clear the dirty flag
        // first, so the closing dialog does not prompt.
        if ("callbacksuperiorok".equals(key)) {
            // 二次点击保存事件
            saveOrUpdatePageData(getView().getFormShowParameter(), true);
        } else if ("delcallbacksuperiorok".equals(key)) {
            // 二次点击关系失效事件
            saveOrUpdatePageData(getView().getFormShowParameter(), true);
        }
    }


    /**
     * 校验开始日期，不能小于员工入职开始日期
     *
     * @param origDepId
     * @return java.lang.String
     */
    private String checkStartDate(Long origDepId) {
        // A form without a startdate property fails with a configuration message instead of
        // reading a missing value.
        boolean existDate = this.getModel().getDataEntityType().getAllFields().containsKey("startdate");
        if (!existDate) {
            return ResManager.loadKDString("请配置开始日期", "EmpSupRelEditPlugin_10",
                    "hr-hspm-formplugin", new Object[0]);
        }
        Date pageStartDate = (Date) this.getModel().getValue("startdate");
        // If no current department-employee row is found, the check passes.
        DynamicObject dynamicObject = queryDepempDy(origDepId);
        if (dynamicObject != null) {
            Date dbStartDate = dynamicObject.getDate("startdate");
            // 页面开始日期早于员工当前任职开始日期时
            if (HRDateTimeUtils.dayBefore(pageStartDate, dbStartDate)) {
                return String.format(ResManager.loadKDString(
                        "开始日期应晚于或等于员工当前任职开始日期（%s）。",
                        "EmpSupRelEditPlugin_15", "hr-hspm-formplugin", new Object[0])
                        , HRInteDateTimeUtil.formatDate("hrpi_empsuprel",
                                "startdate", dbStartDate));
            }
        }
        return null;
    }

    /**
     * 校验时间范围
     *
     * @param origDepId
     * @return java.lang.String
     */
    private String checkBusStartDate(Long origDepId, String status) {
        // The check needs the reporttype property and a chosen type; either missing returns a
        // blocking message.
        boolean existReport = this.getModel().getDataEntityType().getAllFields().containsKey("reporttype");
        if (!existReport) {
            return ResManager.loadKDString("请配置汇报关系类型", "EmpSupRelEditPlugin_11",
                    "hr-hspm-formplugin", new Object[0]);
        }
        DynamicObject repTypeDy = (DynamicObject) this.getModel().getValue("reporttype");
        if (repTypeDy == null) {
            return ResManager.loadKDString("汇报关系类型不能为空",
                    "EmpSupRelEditPlugin_12", "hr-hspm-formplugin", new Object[0]);
        }
        long repTypeId = repTypeDy.getLong("id");
        Date pageStartDate = (Date) this.getModel().getValue("startdate");
        // 同一类型的所有汇报关系
        QFilter qFilter = new QFilter("reporttype", "=", repTypeId);
        // 数据变更
        boolean dataChanged = this.getModel().getDataChanged();
        // Adding compares only against ended rows of the same type (status 2, the status
        // handleDelSuperior writes); editing compares against rows of the same type in any status.
        if ("cus_addnew".equals(status)) {
            qFilter.and(new QFilter("businessstatus", "=", "2"));
            // 筛选已失效的汇报关系
            DynamicObject[] dynamicObjects = queryEffectReportDys(origDepId, qFilter);
            if (dataChanged && HRArrayUtils.isNotEmpty(dynamicObjects)) {
                return validateHasSup(repTypeDy, pageStartDate, dynamicObjects, status);
            }
        } else if ("cus_edit".equals(status)) {
            DynamicObject[] dynamicObjects = queryEffectReportDys(origDepId, qFilter);
            if (dataChanged && HRArrayUtils.isNotEmpty(dynamicObjects)) {
                return validateHasSup(repTypeDy, pageStartDate, dynamicObjects, status);
            }
        }
        return null;
    }

    /**
     * 校验汇报关系是否存在
     *
     * @param repTypeDy
     * @param pageStartDate
     * @param dynamicObjects
     * @param status
     * @return java.lang.String
     */
    private String validateHasSup(DynamicObject repTypeDy, Date pageStartDate, DynamicObject[] dynamicObjects,
                                  String status) {
        // rangeDys holds rows that start after the page start date. partDys holds ended rows whose
        // start and end enclose the page start date. Since one needs a start after that date and
        // the other a start on or before it, no row is in both. Example: with page start D, a row
        // starting at D+3 goes to rangeDys and an ended row covering D-10 to D+5 goes to partDys.
        List<DynamicObject> rangeDys = Arrays.stream(dynamicObjects)
                .filter(dy -> pageStartDate.compareTo(dy.getDate("startdate")) < 0)
                .sorted(Comparator.comparing(dy -> dy.getDate("startdate")))
                .collect(Collectors.toList());
        List<DynamicObject> partDys = Arrays.stream(dynamicObjects)
                .filter(dy -> "2".equals(dy.getString("businessstatus")) &&
                        (pageStartDate.compareTo(dy.getDate("startdate")) >= 0) &&
                        (pageStartDate.compareTo(dy.getDate("enddate")) <= 0))
                .sorted(Comparator.comparing(dy -> dy.getDate("startdate"))).collect(Collectors.toList());
        StringBuilder build = new StringBuilder();
        // 与现有汇报关系时间范围交叉
        if (!CollectionUtils.isEmpty(rangeDys)) {
            //页面时间在已有汇报关系时间之前
            timeRangeDys(rangeDys, build, repTypeDy, null);
        }

        // 页面开始日期落在已失效汇报关系的时间范围内
        if (!CollectionUtils.isEmpty(partDys)) {
            // For enclosing rows the page start date replaces the row's start in the message, so
            // the text shows the part that the new relation would cover.
            timeRangeDys(partDys, build, repTypeDy, pageStartDate);
        }
        // Returns null when nothing overlaps; otherwise one confirmation text listing every
        // overlapping range.
        if (HRStringUtils.isNotEmpty(build.toString())) {
            return String.format(ResManager.loadKDString("检测到%s，保存后会覆盖原汇报关系，是否确认保存？",
                    "EmpSupRelEditPlugin_14", "hr-hspm-formplugin", new Object[0]),
                    build.toString());
        }
        return null;
    }

    /**
     * @param rangeDys
     * @param build
     * @param repTypeDy
     * @param pageStartDate
     * @return void
     */
    private void timeRangeDys(List<DynamicObject> rangeDys, StringBuilder build, DynamicObject repTypeDy,
                              Date pageStartDate) {
        // 时间范围相同的放在同一个提示单元里
        Map<String, String> tipMap = new HashMap<>(rangeDys.size());
        // 获取汇报关系开始结束时间和人员映射
        for (DynamicObject dy : rangeDys) {
            String startDate = HRDateTimeUtils.format(dy.getDate("startdate"), "yyyy-MM-dd");
            String endDate = HRDateTimeUtils.format(dy.getDate("enddate"), "yyyy-MM-dd");
            String key = startDate + "_" + endDate;
            String oldName = tipMap.get(key);
            String personName = dy.getString("superior.name");
            if (HRStringUtils.isEmpty(oldName)) {
                tipMap.put(key, personName);
            } else {
                oldName = oldName + "、" + personName;
                tipMap.put(key, oldName);
            }
        }
        int count = 0;
        // The entries come from a HashMap, so their order in the message is not fixed.
        for (Map.Entry<String, String> entry : tipMap.entrySet()) {
            String key = entry.getKey();
            String value = entry.getValue();

            if (HRStringUtils.isEmpty(key)) {
                continue;
            }
            String[] splitArr = key.split("_");
            if (HRArrayUtils.isNotEmpty(splitArr)) {
                String startDate = splitArr[0];
                if (pageStartDate != null) {
                    startDate = HRDateTimeUtils.format(pageStartDate, "yyyy-MM-dd");
                }
                String endDate = splitArr[1];
                // A separator is added before every entry except the very first in build, which
                // also covers text appended by an earlier call.
                if (count > 0 || HRStringUtils.isNotEmpty(build.toString())) {
                    build.append("，");
                }
                String tip = ResManager.loadKDString("%1$s~%2$s存在%3$s%4$s",
                        "EmpSupRelEditPlugin_18", "hr-hspm-formplugin", new Object[0]);
                count++;
                String superType = "";
                if (repTypeDy != null) {
                    long repId = repTypeDy.getLong("id");
                    if (REP_ID.longValue() == repId) {
                        superType =
                                ResManager.loadKDString("直接上级：", "EmpSupRelCardPlugin_4",
                                        "hr-hspm-formplugin", new Object[0]);
                    } else {
                        superType = ResManager.loadKDString("汇报上级：", "EmpSupRelCardPlugin_5",
                                "hr-hspm-formplugin", new Object[0]);
                    }
                }
                // 字符格式化
                if (HRStringUtils.isNotEmpty(startDate)) {
                    try {
                        Date date = HRDateTimeUtils.parseDate(startDate);
                        startDate = HRInteDateTimeUtil.formatDate("hrpi_empsuprel",
                                "startdate", date);
                    } catch (ParseException ex) {
                        LOGGER.error("parseError", ex);
                    }
                }
                if (HRStringUtils.isNotEmpty(endDate)) {
                    // The 2999-12-31 open-ended marker is shown as the localized until-now label;
                    // the end date uses the startdate field's display format too.
                    if ("2999-12-31".equals(endDate)) {
                        endDate = ResManager.loadKDString("至今",
                                "EmpSupRelEditPlugin_19", "hr-hspm-formplugin", new Object[0]);
                    } else {
                        try {
                            Date date = HRDateTimeUtils.parseDate(endDate);
                            endDate = HRInteDateTimeUtil.formatDate("hrpi_empsuprel",
                                    "startdate", date);
                        } catch (ParseException ex) {
                            LOGGER.error("parseError", ex);
                        }
                    }
                }
                // The tip's arguments are, in order: start date, end date, superior type label and
                // the joined superior names.
                build.append(String.format(tip, startDate, endDate, superType, value));
            }
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        FormShowParameter formShowParameter = this.getView()
                .getFormShowParameter();
        String status = (String) formShowParameter.getCustomParam("cus_status");
        Control source = (Control) evt.getSource();
        if (HRStringUtils.equals("btnsave", source.getKey())) {
            // 进行新老版本区分
            Long origPersonId = HRJSONUtils.getLongValOfCustomParam(formShowParameter.getCustomParam("person"));
            Long origDepId = HRJSONUtils
                    .getLongValOfCustomParam(formShowParameter.getCustomParam("depemp"));
            // The return value is true only when the type is 1010, which tells the old-layout code
            // which person picker holds the superiors.
            boolean superFlag = matchHideWord("clicksave", null);
            // The new layout delegates to the remote save; dirty-flag clearing is left to the
            // confirmation path.
            if (isNewVersion(diffMap)) {
                saveOrUpdatePageData(formShowParameter, false);
                return;
            }
            LOGGER.info("EmpSupRelEditPlugin->click save by old version");
            // Old-layout add builds one row per picked superior starting on the page start date
            // and saves them all. For the direct type a successful save also syncs the employee's
            // user information.
            if ("cus_addnew".equals(status)) {
                MulBasedataDynamicObjectCollection personDys;
                if (superFlag) {
                    personDys = (MulBasedataDynamicObjectCollection) this.getModel().getValue("superior_1010");
                } else {
                    personDys = (MulBasedataDynamicObjectCollection) this.getModel().getValue("superior");
                }
                if (personDys == null || personDys.size() == 0) {
                    getView().showErrorNotification("empty superior.");
                    return;
                }
                List<Long> personIds = personDys.stream().map(dy -> (Long) dy.getPkValue())
                        .collect(Collectors.toList());
                Map<String, DynamicObjectCollection> dyMap =
                        handleAddSuperior(personIds, formShowParameter, null);
                Map<String, Object> retMap = AttacheHandlerService.getInstance().invokeSaveOrUpdate(this.getView(),
                        dyMap, true, "hrpi_empsuprel", "1");
                if (superFlag && (Boolean) retMap.get("success")) {
                    AttacheHandlerService.getInstance().sendChangeInfoSyncToSysUser(Collections.singletonList(origPersonId));
                }
            } else if ("cus_edit".equals(status)) {
                // Old-layout edit reads the old values cached by setValueFromDb; the type must
                // match the cached one, otherwise an error is shown.
                IPageCache oldDbData = this.getView().getPageCache();
                String oldDataStr = oldDbData.get("hrpi_empsupreloldDbData"); // 页面缓存的旧数据
                Map<String, Object> oldMap =
                        (Map<String, Object>) SerializationUtils.fromJsonString(oldDataStr, Map.class);
                String repTypeStr = (String) oldMap.get("reporttype");
                DynamicObject repTypeDy = (DynamicObject) this.getModel().getValue("reporttype");
                if (HRStringUtils.isNotEmpty(repTypeStr)) {
                    long oldReportType = Long.parseLong(repTypeStr);
                    long reportTypeId = repTypeDy.getLong("id");
                    if (oldReportType != reportTypeId) {
                        getView().showErrorNotification(ResManager.loadKDString("汇报关系类型不能修改。",
                                "EmpSupRelEditPlugin_3", "hr-hspm-formplugin", new Object[0]));
                    }
                } else {
                    getView().showErrorNotification(ResManager.loadKDString("汇报关系类型不能为空。",
                            "EmpSupRelEditPlugin_2", "hr-hspm-formplugin", new Object[0]));
                }
                // The superiors are compared with the cached ones; only the differences are added
                // or ended by handleDelAndAddSuper.
                if (superFlag) {
                    handleDelAndAddSuper(oldMap, "superior_1010", origPersonId, origDepId);
                } else {
                    handleDelAndAddSuper(oldMap, "superior", origPersonId, origDepId);
                }
            }
        }
    }

    /**
     * 暂存失效或者修改
     *
     * @param formShowParameter
     */
    private void saveOrUpdatePageData(FormShowParameter formShowParameter, boolean setDataNotChange) {
        String status = (String) formShowParameter.getCustomParam("cus_status");
        Long origDepId = HRJSONUtils
                .getLongValOfCustomParam(formShowParameter.getCustomParam("depemp"));
        // 保存数据
        HrApiResponse<Map<String, Object>> response = new HrApiResponse();
        // cachepagedepid holds the superiors' department-employee ids, filled at bind time or by
        // the last cascaded pick.
        String depEmpIdStr = this.getView().getPageCache().get("cachepagedepid");
        if ("cus_addnew".equals(status)) {
            response = invokeSuperiorSave(origDepId, depEmpIdStr, "addSuperior", response);
        } else if ("cus_edit".equals(status)) {
            // 判断是否修改数据，若是相同数据校验后直接关闭
            boolean valueEqual = validateModelValueChange();
            if (valueEqual) {
                response.setSuccess(true);
                LOGGER.warn("EmpSupRelEditPlugin->data not change");
                // 先获取汇报关系类型
                DynamicObject repDy = (DynamicObject) this.getModel().getValue("reporttype");
                // 判断数据是否存在
                validateDataExist(origDepId, response, repDy);
            } else {
                response = invokeSuperiorSave(origDepId, depEmpIdStr, "updateSuperior", response);
            }
        } else if ("cus_expire".equals(status)) {
            boolean valueEqual = validateModelValueChange();
            if (valueEqual) {
                response.setSuccess(true);
                LOGGER.warn("EmpSupRelEditPlugin->data not change");
                // 先获取汇报关系类型
                DynamicObject repDy = (DynamicObject) this.getModel().getValue("reporttype");
                // 判断数据是否存在
                validateDataExist(origDepId, response, repDy);
            } else {
                response = invokeSuperiorSave(origDepId, depEmpIdStr, "expireSuperior", response);
            }
        }
        // 清空脏标记
        if (setDataNotChange) {
            this.getModel().setDataChanged(false);
        }
        // 处理结果
        if (response.isSuccess()) {
            this.getView().getParentView().showSuccessNotification(ResManager
                    .loadKDString("保存成功", "InfoClassifyListPlugin_3",
                            "hr-hspm-formplugin", new Object[0]));
            this.getView().getParentView().updateView();
            // 通知父页面刷新数据
            this.getView().sendFormAction(getView().getParentView());
            this.getView().close();
        } else {
            this.getView().showErrorNotification(response.getErrorMessage());
        }
    }

    /**
     * 调用服务保存数据
     *
     * @param origDepId
     * @param depEmpIdStr
     * @param methodName
     * @param response
     * @return kd.hr.hbp.common.api.HrApiResponse<java.util.Map < java.lang.String, java.lang.Object>>
     */
    private HrApiResponse<Map<String, Object>> invokeSuperiorSave(Long origDepId, String depEmpIdStr,
                                                                  String methodName,
                                                                  HrApiResponse<Map<String, Object>> response) {
        // Without cached superior department-employee ids nothing is sent and the response is
        // marked failed.
        if (HRStringUtils.isEmpty(depEmpIdStr)) {
            this.getView().showErrorNotification("depemp id is null");
            response.setSuccess(false);
            return response;
        }
        // The cache may have been written from a Set or a List; both read back as a JSON array, so
        // reading it as a Set works either way.
        Set<Long> depEmpIds = (Set<Long>) SerializationUtils.fromJsonString(depEmpIdStr, Set.class);
        List<Map<String, Object>> addSuperiorList = new ArrayList<>();
        Map<String, Object> saveMap = new HashMap<>(4);
        List<Long> depEmpIdList = new ArrayList<>(depEmpIds);
        saveMap.put("depemp", origDepId);
        DynamicObject repDy = (DynamicObject) this.getModel().getValue("reporttype");
        saveMap.put("reporttype", repDy.getLong("id"));
        // The service receives a list with one map. Expiry sends only the end date; add and update
        // send the superiors' department-employee ids and the start date. For example, a cached
        // value of 11 and 12 is sent as superiordepemp 11 and 12.
        if ("expireSuperior".equals(methodName)) {
            saveMap.put("enddate", this.getModel().getValue("enddate"));
        } else {
            saveMap.put("superiordepemp", depEmpIdList);
            saveMap.put("startdate", this.getModel().getValue("startdate"));
        }
        addSuperiorList.add(saveMap);

        // 开始处理数据保存
        String status = (String) this.getView().getFormShowParameter().getCustomParam("cus_status");
        // Edit and expiry first confirm that the cached rows still exist, so a relation removed
        // elsewhere is not updated.
        if ("cus_edit".equals(status) || "cus_expire".equals(status)) {
            // 判断数据是否存在
            boolean delData = validateDataExist(origDepId, response, repDy);
            if (delData) {
                return response;
            }
        }
        // The method name, addSuperior, updateSuperior or expireSuperior, selects the operation of
        // IHRPIWorkRoleService in hrpi.
        response = (HrApiResponse<Map<String, Object>>) HRMServiceHelper.invokeHRMPService(
                "hrpi", "IHRPIWorkRoleService", methodName, new Object[]{addSuperiorList});
        return response;
    }

    /**
     * 判断数据是否存在
     *
     * @param origDepId
     * @param response
     * @param repDy
     * @return boolean
     */
    private boolean validateDataExist(Long origDepId, HrApiResponse<Map<String, Object>> response,
                                      DynamicObject repDy) {
        // With no cached row ids there is nothing to check, and the data counts as existing.
        String cacheId = this.getView().getPageCache().get("cachepkid");
        if (HRStringUtils.isEmpty(cacheId)) {
            return false;
        }
        List<Long> pkId = (List<Long>) SerializationUtils.fromJsonString(cacheId, List.class);
        QFilter qFilter = new QFilter("id", "in", pkId);
        // The cached ids are looked up among the current-version rows of this department employee
        // in any business status; if none are found the response gets the data-missing error and
        // true is returned.
        DynamicObject[] dys = queryEffectReportDys(origDepId, qFilter);
        if (HRArrayUtils.isEmpty(dys)) {
            response.setSuccess(false);
            response.setErrorMessage(ResManager.loadKDString(
                    "数据不存在或已被删除，请刷新页面。",
                    "AbstractFormDrawEdit_0", "hr-hspm-formplugin", new Object[0]));
            return true;
        }
        return false;
    }

    /**
     * 若是上级改变，先删除原有关系，并作为结束时间，再重新添加新上级
     *
     * @param oldMap
     */
    @SuppressWarnings("unchecked")
    private void handleDelAndAddSuper(Map<String, Object> oldMap, String field, Long origPersonId,
                                      Long origDepId) {
        // Unchanged superiors close the dialog without saving. Otherwise the new superiors are
        // added with the relationship's original start date and the removed ones are ended.
        MulBasedataDynamicObjectCollection personDys =
                (MulBasedataDynamicObjectCollection) this.getModel().getValue(field);
        List<Long> pagePersonIds = personDys.stream().map(dy -> (Long) dy.getPkValue())
                .collect(Collectors.toList());
        List<Long> oldPersonIds = (List<Long>) oldMap.get(field);
        // 数据相同，关闭页面
        if (CommonUtil.listEquals(pagePersonIds, oldPersonIds)) {
            getView().close();
        } else {
            Date startDate = null;
            // The cached start date went through JSON and is read back as a string; a parse
            // failure leaves it null, and handleAddSuperior then uses the page start date.
            String startDateStr = (String) oldMap.get("startdate");
            if (HRStringUtils.isNotEmpty(startDateStr)) {
                try {
                    startDate = HRDateTimeUtils.parseDate(startDateStr);
                } catch (ParseException e) {
                    LOGGER.error("handleDelAndAddSuper", e);
                }
            } else {
                startDate = HspmDateUtils.getMidnight();
            }
            // Example: cached superiors A and B with picker B and C give add C and end A; B's row
            // is left untouched.
            List<Long> addPersonIds = pagePersonIds.stream().filter(item -> !oldPersonIds.contains(item))
                    .collect(Collectors.toList());
            FormShowParameter formShowParameter = getView().getFormShowParameter();
            Map<String, DynamicObjectCollection> addSuperiorMap =
                    handleAddSuperior(addPersonIds, formShowParameter, startDate);

            List<Long> delPersonIds = oldPersonIds.stream().filter(item -> !pagePersonIds.contains(item))
                    .collect(Collectors.toList());
            Map<String, DynamicObjectCollection> delSuperior = handleDelSuperior(delPersonIds);

            // 主数据设置和拼装结束人员
            new CardExtCommon().handleExpireData(new EmpSupRelDTO(delSuperior));

            // The ended rows are appended to the new rows so that both are saved in one
            // invokeSaveOrUpdate call.
            DynamicObjectCollection addDys = addSuperiorMap.get("hrpi_empsuprel");
            if (delSuperior != null && delSuperior.size() > 0) {
                DynamicObjectCollection delDys = delSuperior.get("hrpi_empsuprel");
                if (delDys != null && delDys.size() > 0) {
                    if (addDys != null && addDys.size() > 0) {
                        addDys.addAll(delDys);
                        addSuperiorMap.put("hrpi_empsuprel", addDys);
                    } else {
                        addSuperiorMap.put("hrpi_empsuprel", delDys);
                    }
                }
            }
            Map<String, Object> retMap = AttacheHandlerService.getInstance().invokeSaveOrUpdate(this.getView(),
                    addSuperiorMap, true, "hrpi_empsuprel", "1");
            // Only a successful direct-superior change may need the employee's user information
            // synced; a sync failure is only logged and does not undo the save.
            if ("superior_1010".equals(field) && (Boolean) retMap.get("success")) {
                try {
                    syncSuper(origPersonId, origDepId, delPersonIds);
                } catch (Exception ex) {
                    LOGGER.error("syncSuperError", ex);
                }
            }

        }
    }

    private void syncSuper(Long origPersonId, Long origDepId, List<Long> delPersonIds) {

        // Uses the employee's user id; if none is found (0) nothing is synced.
        Map<String, List<Long>> personIdMap = new HashMap<>();
        personIdMap.put("person", Collections.singletonList(origPersonId));
        Long userId = getUserIdOrPersonId(origPersonId, personIdMap, "user", null);
        if (userId == 0L) {
            return;
        }
        List<Map<String, Object>> postionList = UserServiceHelper.getPosition(Collections.singletonList(userId));
        if (!CollectionUtils.isEmpty(postionList)) {
            // Each position entry of the user is keyed by department id joined with the position
            // name, and maps to the superior user id. A missing name joins as the text null on
            // both sides of the lookup.
            Map<String, Long> groupMap = new HashMap<>(postionList.size());
            for (Map<String, Object> postList : postionList) {
                List<Map<String, Object>> entityList = (List<Map<String, Object>>) postList.get("entryentity");
                for (Map<String, Object> postMap : entityList) {
                    Object depDy = postMap.get("dpt");
                    long orgId = 0;
                    long superUserId = 0;
                    String localeValue = null;
                    if (depDy instanceof DynamicObject) {
                        DynamicObject depDy1 = (DynamicObject) depDy;
                        orgId = depDy1.getLong("id");
                    }
                    Object postLang = postMap.get("position");
                    if (postLang instanceof OrmLocaleValue) {
                        OrmLocaleValue postLocalValue = (OrmLocaleValue) postLang;
                        localeValue = postLocalValue.getLocaleValue();
                    }
                    Object supDy = postMap.get("superior");
                    if (supDy instanceof DynamicObject) {
                        DynamicObject dynamicObject = (DynamicObject) supDy;
                        superUserId = dynamicObject.getLong("id");
                    }
                    groupMap.put(orgId + localeValue, superUserId);
                }
            }

            // Finds the employee's current position relation and rebuilds the same key, using the
            // position name from hbpm_positionhr, or the standard position name from
            // hbpm_stposition when the position id is 0.
            DynamicObject[] empposerel = getEmpposerel(origDepId);
            if (HRArrayUtils.isNotEmpty(empposerel)) {
                String localeValue = null;
                DynamicObject empPose = empposerel[0];
                long adminOrgId = empPose.getLong("adminorg");
                long positionLong = empPose.getLong("position");
                if (positionLong == 0L) {
                    positionLong = empPose.getLong("stdposition");
                    localeValue = getPostDy("hbpm_stposition", positionLong);
                } else {
                    localeValue = getPostDy("hbpm_positionhr", positionLong);
                }
                Long superId = groupMap.get(adminOrgId + localeValue);
                // 换成现任
                Long personId = getUserIdOrPersonId(superId, personIdMap, "person", superId);
                // 保留原始上级
                if (!delPersonIds.contains(personId)) {
                    return;
                }
            }
        }
        // 同步用户信息
        AttacheHandlerService.getInstance().sendChangeInfoSyncToSysUser(Collections.singletonList(origPersonId));

    }

    private String getPostDy(String entityName, long pkId) {
        HRBaseServiceHelper postHelper = new HRBaseServiceHelper(entityName);
        QFilter qFilter = new QFilter("id", "=", pkId);
        // Returns the position name, or null when no row has that id.
        DynamicObject postDy = postHelper.queryOriginalOne("id,name", new QFilter[]{qFilter});
        if (postDy != null) {
            return postDy.getString("name");
        }
        return null;
    }

    private Long getUserIdOrPersonId(Long key, Map<String, List<Long>> personIdMap, String field, Long superId) {
        Map<String, Object> userMap;
        // In person mode the superior user id is converted to a person id and data.person is read.
        // Otherwise the person map is converted to user ids and the entry for key is read as
        // data[key].user. Any failed or missing step leaves the result at 0.
        if ("person".equals(field)) {
            userMap = (Map<String, Object>) HRMServiceHelper.invokeHRMPService("hrpi", "IHRPIPersonService",
                    "getPersonModelIdByUserId", new Object[]{superId});
        } else {
            userMap = (Map<String, Object>)
                    HRMServiceHelper.invokeHRMPService("hrpi", "IHRPIPersonService",
                            "getUserIdByPersonInfo", new Object[]{personIdMap});
        }

        Long userId = 0L;
        if (!HRMapUtils.isEmpty(userMap)) {
            if ((Boolean) userMap.get("success")) {
                Object retObj = userMap.get("data");
                if (retObj instanceof Map) {
                    Map<String, Object> retDataMap = (Map<String, Object>) retObj;
                    if ("person".equals(field)) {
                        userId = (Long) retDataMap.get(field);
                    } else {
                        Object retDtaObj = retDataMap.get(key);
                        if (retDtaObj instanceof Map) {
                            Map<String, Object> dataMap = (Map<String, Object>) retDtaObj;
                            userId = (Long) dataMap.get(field);
                        }
                    }
                }
            }
        }
        return userId;
    }

    /**
     * 将多余人员设置为结束数据
     *
     * @param delPersonIds
     */
    private Map<String, DynamicObjectCollection> handleDelSuperior(List<Long> delPersonIds) {
        Map<String, DynamicObjectCollection> retMap = new HashMap<>(16);
        // No removed superiors gives an empty map, which the caller treats as nothing to end.
        if (delPersonIds.size() == 0) {
            return retMap;
        }
        DynamicObject repTypeDy = (DynamicObject) this.getModel().getValue("reporttype");
        long reportTypeId = repTypeDy.getLong("id");
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Long origDepId = HRJSONUtils
                .getLongValOfCustomParam(formShowParameter.getCustomParam("depemp"));
        QFilter qFilter = new QFilter("depemp", "=", origDepId);
        // Loads complete rows (loadAll 1) for the removed superiors of this type and department
        // employee, since these rows are changed and saved back.
        DynamicObject[] effDys = queryEffectDys(delPersonIds, reportTypeId, "superior", "in", qFilter,
                "1");
        if (effDys != null && effDys.length != 0) {
            HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hrpi_empsuprel");
            DynamicObjectCollection rtDys = new DynamicObjectCollection();
            for (DynamicObject effDy : effDys) {
                // The ending row gets status 2, an end date of today and a system end date of
                // tomorrow; what is returned is the sendDy object filled by the inherited
                // setCopyUpdateDy, not the loaded row.
                effDy.set("businessstatus", "2");
                effDy.set("enddate", HspmDateUtils.getMidnight());
                // 添加当前日期+1
                effDy.set("sysenddate", HRDateTimeUtils.addDay(HspmDateUtils.getMidnight(), 1L));
                DynamicObject dy = serviceHelper.generateEmptyDynamicObject();
                DynamicObject sendDy = serviceHelper.generateEmptyDynamicObject();
                setCopyUpdateDy(dy, null, sendDy, null, effDy);
                rtDys.add(sendDy);
            }
            if (rtDys.size() > 0) {
                retMap.put("hrpi_empsuprel", rtDys);
            }
            return retMap;
        }
        // When no effective rows match, null is returned instead of an empty map; the caller
        // checks for null before merging.
        return null;
    }


    /**
     * 将页面的数据创建出来
     *
     * @param personIds
     * @return java.util.Map<java.lang.String, kd.bos.dataentity.entity.DynamicObjectCollection>
     */
    private Map<String, DynamicObjectCollection> handleAddSuperior(List<Long> personIds,
                                                                   FormShowParameter formShowParameter,
                                                                   Date startDate) {
        Map<String, DynamicObjectCollection> retMap = new HashMap<>(16);
        if (personIds.size() == 0) {
            return retMap;
        }
        DynamicObjectCollection rtDys = new DynamicObjectCollection();
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hrpi_empsuprel");
        // The superiors' primary, current, effective position relations are read from
        // hrpi_empposorgrel; if a person has more than one, the first one wins.
        DynamicObject[] mainFiles =
                getBatchPrimaryErmanFile("person.id,employee.id,cmpemp.id,depemp.id,adminorg.id,position.id," +
                        "stdposition.id,darkposition.id", personIds);
        Map<Long, DynamicObject> personModelMap = Arrays.stream(mainFiles).collect(Collectors.toMap(appDy ->
                appDy.getLong("person.id"), appDy -> appDy, (v1, v2) -> v1));
        // Dark position ids are looked up in hbpm_positionhr together with the regular position
        // ids, so both can supply a work role.
        List<Long> postIds = Arrays.stream(mainFiles).filter(dy ->
                        dy.getLong("position.id") != 0L)
                .map(dy -> (dy.getLong("position.id"))).collect(Collectors.toList());
        List<Long> stfPostIds = Arrays.stream(mainFiles).filter(dy ->
                        dy.getLong("darkposition.id") != 0L)
                .map(dy -> (dy.getLong("darkposition.id"))).collect(Collectors.toList());
        if (stfPostIds.size() > 0) {
            postIds.addAll(stfPostIds);
        }
        Long origPersonId = HRJSONUtils.getLongValOfCustomParam(formShowParameter.getCustomParam("person"));
        Long origDepId = HRJSONUtils
                .getLongValOfCustomParam(formShowParameter.getCustomParam("depemp"));
        Long origEmpId = HRJSONUtils.getLongValOfCustomParam(formShowParameter.getCustomParam("employee"));
        Map<Long, DynamicObject> postMap = getBaseDataMap(postIds, "hbpm_positionhr");
        // A selected superior without a primary position relation gets no row and is only logged.
        for (Long superiorId : personIds) {
            DynamicObject fileDy = personModelMap.get(superiorId);
            if (fileDy == null) {
                LOGGER.info("handleAddSuperiorMainFileIsEmpty:", superiorId);
                continue;
            }
            DynamicObject dbDy = serviceHelper.generateEmptyDynamicObject();
            Object typeObj = this.getModel().getValue("reporttype");
            if (typeObj instanceof DynamicObject) {
                DynamicObject typeDy = (DynamicObject) typeObj;
                dbDy.set("reporttype", typeDy.getLong("id"));
            }
            dbDy.set("person", origPersonId);
            dbDy.set("employee", origEmpId);
            dbDy.set("depemp", origDepId);
            dbDy.set("businessstatus", "1");
            // The old-layout edit passes the original start date; add passes null and uses the
            // page date.
            if (startDate == null) {
                dbDy.set("startdate", this.getModel().getValue("startdate"));
            } else {
                dbDy.set("startdate", startDate);
            }
            // New rows stay open to the system maximum date; if getting that date fails, the error
            // is logged and the dates stay unset.
            try {
                dbDy.set("enddate", HRDateTimeUtils.getSysMaxDate());
                dbDy.set("sysenddate", HRDateTimeUtils.getSysMaxDate());
            } catch (Exception exc) {
                LOGGER.error("handleAddSuperior", exc);
            }
            // 上级相关
            long supIds = fileDy.getLong("person.id");
            long postId = fileDy.getLong("position.id");
            // When the position id is 0 the dark position is used, and the superior role is filled
            // only when that position has a row in hbpm_positionhr.
            if (postId == 0) {
                postId = fileDy.getLong("darkposition.id");
            }
            DynamicObject roleDy = postMap.get(postId);
            if (roleDy == null) {
                LOGGER.info(MessageFormat.format("handleAddSuperiorSuperEmpty--{0}",
                        origPersonId));
            } else {
                dbDy.set("superiorrole", roleDy.getLong("workrole"));
            }
            dbDy.set("iscurrentversion", "1");
            dbDy.set("superiordepemp", fileDy.get("depemp.id"));
            dbDy.set("superior", supIds);
            dbDy.set("superioremployee", fileDy.get("employee.id"));
            dbDy.set("superioradminorg", fileDy.get("adminorg.id"));
            dbDy.set("initstatus", "2");
            rtDys.add(dbDy);
        }
        if (rtDys.size() > 0) {
            retMap.put("hrpi_empsuprel", rtDys);
        }
        return retMap;
    }

    /**
     * 根据部门员工ID查询部门员工
     *
     * @param depEmpId
     * @return kd.bos.dataentity.entity.DynamicObject
     */
    private DynamicObject queryDepempDy(Long depEmpId) {
        // Returns the current, effective department-employee row with its start date, or null when
        // there is none.
        HRBaseServiceHelper depHelper = new HRBaseServiceHelper("hrpi_depemp");
        QFilter initFilter = new QFilter("initstatus", "=", "2");
        QFilter dataFilter = new QFilter("datastatus", "=", "1");
        QFilter curFilter = new QFilter("iscurrentversion", "=", "1");
        QFilter depFilter = new QFilter("id", "=", depEmpId);
        return depHelper.queryOne("id,startdate",
                new QFilter[]{depFilter, initFilter, dataFilter, curFilter});
    }

    /**
     * 根据档案ID查询档案
     *
     * @param erManFileIds
     * @return kd.bos.dataentity.entity.DynamicObject[]
     */
    private DynamicObject[] queryManFileDys(List<Long> erManFileIds) {
        HRBaseServiceHelper fileHelper = new HRBaseServiceHelper("hspm_ermanfile");
        QFilter qFilter = new QFilter("id", "in", erManFileIds);
        // Returns person.id and depemp.id for each file id found; ids with no file are dropped.
        return fileHelper.queryOriginalArray("person.id,depemp.id", new QFilter[]{qFilter});
    }

    /**
     * 根据部门员工ID查询主任职档案
     *
     * @param depEmpIds
     * @return kd.bos.dataentity.entity.DynamicObject[]
     */
    private DynamicObject[] queryMainFileDys(Set<Long> depEmpIds) {
        // Maps department-employee ids to their effective current file records. Callers use the id
        // and depemp.id fields.
        HRBaseServiceHelper fileHelper = new HRBaseServiceHelper("hspm_ermanfile");
        QFilter statusFilter = new QFilter("businessstatus", "=", "1");
        QFilter dataFilter = new QFilter("datastatus", "=", "1");
        QFilter initFilter = new QFilter("initstatus", "=", "2");
        QFilter depFilter = new QFilter("depemp", "in", depEmpIds);
        QFilter curFilter = new QFilter("iscurrentversion", "=", "1");
        return fileHelper.query("depemp.id,id", new QFilter[]{depFilter, statusFilter,
                curFilter, initFilter, dataFilter});
    }

    /**
     * 部门员工当前版本的汇报关系数据
     *
     * @param depEmpId
     * @return kd.bos.dataentity.entity.DynamicObject[]
     */
    private DynamicObject[] queryEffectReportDys(Long depEmpId, QFilter qFilter) {
        HRBaseServiceHelper supHelper = new HRBaseServiceHelper("hrpi_empsuprel");
        QFilter initFilter = new QFilter("initstatus", "=", "2");
        QFilter dataFilter = new QFilter("datastatus", "=", "1");
        QFilter curFilter = new QFilter("iscurrentversion", "=", "1");
        // Any extra filter is ANDed to the department-employee filter. Without one, rows of every
        // business status for the current version are returned.
        QFilter depFilter = new QFilter("depemp", "=", depEmpId);
        if (qFilter != null) {
            depFilter.and(qFilter);
        }
        return supHelper.query("id,reporttype,startdate,enddate,superior.name,businessstatus",
                new QFilter[]{depFilter, curFilter, initFilter, dataFilter});
    }

    /**
     * 根据部门员工ID或上级和汇报关系类型筛选有效数据
     *
     * @param origDepId
     * @param reportType
     * @param filterField
     * @return kd.bos.dataentity.entity.DynamicObject[]
     */
    private DynamicObject[] queryEffectDys(List<Long> origDepId, Long reportType,
                                           String filterField, String cpStr, QFilter dFilter, String loadAll) {
        HRBaseServiceHelper supHelper = new HRBaseServiceHelper("hrpi_empsuprel");
        QFilter depFilter = null;
        // For depemp only the first id of the list is used, compared with cpStr. For superior the
        // whole list is used and dFilter is ANDed. Any other field name returns null.
        if ("depemp".equals(filterField)) {
            depFilter = new QFilter(filterField, cpStr, origDepId.get(0));
        } else if ("superior".equals(filterField)) {
            depFilter = new QFilter(filterField, cpStr, origDepId);
            depFilter.and(dFilter);
        }
        if (depFilter == null) {
            return null;
        }
        QFilter reportTypeFilter = new QFilter("reporttype", "=", reportType);
        // Always limited to effective rows: business status 1, current version, init status 2,
        // data status 1.
        QFilter statusFilter = new QFilter("businessstatus", "=", "1");
        QFilter curFilter = new QFilter("iscurrentversion", "=", "1");
        QFilter initFilter = new QFilter("initstatus", "=", "2");
        QFilter dataFilter = new QFilter("datastatus", "=", "1");
        // loadAll 1 loads complete objects that can be modified and saved; any other value returns
        // only the listed fields.
        if ("1".equals(loadAll)) {
            return supHelper.loadDynamicObjectArray(new QFilter[]{
                    depFilter, reportTypeFilter, statusFilter, curFilter, initFilter, dataFilter});
        } else {
            return supHelper.query("description,startdate,enddate,sysenddate,superior,reporttype,"
                            + "businessstatus,boid,bsed,bsled,datastatus,iscurrentversion,superiordepemp",
                    new QFilter[]{depFilter, reportTypeFilter, statusFilter, curFilter, initFilter, dataFilter});
        }
    }

    public static DynamicObject[] getEmpposerel(Long depId) {
        // Reads the current relation of a department employee with its admin org and position ids,
        // in any business status.
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hrpi_empposorgrel");
        QFilter empQf = new QFilter("depemp", "=", depId);
        //获取最新的数据
        QFilter currentQf = new QFilter("iscurrentversion", "=", "1");
        // 入职状态
        QFilter initFilter = new QFilter("initstatus", "=", "2");
        QFilter dataFilter = new QFilter("datastatus", "=", "1");
        return serviceHelper.queryOriginalArray("id,adminorg,position,stdposition",
                new QFilter[]{empQf, currentQf, initFilter, dataFilter});
    }

    public static DynamicObject[] getBatchPrimaryErmanFile(String props, List<Long> personIds) {
        // Despite its name this reads hrpi_empposorgrel, not a file entity: the primary,
        // effective, current relations of the given persons, with the requested props.
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hrpi_empposorgrel");
        QFilter bussQf = new QFilter("businessstatus", "=", "1");
        //获取主
        QFilter primaryStatusQf = new QFilter("isprimary", "=", "1");
        QFilter empQf = new QFilter("person.id", "in", personIds);
        //获取最新的数据
        QFilter currentQf = new QFilter("iscurrentversion", "=", "1");
        // 入职状态
        QFilter initFilter = new QFilter("initstatus", "=", "2");
        QFilter dataFilter = new QFilter("datastatus", "=", "1");
        return serviceHelper.queryOriginalArray(props,
                new QFilter[]{bussQf, empQf, primaryStatusQf, currentQf, initFilter, dataFilter});
    }


    /**
     * Maps each id to its row with the workrole field.
     */
    public static Map<Long, DynamicObject> getBaseDataMap(List<Long> postIds, String entityName) {
        HRBaseServiceHelper postHelper = new HRBaseServiceHelper(entityName);
        QFilter qFilter = new QFilter("id", "in", postIds);
        DynamicObject[] dynamicObjects =
                postHelper.queryOriginalArray("id,workrole", new QFilter[]{qFilter});
        return buildDataMap(dynamicObjects);
    }

    private static Map<Long, DynamicObject> buildDataMap(DynamicObject[] employeeDys) {
        // A null or empty array gives an empty map; a duplicate id keeps the first row.
        if (employeeDys != null && employeeDys.length > 0) {
            return Arrays.stream(employeeDys).collect(
                    Collectors.toMap(appDy -> appDy.getLong("id"), appDy -> appDy, (v1, v2) -> v1)
            );
        }
        return new HashMap<>(16);
    }


    /**
     * 处理新老模型
     */
    @Override
    protected Map<String, Object> diffDialogOrForm() {
        // Adds the version flag and card settings to the parent's map. mapnewversion is set to 1
        // when cachenewversion is missing, is not a string, or is an empty string.
        Map<String, Object> spMap = super.diffDialogOrForm();
        Object newVerObj = spMap.get("cachenewversion");
        if (newVerObj instanceof String) {
            String newVer = (String) newVerObj;
            if (HRStringUtils.isEmpty(newVer)) {
                spMap.put("mapnewversion", "1");
            }
        } else {
            spMap.put("mapnewversion", "1");
        }
        // 单独配置
        if (!isNewVersion(spMap)) {
            spMap.put("specialcard", "specialcard");
        } else {
            spMap.put("specialcard", "newspecialcard");
            spMap.put("pleanwidth", "50%");
        }
        return spMap;
    }

    /**
     * 是否新版本
     *
     * @param diffMap
     */
    private boolean isNewVersion(Map<String, Object> diffMap) {
        // Both inputs default to 1: mapnewversion overrides one when it is a string, and the
        // formnewversion custom parameter overrides the other when it is not empty. Only both
        // being 1 means new; for example, formnewversion 0 gives the old layout. Before a view
        // exists only the map counts.
        String mapVersionInfo = "1";
        String cacheVersionInfo = "1";
        Object newVerObj = diffMap.get("mapnewversion");
        if (newVerObj instanceof String) {
            mapVersionInfo = (String) diffMap.get("mapnewversion");
        }
        if (getView() != null) {
            String oldVer = (String) getView().getFormShowParameter().getCustomParam("formnewversion");
            if (HRStringUtils.isNotEmpty(oldVer)) {
                cacheVersionInfo = oldVer;
            }
        }
        return "1".equals(mapVersionInfo) && "1".equals(cacheVersionInfo);
    }


    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        String name = beforeF7SelectEvent.getProperty().getName();
        // The employee's own person cannot be picked as their superior.
        if ("superior".equals(name) || "superior_1010".equals(name)) {
            Long origPersonId = HRJSONUtils.getLongValOfCustomParam(formShowParameter.getCustomParam("person"));
            QFilter filter = new QFilter("id", "!=", origPersonId);
            beforeF7SelectEvent.getCustomQFilters().add(filter);
        } else if ("reporttype".equals(name)) {
            // Report types that already have an effective row for this department employee are
            // left out of the list, which keeps a new relation from duplicating an existing type.
            Long depEmpId = HRJSONUtils.getLongValOfCustomParam(formShowParameter.getCustomParam("depemp"));
            // 有效的值
            QFilter statusFilter = new QFilter("businessstatus", "=", "1");
            DynamicObject[] repDys = queryEffectReportDys(depEmpId, statusFilter);
            if (HRArrayUtils.isNotEmpty(repDys)) {
                Set<Long> repIds = Arrays.stream(repDys).map(dy -> dy.getLong(REPORTTYPE_ID))
                        .collect(Collectors.toSet());
                QFilter filter = new QFilter("id", "not in", repIds);
                beforeF7SelectEvent.getCustomQFilters().add(filter);
            }
        } else if ("newsuperior".equals(name) || "newsuperior_1010".equals(name)) {
            // Cascaded pickers list only effective files whose labor relation period is
            // CommonConstants.ON_PRD, leave out the employee's own files cached under fileids, and
            // then get the data-permission filters.
            List<QFilter> customQFilters = beforeF7SelectEvent.getCustomQFilters();
            QFilter filter = new QFilter("businessstatus", "=", "1");
            customQFilters.add(filter);
            QFilter pFilter = new QFilter("empentrel.labrelstatusprd.id", "=", CommonConstants.ON_PRD);
            customQFilters.add(pFilter);
            String fileCachedStr = this.getView().getPageCache().get("fileids");
            if (HRStringUtils.isEmpty(fileCachedStr)) {
                return;
            }
            List<Long> fileIds = (List<Long>) SerializationUtils.fromJsonString(fileCachedStr, List.class);
            if (!CollectionUtils.isEmpty(fileIds)) {
                QFilter idFilter = new QFilter("id", "not in", fileIds);
                customQFilters.add(idFilter);
            }
            queryLat(beforeF7SelectEvent, "affiliateadminorg", "affiliateadminorg");
            queryLat(beforeF7SelectEvent, "empgroup", "empgroup");
            queryLat(beforeF7SelectEvent, "managingscope", "hbsscmpemp");
        }
    }

    /**
     * 添加数据权限过滤
     *
     * @param beforeF7SelectEvent
     */
    private void queryLat(BeforeF7SelectEvent beforeF7SelectEvent, String perField,
                          String dbField) {
        // 数据间需要处理组织权限
        if ("affiliateadminorg".equals(perField)) {
            AuthorizedOrgResult result =
                    ErManFileQfilter.getAdminOrgAuth("hspm_erfilequery", perField);
            if (result != null && !result.isHasAllOrgPerm()) {
                QFilter filter1 = new QFilter(dbField, "in", result.getHasPermOrgs());
                beforeF7SelectEvent.getCustomQFilters().add(filter1);
            }
        } else {
            DimValueResult fieldMapQFilter =
                    ErManFileQfilter.getFieldMapQFilter("hspm_erfilequery", perField);
            // Other dimensions add no filter when the user has full access. Otherwise the
            // permitted value ids are parsed as longs, skipping empty strings, and applied as an
            // in filter on dbField; a non-numeric value makes parseLong throw.
            if (fieldMapQFilter.isAll()) {
                return;
            }
            Set<String> dimValues = fieldMapQFilter.getDimValueIds();
            if (dimValues.size() > 0) {
                Set<Long> pkIds = new HashSet<>(dimValues.size());
                for (String dimValue : dimValues) {
                    if (HRStringUtils.isNotEmpty(dimValue)) {
                        pkIds.add(Long.parseLong(dimValue));
                    }
                }
                if (!CollectionUtils.isEmpty(pkIds)) {
                    QFilter filter = new QFilter(dbField, "in", pkIds);
                    beforeF7SelectEvent.getCustomQFilters().add(filter);
                }
            }
        }
    }

    /**
     * 剔除不符合劳动关系状态的上级人员
     *
     * @param afterF7SelectEvent
     */
    @Override
    public void afterF7Select(AfterF7SelectEvent afterF7SelectEvent) {
        super.afterF7Select(afterF7SelectEvent);
        Control source = (Control) afterF7SelectEvent.getSource();
        // 字段名
        String name = source.getKey();
        // Selections from controls that are not entity properties are ignored.
        if (!this.getModel().getDataEntityType().getProperties().containsKey(name)) {
            return;
        }
        if ("superior".equals(name) || "superior_1010".equals(name)) {
            DynamicObjectCollection collection = this.getModel().getDataEntity()
                    .getDynamicObjectCollection(name);
            if (collection == null || collection.size() == 0) {
                return;
            }
            Set<Object> collect = collection.stream().map(dynamicObject -> dynamicObject
                            .getDynamicObject("fbasedataid").get("id"))
                    .collect(Collectors.toSet());
            // Finds picked persons whose latest current employee record has a labor relation
            // period other than HspmCommonConstants.NUMBER_1010_ID. Those persons are then removed
            // from the selection, while persons without such a record stay.
            QFilter empFilter = new QFilter("laborrelstatus.labrelstatusprd", "!=",
                    HspmCommonConstants.NUMBER_1010_ID);
            QFilter idFilter = new QFilter("person.id", "in", collect);
            QFilter lastRecordFilter = new QFilter("islatestrecord", "=", "1");
            QFilter versionFilter = new QFilter("iscurrentversion", "=", "1");
            QFilter dataFilter = new QFilter("datastatus", "=", "1");
            DynamicObject[] objects =
                    employeeHelper.query("person.id", new QFilter[]{empFilter, idFilter,
                            versionFilter, lastRecordFilter, QFilterUtil.getInitStatusFinish(), dataFilter});
            if (objects != null && objects.length > 0) {
                Set<Long> longSet = Arrays.stream(objects).map(dy -> dy.getLong("person.id")).collect(Collectors.toSet());
                Iterator<DynamicObject> iterator = collection.iterator();
                while (iterator.hasNext()) {
                    DynamicObject next = iterator.next();
                    long aLong = next.getDynamicObject("fbasedataid").getLong("id");
                    if (longSet.contains(aLong)) {
                        iterator.remove();
                    }
                }
                // The reduced collection is written back and the control is refreshed only when
                // some person was removed.
                this.getModel().setValue(name, collection);
                this.getView().updateView(name);
            }
        }
    }
}
