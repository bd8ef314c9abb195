/*
 * Drives the dialog form that adds, adjusts or edits one employee's job relationship record
 * (hrpi_empjobrel). While binding, it caches the personal-change action restrictions and fills new
 * records with defaults from the primary position record and the latest record with businessstatus
 * "1"; edit and view modes load the stored values instead. Field changes cascade from business
 * unit to job, from job to the level and grade schemes, and from each scheme to its level or
 * grade. Lookups are narrowed by those choices and by the cached restrictions. The save button is
 * checked in beforeClick and then again in click, which adds a record, closes the previous record
 * and adds a new one, or updates a record, and then binds the attachments. The page cache carries
 * state between these steps.
 */
package kd.hr.hspm.formplugin.web.schedule.draw.dialogform;

import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.OrgProp;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.DateEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRDynamicObjectUtils;
import kd.hr.hbp.common.util.HRJSONUtils;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hspm.business.infogroup.InfoGroupFieldHelper;
import kd.sdk.hr.hpfs.business.perchg.bizentity.PerChgBizResult;
import kd.sdk.hr.hspm.business.service.AttacheHandlerService;
import kd.sdk.hr.hspm.common.constants.HspmCommonConstants;
import kd.sdk.hr.hspm.common.enums.FieldTypeEnum;
import kd.sdk.hr.hspm.common.utils.BusinessUtils;
import kd.sdk.hr.hspm.common.utils.HspmDateUtils;
import kd.sdk.hr.hspm.common.utils.ParamAnalysisUtil;
import kd.sdk.hr.hspm.common.utils.PropertyHelper;
import kd.hr.hspm.formplugin.web.schedule.absbase.AbstractFormDrawEdit;

/**
 * Form plugin for the job relationship dialog. It also handles F7 lookups so that it can narrow
 * base-data choices by the business unit, the job, the schemes and the personal-change
 * restrictions.
 */
public class EmpJobRelEditPlugin extends AbstractFormDrawEdit implements BeforeF7SelectListener {

    private static final Log LOGGER = LogFactory.getLog(EmpJobRelEditPlugin.class);
    //当操作型事务下发变更字段时,此处需要和其中的字段保有一份限制,来控件是否只读
    private static final Set<String> FILTER_FIELD_OF_HRPI_EMPEJOBREL = Collections.unmodifiableSet(Sets.newHashSet(
            "hrbu", "joblevel", "jobgrade", "job", "variationtype", "company", "adminorg", "position",
            "employee", "businessstatus", "jobscm", "jobclass", "jobfamily", "jobseq",
            "joblevelscm", "jobgradescm"));
    /**
     * Separator used to split the comma-separated valrange id lists in getValueRangeOfField. The
     * field set above decides which lookup keys addActionChangeQFilter considers; keys outside it
     * are never restricted by the cached personal-change data.
     */
    private static final String separator = ",";
    /**
     * 业务模型实体对应的HRBaseServiceHelper
     */
    private static final HRBaseServiceHelper EMPEJOBREL_HELPER = new HRBaseServiceHelper("hrpi_empjobrel");
    /**
     * Used only by findPrimaryEmpposorgrel, which reads company and adminorg defaults from the
     * employee's current primary position record.
     */
    private static final HRBaseServiceHelper EMPPOSORGREL_HELPER = new HRBaseServiceHelper("hrpi_empposorgrel");

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Only the save button gets a click listener here, so beforeClick and click do their
        // validation and saving for that button.
        this.addClickListeners(new String[] { "btnsave" });
    }

    @Override
    public void beforeBindData(EventObject eventObject) {
        super.beforeBindData(eventObject);
        // Runs first so that the restriction data is already in the page cache when a lookup is
        // opened later. A failure only shows a notification and binding goes on.
        getActionPersonalChangeAndCached();
        DateEdit endDate = (DateEdit) this.getControl("enddate");
        if (null != endDate) {
            // Caps the end-date picker at the same maximum end date that new records use when they
            // are open-ended.
            endDate.setMaxDate(HspmDateUtils.getMaxEndDate());
        }
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        //判断操作状态
        if (!OperationStatus.EDIT.equals(formShowParameter.getStatus()) && !OperationStatus.VIEW.equals(formShowParameter.getStatus())) {
            // New-record path only: company and adminorg are copied from the primary position
            // record before any job defaults are applied.
            setRedundancyField();
            //获取从前端传递过来的分组插拔信息
            Map<String, Object> params = ParamAnalysisUtil.getParams(this.getView().getFormShowParameter());
            // 分组信息
            List<Map<String, Object>> groups = ParamAnalysisUtil.getGroups(params);
            // Only the first group of the group/field configuration passed by the caller is
            // examined. With no groups or no fields, no job or date defaults are filled.
            if (!CollectionUtils.isEmpty(groups)) {
                //分组下的字段信息
                List<Map<String, Object>> fields = ParamAnalysisUtil.getFields(groups.get(0));
                if (!CollectionUtils.isEmpty(fields)) {
                    //查找最新生效的任职记录
                    DynamicObject recentlyDy = this.findRecentlyEffective();
                    // 最新生效的任职记录不为空时，带出其业务单元和职务
                    if (!HRObjectUtils.isEmpty(recentlyDy)) {
                        // The business unit comes from the recent job's createorg and not from the
                        // recent record's own hrbu. The job is copied as it is.
                        copyRecentDyInfo(recentlyDy);
                    }
                    // Runs after the copy so that it reads the copied job and fills the schemes,
                    // the job classification fields and the long name from it.
                    this.jobRelationInfo();
                    //业务单元为空时职务不可编辑
                    changeEditStatus(new String[] { "job" });
                    // Must follow jobRelationInfo: the schemes it has just set decide whether
                    // joblevel and jobgrade can be edited.
                    this.setEditWhenJoblevelscmAndJobgradescm();
                    // Looks for the enddate entry in the first group's field list to see whether
                    // the configuration marks it as not editable.
                    Optional<Map<String, Object>> opt = fields.stream()
                            .filter(val -> "enddate".equals(val.get("number")))
                            .findFirst();
                    if (opt.isPresent()) {
                        Map<String, Object> field = opt.get();
                        // Only an explicit FALSE counts. A missing or null isedit leaves the end
                        // date editable and writes nothing to the cache.
                        if (Boolean.FALSE.equals(field.get("isedit"))) {
                            //如果分组插拔中的isedit字段是false，则带出最大结束日期并将结束日期设置为只读
                            List<String> cacheFieldList = new ArrayList<>(2);
                            cacheFieldList.add("enddate");
                            // Saves the list of fixed fields and, under "enddate", the maximum end
                            // date formatted and prefixed with "0_". These are saved under the
                            // page-cache keys "fieldlist" and "enddate".
                            this.getPageCache().put("fieldlist", SerializationUtils.toJsonString(cacheFieldList));
                            this.getPageCache().put("enddate", "0" + "_" + HRDateTimeUtils.format(HspmDateUtils.getMaxEndDate()));
                        }
                    }
                    // 开始日期默认值
                    Optional<Map<String, Object>> startDateOpt = fields.stream()
                            .filter(val -> "startdate".equals(val.get("number")))
                            .findFirst();
                    // The start date is defaulted only when the configuration lists a startdate
                    // field.
                    if (startDateOpt.isPresent()) {
                        // A recent record that ends before the maximum end date means the new
                        // record starts the day after it. For example, if the recent record ends
                        // on day D, startdate becomes D+1. A record that ends at the maximum date,
                        // or has no end date, gives no default here.
                        Optional.ofNullable(recentlyDy).ifPresent(empJobRel -> {
                            Date endDate1 = empJobRel.getDate("enddate");
                            if (endDate1 != null && endDate1.before(HspmDateUtils.getMaxEndDate())) {
                                //任职关系开始日期默认取值：最新生效任职记录结束日期+1天
                                setValueIfExist("startdate", HspmDateUtils.addDay(endDate1, 1L));
                            }
                        });
                        // Falls back to today at midnight when no recent-record default was
                        // written. getValueIfExist also returns null when the entity has no
                        // startdate property.
                        if (getValueIfExist("startdate") == null) {
                            //任职关系开始日期默认取值：当前日期
                            setValueIfExist("startdate", HspmDateUtils.getMidnight(new Date()));
                        }
                    }
                }
            }
        } else {
            //编辑、查看状态下从数据库带出值
            setValueFromDb(formShowParameter, "hrpi_empjobrel", null);
            //把基础面的附件带出
            this.setAttachment(this.getPageMappingFormId(), this.getAttachmentKey());
            // Edit and view modes do not run jobRelationInfo, so the long name is recomputed here
            // separately from the stored job.
            this.setJobClassLongName();
        }
        // Clears the changed flag so that the defaults and loaded values written during binding do
        // not count as user edits.
        this.getModel().setDataChanged(false);
    }

    /**
     * Looks up the job class long name for the current job id, using the job's bsed as the
     * effective date. An empty or missing service result writes null. Returns early when the form
     * has no job field or the job is empty.
     */
    private void setJobClassLongName() {
        DynamicObject dy = getModel().getDataEntity();
        if (!isFieldExist("job")) {
            return;
        }
        DynamicObject jobDy = dy.getDynamicObject("job");
        if (HRObjectUtils.isEmpty(jobDy)) {
            return;
        }
        long jobId = jobDy.getLong("id");
        List<Long> jobIds = new ArrayList<>();
        jobIds.add(jobId);
        Map<Long, String> invokeSelectJobClassResultMap = invokeSelectJobClass(jobIds, jobDy.getDate("bsed"));
        setValueIfExist("jobclasslongname", CollectionUtils.isEmpty(invokeSelectJobClassResultMap) ? null : invokeSelectJobClassResultMap.get(jobId));
    }

    /**
     * Asks the attachment handler service for the personal-change configuration of the
     * job-relationship action id. On success, its data is stored as JSON under
     * "hspm_empjobrel_dg", where addActionChangeQFilter reads it.
     */
    private void getActionPersonalChangeAndCached() {
        Map<String, Object> params = new HashMap<>(2);
        Long empJobRelActionId = BusinessUtils.queryEmpJobRelActionId();
        params.put("chgActionId", empJobRelActionId);
        Map<String, Object> resultMap = null;
        try {
            resultMap = AttacheHandlerService.getInstance().getActionPersonalChange(params);
            // A result whose "success" is null fails to unbox here. That exception falls into the
            // catch block below, like any service exception, and shows the generic error message.
            if ((Boolean) resultMap.get("success")) {
                this.getPageCache().put("hspm_empjobrel_dg", SerializationUtils.toJsonString(resultMap.get("data")));
            } else {
                this.getView().showErrorNotification((String) resultMap.get("errorMsg"));
            }
            LOGGER.info("getActionPersonalChangeAndCached#chgActionId={},resultMap={}", SerializationUtils.toJsonString(params), resultMap);
        } catch (Exception exception) {
            LOGGER.error("getActionPersonalChangeAndCached is exception:", exception);
            this.getView().showErrorNotification(ResManager.loadKDString("调用操作型事务查询服务异常，请联系管理员。", "EmpJobRelEditPlugin_8",
                    "hr-hspm-formplugin", new Object[0]));
        }
    }

    /**
     * 根据最新生效的任职记录带出任职关系的业务单元和职务
     *
     * @param recentlyDy 最新生效的任职记录
     */
    private void copyRecentDyInfo(final DynamicObject recentlyDy) {
        DynamicObject jobDy = recentlyDy.getDynamicObject("job");
        if (!HRObjectUtils.isEmpty(jobDy)) {
            //给人员任职关系实体的业务单元和对应的职务赋值
            DynamicObject dataEntity = getModel().getDataEntity();
            // The business unit is taken from the job's creating organisation so that hrbu and job
            // stay consistent, since job lookups are filtered by createorg = hrbu.
            if (PropertyHelper.existProperty(dataEntity, "hrbu")) {
                setValueIfExist("hrbu", jobDy.getDynamicObject("createorg"));
            }

            if (PropertyHelper.existProperty(dataEntity, "job")) {
                setValueIfExist("job", jobDy);
            }
        }
    }

    /**
     * Enables joblevel only when joblevelscm has a value, and jobgrade only when jobgradescm has a
     * value. Fields whose scheme property is missing from the entity keep their current enabled
     * state.
     */
    private void setEditWhenJoblevelscmAndJobgradescm() {
        DynamicObject dynamicObject = this.getModel().getDataEntity();
        //若人员任职关系实体有本字段
        if (PropertyHelper.existProperty(dynamicObject, "joblevelscm")) {

            DynamicObject joblevelscm = dynamicObject.getDynamicObject("joblevelscm");
            //设置joblevel字段的状态是否可编辑，若存在joblevelscm则可编辑
            boolean isEditable = !HRObjectUtils.isEmpty(joblevelscm);
            this.getView().setEnable(isEditable, new String[] { "joblevel" });
        }

        if (PropertyHelper.existProperty(dynamicObject, "jobgradescm")) {
            //设置jobgrade字段的状态是否可编辑，若存在jobgradescm则可编辑
            DynamicObject jobgradescm = dynamicObject.getDynamicObject("jobgradescm");
            boolean isEditable = !HRObjectUtils.isEmpty(jobgradescm);
            this.getView().setEnable(isEditable, new String[] { "jobgrade" });
        }
    }

    /**
     * 根据业务单元是否为空设置字段的可编辑状态
     *
     * @param fields 字段标识
     */
    private void changeEditStatus(String... fields) {

        DynamicObject dynamicObject = this.getModel().getDataEntity();

        if (PropertyHelper.existProperty(dynamicObject, "hrbu")) {
            DynamicObject hrBuDy = dynamicObject.getDynamicObject("hrbu");
            //有hrbu的时候，可编辑
            boolean isEditable = !HRObjectUtils.isEmpty(hrBuDy);
            this.getView().setEnable(isEditable, fields);
        }
    }

    /**
     * Fills company and adminorg from the employee's primary position record. The query is skipped
     * when neither field is on the form, and nothing is written when no primary record is found.
     */
    private void setRedundancyField() {
        DynamicObject dynamicObject = this.getModel().getDataEntity();
        if (!PropertyHelper.existProperty(dynamicObject, "company") && !PropertyHelper.existProperty(dynamicObject, "adminorg")) {
            return;
        }

        DynamicObject primaryEmpposorgrel = findPrimaryEmpposorgrel();
        if (primaryEmpposorgrel != null) {
            if (PropertyHelper.existProperty(dynamicObject, "company")) {
                setValueIfExist("company", primaryEmpposorgrel.get("company"));
            }
            if (PropertyHelper.existProperty(dynamicObject, "adminorg")) {
                setValueIfExist("adminorg", primaryEmpposorgrel.get("adminorg"));
            }
        }
    }

    /**
     * Validation before the save click. An overly long job class long name is cleared first, and
     * then required fields are checked. Setting cancel here keeps click from running.
     */
    @Override
    public void beforeClick(BeforeClickEvent evt) {
        super.beforeClick(evt);
        //若实体里有jobclasslongname
        if (this.isFieldExist("jobclasslongname")) {
            String jobName = (String) this.getModel().getValue("jobclasslongname");
            if (HRStringUtils.isNotEmpty(jobName)) {
                //数据长度大于2000，置空
                if (jobName.length() > 2000) {
                    this.getModel().setValue("jobclasslongname", null);
                }
            }
        }

        // Runs after the long-name clean-up, so a long name that was just cleared counts as empty
        // if that field is required.
        validateFieldMust(evt);
    }

    /**
     * Walks every field of the hrpi_empjobrel metadata except bsed and enddate. Each required
     * field that is either missing from the form entity or null is collected into one message, and
     * the save is cancelled. Separately, the save is cancelled when neither joblevel nor jobgrade
     * is on the form.
     */
    private void validateFieldMust(BeforeClickEvent evt) {
        StringBuilder err = new StringBuilder();
        int count = 0;
        // The metadata of the stored entity is used, not the form's own, so fields that are
        // required in storage but missing from this form layout are reported too.
        Map<String, IDataEntityProperty> fields = MetadataServiceHelper.getDataEntityType("hrpi_empjobrel").getAllFields();
        for (Map.Entry<String, IDataEntityProperty> field : fields.entrySet()) {
            String key = field.getKey();
            IDataEntityProperty value = field.getValue();
            if ("bsed".equals(key) || "enddate".equals(key)) {
                continue;
            }
            boolean isMust = InfoGroupFieldHelper.getMustInput(value);
            if (!isMust) {
                continue;
            }

            //如果是必填项就进行后续处理
            LocaleString displayName = value.getDisplayName();
            String localeValue = displayName.getLocaleValue();
            // A required field that the form does not contain is reported the same way as one left
            // empty. The user is told to add it to the page.
            boolean existField = getModel().getDataEntity().containsProperty(key);
            //为false的话使用户提示错误信息，字段必填
            if (!existField) {
                count++;
                err.append(localeValue);
                if (count > 1) {
                    err.append("、");
                }

                continue;
            }
            Object value1 = this.getModel().getValue(key);
            // Only null counts as missing here. An empty string or a zero value passes this check.
            if (Objects.isNull(value1)) {
                count++;
                err.append(localeValue);
                if (count > 1) {
                    err.append("、");
                }
            }
        }

        // The localized suffix is added once, after all the field names, and the save is
        // cancelled.
        if (HRStringUtils.isNotEmpty(err.toString())) {
            err.append(ResManager.loadKDString("为必填字段，需要添加到页面且值不可为空", "EmpJobRelEditPlugin_9",
                    "hr-hspm-formplugin", new Object[0]));
            evt.setCancel(true);
            this.getView().showTipNotification(err.toString());
        }
        DynamicObject dataEntity = getModel().getDataEntity();
        // This check does not depend on the required-field loop. Its tip can appear alongside the
        // one above, and each of them cancels the save.
        if (!PropertyHelper.existProperty(dataEntity, "joblevel") && !PropertyHelper.existProperty(dataEntity, "jobgrade")) {
            //若不存在字段，则提示用户
            this.getView().showTipNotification(ResManager.loadKDString("职级和职等至少需要添加一个字段到页面，职级和职等至少填一个",
                    "EmpJobRelEditPlugin_10", "hr-hspm-formplugin", new Object[0]));
            //阻止保存动作
            evt.setCancel(true);
        }
    }

    /**
     * Handles the save after beforeClick has passed. It validates the dates and the level/grade
     * fields, then saves according to the "cus_status" custom parameter. "cus_addnew" either
     * adjusts or adds. "cus_edit" updates and then runs the post-save handling. Any other status
     * saves nothing.
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control source = (Control) evt.getSource();
        //若点击了保存按钮
        if (HRStringUtils.equals("btnsave", source.getKey())) {
            FormShowParameter formShowParameter = this.getView().getFormShowParameter();
            String status = (String) formShowParameter.getCustomParam("cus_status");

            // Short-circuit order: if the date check fails, the level/grade check does not run, so
            // only one error message is shown.
            if (!this.checkDate() || !this.checkJoblevelAndJobgrade()) {
                return;
            }

            //若是新增
            if ("cus_addnew".equals(status)) {
                DynamicObject dataEntity = this.getModel().getDataEntity();
                DynamicObject recentlyEffectiveDy;
                //调整操作且存在最新生效的任职记录时，结束上一段任职记录
                if ("button_adjust".equals(formShowParameter.getCustomParam("opKey")) && !HRObjectUtils.isEmpty(recentlyEffectiveDy = this.findRecentlyEffective())) {
                    // adjust returns null when the new start date is rejected. saveAttachment then
                    // only logs and returns.
                    Map<String, Object> objectMap = this.adjust(recentlyEffectiveDy, dataEntity);
                    this.saveAttachment(objectMap);
                } else {
                    // Plain add path. The operateBeforeAddAttachData override below fills the
                    // status, variation type and end dates on the rows built from this entity.
                    Map<String, Object> result = this.addAttachData("hrpi_empjobrel", this.getView(), dataEntity, true);
                    this.saveAttachment(result);
                }
            } else if ("cus_edit".equals(status)) {
                //否则是编辑时
                Map<String, Object> result = this.updateAttachData("hrpi_empjobrel", this.getView(), true, null);
                // Post-save handling runs only when the update reports success. It receives the
                // edited record's "pkid" custom parameter.
                if ((Boolean) result.get("success")) {
                    Object pkId = this.getView().getFormShowParameter().getCustomParam("pkid");
                    this.successAfterSave(pkId, result, this.getAttachmentKey(), this.getPageMappingFormId());
                }
            }
        }
    }

    /**
     * Binds the page attachments to the newly created job relationship record. It takes the change
     * record id from the save result, fetches that change's detail rows from the hpfs
     * personal-change service, and picks the idafter of the hrpi_empjobrel row with chgmode "0".
     * Each missing or failed step logs a message and returns without saving attachments.
     */
    private void saveAttachment(Map<String, Object> objectMap) {
        if (objectMap == null) {
            LOGGER.info("objectMap isnull");
            return;
        }
        if (!(Boolean) objectMap.get("success")) {
            LOGGER.info("objectMap isfail");
            return;
        }
        PerChgBizResult perChgBizResultData = (PerChgBizResult) objectMap.get("data");
        if (perChgBizResultData == null) {
            LOGGER.info("perChgBizResultData isnull");
            return;
        }
        // recordId
        Long recordId = perChgBizResultData.getRecordId();
        // A record id of 0 is treated the same as a missing one.
        if (recordId == null || recordId == 0L) {
            LOGGER.info("recordId isnull");
            return;
        }
        // The detail result is nested: result.data is a map whose own "data" entry holds the list
        // of change rows.
        Map<String, Object> result = (Map) HRMServiceHelper.invokeHRService("hpfs", "IHPFSPersonChgService", "getChgInfoDetailByRecordId", new Object[] { recordId });
        if (!(Boolean) result.get("success")) {
            LOGGER.info("getChgInfoDetailByRecordId isfail");
            return;
        }
        HashMap data = (HashMap) result.get("data");
        if (data == null) {
            LOGGER.info("getChgInfoDetailByRecordId data is null");
            return;
        }
        ArrayList<HashMap> arrayList = (ArrayList) data.get("data");
        if (arrayList == null || arrayList.size() == 0) {
            LOGGER.info("getChgInfoDetailByRecordId arrayList is null");
            return;
        }
        // Keeps only rows for this entity with chgmode "0" and collects their idafter values.
        // Other entities affected by the same change are ignored.
        Set<Object> newIds = arrayList.stream().filter(arg -> arg.get("entity").equals("hrpi_empjobrel") && arg.get("chgmode").equals("0"))
                .map(arg -> arg.get("idafter")).collect(Collectors.toSet());
        if (newIds == null || newIds.size() == 0) {
            LOGGER.info("newIds is null");
            return;
        }
        // Takes the first id the set yields, cast to Long, as the owner of the attachments.
        this.saveAttachments(this.getPageMappingFormId(), (Long) newIds.toArray()[0], this.getAttachmentKey());
    }

    /**
     * 检查Joblevel、Jobgrade
     *
     * @return bool
     */
    private boolean checkJoblevelAndJobgrade() {
        DynamicObject dataEntity = this.getModel().getDataEntity();

        //如果实体里面都不包含职级和职等, 则直接返回true，不做后续校验
        if (!PropertyHelper.existProperty(dataEntity, "joblevel") && !PropertyHelper.existProperty(dataEntity, "jobgrade")) {
            return true;
        }

        // Only jobgrade is on the form, so jobgrade must be filled.
        if (!PropertyHelper.existProperty(dataEntity, "joblevel")) {
            //若职等为空，则提示用户并返回false
            if (HRObjectUtils.isEmpty(dataEntity.getDynamicObject("jobgrade"))) {
                this.setOrClearMaxDate("0");
                this.getView().showErrorNotification(ResManager.loadKDString("职等不能为空。", "EmpJobRelEditPlugin_4",
                        "hr-hspm-formplugin", new Object[0]));
                return false;
            }
        } else if (!PropertyHelper.existProperty(dataEntity, "jobgrade")) {
            if (HRObjectUtils.isEmpty(dataEntity.getDynamicObject("joblevel"))) {
                this.setOrClearMaxDate("0");
                this.getView().showErrorNotification(ResManager.loadKDString("职级不能为空。", "EmpJobRelEditPlugin_5",
                        "hr-hspm-formplugin", new Object[0]));
                return false;
            }
        } else {
            // Both level and grade are on the form. If either scheme field exists, at least one
            // scheme must be filled before a level or grade can count.
            if (PropertyHelper.existProperty(dataEntity, "joblevelscm") || PropertyHelper.existProperty(dataEntity, "jobgradescm")) {
                //如果职级、职等方案都没填，提示先选择职级方案或职等方案
                if (this.getValueIfExist("joblevelscm") == null && this.getValueIfExist("jobgradescm") == null) {
                    this.setOrClearMaxDate("0");
                    this.getView().showErrorNotification(ResManager.loadKDString("请先选择职级方案或职等方案。",
                            "EmpJobRelEditPlugin_7", "hr-hspm-formplugin", new Object[0]));
                    return false;
                }
            }

            //两者都为空
            if (HRObjectUtils.isEmpty(dataEntity.getDynamicObject("jobgrade")) && HRObjectUtils.isEmpty(dataEntity.getDynamicObject("joblevel"))) {
                this.setOrClearMaxDate("0");
                this.getView().showErrorNotification(ResManager.loadKDString("职级和职等不能同时为空。",
                        "EmpJobRelEditPlugin_6", "hr-hspm-formplugin", new Object[0]));
                return false;
            }
        }
        return true;
    }

    /**
     * Runs before an update is saved. If the start date has changed from the value recorded in
     * propertyChanged, the employee's current record with businessstatus "2" and the latest end
     * date gets a copy added to the save batch, with its end date set to the day before the new
     * start date.
     */
    @Override
    protected void operateBeforeUpdateAttachData(Map<String, DynamicObjectCollection> attachMap) {
        super.operateBeforeUpdateAttachData(attachMap);
        DynamicObjectCollection dynamicObjects = attachMap.get("hrpi_empjobrel");
        //获取任职开始日期
        Date startDate = HspmDateUtils.getMidnight(dynamicObjects.get(0).getDate("startdate"));
        String startDateStr = this.getView().getPageCache().get("startdate");
        // The check passes only when the cache holds the original date in yyyy-MM-dd. If the cache
        // holds " " (original empty) or nothing at all (start date never changed), the strings
        // differ and the code goes on.
        if (HRDateTimeUtils.format(startDate, "yyyy-MM-dd").equals(startDateStr)) {
            //任职的任职开始日期未变
            return;
        }

        //任职的任职开始日期变了
        QFilter qFilter = new QFilter("employee", "=", this.getEmployee()).and("iscurrentversion", "=", Boolean.TRUE).and("businessstatus", "=", "2");
        // Loads current-version records with businessstatus "2" for the employee. getEmployee
        // throws when the employee custom parameter is missing.
        DynamicObject[] dyArray = EMPEJOBREL_HELPER.loadDynamicObjectArray(new QFilter[] { qFilter });
        if (dyArray != null && dyArray.length > 0) {
            DynamicObject recentDy = dyArray[0];
            // Keeps the record with the latest end date. A null date on either side never replaces
            // the current choice, so the first record wins ties and null cases.
            for (int index = 1; index < dyArray.length; index++) {
                Date date = recentDy.getDate("enddate");
                Date date2 = dyArray[index].getDate("enddate");
                if (date != null && date2 != null && date.before(date2)) {
                    recentDy = dyArray[index];
                }
            }
            //设置历史记录的结束日期为当前任职的任职开始日期-1天
            DynamicObject updateDy = EMPEJOBREL_HELPER.generateEmptyDynamicObject();
            HRDynamicObjectUtils.copy(recentDy, updateDy);
            // For example, a new start on day D gives the previous record an end date of D-1.
            Date newEndDate = HRDateTimeUtils.addDay(startDate, -1L);
            updateDy.set("enddate", newEndDate);
            dynamicObjects.add(updateDy);
        }
    }

    /**
     * Runs before a new record is saved. Every hrpi_empjobrel row in the batch gets businessstatus
     * "1", the 101240 variation type constant, the maximum end date when none is set, and the
     * system maximum date as sysenddate.
     */
    @Override
    protected void operateBeforeAddAttachData(Map<String, DynamicObjectCollection> attachMap) {
        super.operateBeforeAddAttachData(attachMap);
        DynamicObjectCollection dynamicObjects = attachMap.get("hrpi_empjobrel");
        if (!CollectionUtils.isEmpty(dynamicObjects)) {
            dynamicObjects.forEach(val -> {
                val.set("businessstatus", "1");
                val.set("variationtype", HspmCommonConstants.VARIATION_TYPE_101240);
                if (val.getDate("enddate") == null) {
                    val.set("enddate", HspmDateUtils.getMaxEndDate());
                }

                val.set("sysenddate", HRDateTimeUtils.getSysMaxDate());
            });
        }
    }

    /**
     * 调动
     *
     * @param recentlyEffectiveDy 最近人员任职关系（当前生效的）
     * @param newDy               当前页面的人员任职关系
     */
    private Map<String, Object> adjust(DynamicObject recentlyEffectiveDy, DynamicObject newDy) {

        // A missing startdate field or value falls back to now. The result is truncated to
        // midnight so that the comparisons work on whole days.
        Date startDate = null;
        if (PropertyHelper.existProperty(newDy, "startdate")) {
            startDate = newDy.getDate("startdate");
        }
        if (startDate == null) {
            startDate = new Date();
        }
        startDate = HspmDateUtils.getMidnight(startDate);

        Date startDate2 = recentlyEffectiveDy.getDate("startdate");

        //startDate2不早于startDate，直接返回
        if (startDate2 != null && HspmDateUtils.getMidnight(startDate2).compareTo(startDate) >= 0) {
            this.setOrClearMaxDate("0");
            this.getView().showTipNotification(ResManager.loadKDString("同一职位通道下，开始日期必须晚于上一段职级职等开始日期，请重新选择。",
                    "EmpJobRelEditPlugin_1", "hr-hspm-formplugin", new Object[0]));
            return null;
        }

        //构建新增的任职记录
        DynamicObjectCollection dynamicObjects = new DynamicObjectCollection();
        // Builds the attachment map around the given collection, so rows added to dynamicObjects
        // afterwards are saved with the new record. The new record sits at index 0.
        Map<String, DynamicObjectCollection> attachMap = this.buildAddSingleAttachData("hrpi_empjobrel", this.getView(), newDy, dynamicObjects, null);
        DynamicObject dynamicObject = dynamicObjects.get(0);
        dynamicObject.set("businessstatus", "1");
        dynamicObject.set("variationtype", HspmCommonConstants.VARIATION_TYPE_101240);
        dynamicObject.set("startdate", startDate);
        if (dynamicObject.getDate("enddate") == null) {
            dynamicObject.set("enddate", HspmDateUtils.getMaxEndDate());
        }

        dynamicObject.set("sysenddate", HRDateTimeUtils.getSysMaxDate());
        DynamicObject updateDy = EMPEJOBREL_HELPER.generateEmptyDynamicObject();
        // The previous record is reloaded by primary key before it is copied, so the closing row
        // is built from the stored record and not from the queried instance.
        recentlyEffectiveDy = EMPEJOBREL_HELPER.loadSingle(recentlyEffectiveDy.getPkValue());
        HRDynamicObjectUtils.copy(recentlyEffectiveDy, updateDy);
        updateDy.set("enddate", HRDateTimeUtils.addDay(startDate, -1L));
        // The closed previous record gets businessstatus "2", the same status that
        // operateBeforeUpdateAttachData looks for.
        updateDy.set("businessstatus", "2");
        dynamicObjects.add(updateDy);
        return AttacheHandlerService.getInstance().invokeSaveOrUpdate(this.getView(), attachMap, true, "hrpi_empjobrel", "-1");
    }

    /**
     * 查找最新任职记录
     *
     */
    private DynamicObject findRecentlyEffective() {
        QFilter employeQFilter = new QFilter("employee", "=", this.getEmployee()).and("iscurrentversion", "=", Boolean.TRUE);
        QFilter statusFilter = new QFilter("businessstatus", "=", "1");
        return EMPEJOBREL_HELPER.loadDynamicObject(new QFilter[] { employeQFilter, statusFilter });
    }

    /**
     * 查找主任职信息
     */
    private DynamicObject findPrimaryEmpposorgrel() {
        // Finds the employee's current-version position record that has isprimary "1".
        // setRedundancyField uses it for the company and adminorg defaults.
        QFilter employeQFilter = new QFilter("employee", "=", this.getEmployee()).and("iscurrentversion", "=", Boolean.TRUE);
        QFilter primaryFilter = new QFilter("isprimary", "=", "1");
        return EMPPOSORGREL_HELPER.loadDynamicObject(new QFilter[] { employeQFilter, primaryFilter });
    }

    /**
     * Reads the employee id from the form's custom parameters. A missing or zero id is logged and
     * raised as a business exception, which stops any query that depends on it.
     */
    private Long getEmployee() {
        Long employee = HRJSONUtils.getLongValOfCustomParam(this.getView().getFormShowParameter().getCustomParam("employee"));
        if (employee != null && employee != 0L) {
            return employee;
        } else {
            LOGGER.error("employee is null");
            throw new KDBizException(ResManager.loadKDString("数据异常", "EmpJobRelEditPlugin_0",
                    "hr-hspm-formplugin", new Object[0]));
        }
    }

    /**
     * Applies dependent changes: date checks, job cascades, clearing after a business unit change
     * and scheme-driven enablement. In edit mode it also records the original start date for
     * operateBeforeUpdateAttachData.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs args) {
        super.propertyChanged(args);
        String key = args.getProperty().getName();

        //编辑状态下，保存更改之前的值
        if (OperationStatus.EDIT.equals(this.getView().getFormShowParameter().getStatus()) && "startdate".equals(key)) {
            Date oldValue = (Date) args.getChangeSet()[0].getOldValue();
            IPageCache pageCache = this.getView().getPageCache();
            if (oldValue == null) {
                pageCache.put("startdate", " ");
            } else if (pageCache.get("startdate") == null) {
                pageCache.put("startdate", HRDateTimeUtils.format(oldValue, "yyyy-MM-dd"));
            }

        }

        //开始日期和结束日期字段更改时，校验日期
        if ("startdate".equals(key) || "enddate".equals(key)) {
            // The result is ignored here. The check only reports the error right away; click runs
            // it again before saving.
            this.checkDate();
        } else if ("job".equals(key)) {
            this.jobRelationInfo();
        } else if ("hrbu".equals(key)) {
            //设置依赖于hrbu的字段状态和值
            this.setValueIfExist("job", null);
            //若业务单元改变，则清空方案
            this.setValueIfExist("joblevelscm", null);
            this.setValueIfExist("jobgradescm", null);
            // After a business unit change, the job and schemes are cleared and then enabled or
            // disabled depending on whether a unit is now set, because their lookups are filtered
            // by that unit.
            this.changeEditStatus(new String[] { "job", "joblevelscm", "jobgradescm" });
        } else if ("joblevelscm".equals(key) || "jobgradescm".equals(key)) {
            // A changed scheme makes its level or grade invalid, so that value is cleared after
            // the enablement is refreshed.
            this.setEditWhenJoblevelscmAndJobgradescm();

            if ("joblevelscm".equals(key)) {
                this.setValueIfExist("joblevel", null);
            }
            if ("jobgradescm".equals(key)) {
                this.setValueIfExist("jobgrade", null);
            }
        }
    }

    //根据职务带出相关信息
    private void jobRelationInfo() {
        DynamicObject dy = getModel().getDataEntity();
        if (!isFieldExist("job")) {
            return;
        }
        DynamicObject jobDy = dy.getDynamicObject("job");
        if (HRObjectUtils.isEmpty(jobDy)) {
            setValueIfExist("jobgradescm", null);
            setValueIfExist("joblevelscm", null);
            this.changeEditStatus(new String[] { "jobgradescm", "joblevelscm" });
            setValueIfExist("jobscm", null);
            setValueIfExist("jobseq", null);
            setValueIfExist("jobfamily", null);
            setValueIfExist("jobclass", null);
        } else {
            long jobId = jobDy.getLong("id");
            //职务、职务序列、职位序列、方案
            Map<String, Object> invokeResult = invokeSelectJobHisinfo(Collections.singletonList(jobId));
            // The service result counts only when its code is the Integer 200 and its data is
            // non-empty. Anything else clears both schemes but leaves their enabled state
            // unchanged.
            if (!CollectionUtils.isEmpty(invokeResult) && invokeResult.get("code") instanceof Integer && invokeResult.get("code").equals(200) && !CollectionUtils.isEmpty((Collection) invokeResult.get("data"))) {
                List<Map<String, Object>> data = (List<Map<String, Object>>) invokeResult.get("data");
                Map<String, Object> jobInfo = data.get(0);

                //职务中维护了职等方案、职级方案时带出并只读，否则清空并可编辑
                long jobGradeScmId = (Long) jobInfo.get("jobgradescmid");
                long jobLevelScmId = (Long) jobInfo.get("joblevelscmid");
                // A scheme id above zero means the job defines that scheme, so it is filled in and
                // locked. Otherwise it is cleared and unlocked for the user to choose.
                if (jobGradeScmId > 0) {
                    setValueIfExist("jobgradescm", jobGradeScmId);
                    this.getView().setEnable(Boolean.FALSE, new String[]{"jobgradescm"});
                } else {
                    setValueIfExist("jobgradescm", null);
                    this.getView().setEnable(Boolean.TRUE, new String[]{"jobgradescm"});
                }

                if (jobLevelScmId > 0) {
                    setValueIfExist("joblevelscm", jobLevelScmId);
                    this.getView().setEnable(Boolean.FALSE, new String[]{"joblevelscm"});
                } else {
                    setValueIfExist("joblevelscm", null);
                    this.getView().setEnable(Boolean.TRUE, new String[]{"joblevelscm"});
                }
            } else {
                setValueIfExist("jobgradescm", null);
                setValueIfExist("joblevelscm", null);
            }

            setValueIfExist("jobscm", jobDy.getDynamicObject("jobscm"));
            setValueIfExist("jobseq", jobDy.getDynamicObject("jobseq"));
            setValueIfExist("jobfamily", jobDy.getDynamicObject("jobfamily"));
            setValueIfExist("jobclass", jobDy.getDynamicObject("jobclass"));
            // Level and grade are cleared because their allowed ranges depend on the job (see
            // beforeF7Select).
            setValueIfExist("joblevel", null);
            setValueIfExist("jobgrade", null);

            //查询职务的职务族+职务序列+职务名称
            List<Long> jobIds = new ArrayList<>();
            jobIds.add(jobId);
            Map<Long, String> invokeSelectJobClassResultMap = invokeSelectJobClass(jobIds, jobDy.getDate("bsed"));
            setValueIfExist("jobclasslongname", CollectionUtils.isEmpty(invokeSelectJobClassResultMap) ? null : invokeSelectJobClassResultMap.get(jobId));
        }
    }

    /**
     * 检查日期
     */
    private boolean checkDate() {
        DynamicObject dy = this.getModel().getDataEntity();
        if (PropertyHelper.existProperty(dy, "startdate") && PropertyHelper.existProperty(dy, "enddate")) {
            Date startDate = dy.getDate("startdate");
            Date endDate = dy.getDate("enddate");
            // Checks the order of start and end first. The future-start check applies only when
            // that order is valid or the end date is empty.
            if (startDate != null && endDate != null && startDate.after(endDate)) {
                //结束日期应晚于开始日期
                this.setOrClearMaxDate("0");
                this.getView().showErrorNotification(ResManager.loadKDString("结束日期应晚于开始日期。", "EmpJobRelEditPlugin_2",
                        "hr-hspm-formplugin", new Object[0]));
                return false;
            } else if (startDate != null && startDate.after(new Date())) {
                this.setOrClearMaxDate("0");
                this.getView().showErrorNotification(ResManager.loadKDString("开始时间应早于当前日期。", "EmpJobRelEditPlugin_3",
                        "hr-hspm-formplugin", new Object[0]));
                return false;
            }
            return true;
        }
        return true;
    }

    /**
     * 返回职务表信息
     *
     * @param jobIds 职务id
     * @return 调用结果
     */
    public Map<String, Object> invokeSelectJobHisinfo(List<Long> jobIds) {
        return (Map<String, Object>) HRMServiceHelper.invokeBizService("hrmp", "hbjm", "IHBJMHisVerService", "selectJobHisinfo", new Object[] { jobIds, new Date() });
    }

    /**
     * 根据职务id和生效日期获取职务类完整名称
     *
     * @param boids 职务id
     * @param bsed  生效日期
     * @return 职务id与职务类完整名称的映射
     */
    private Map<Long, String> invokeSelectJobClass(List<Long> boids, Date bsed) {
        return (Map<Long, String>) HRMServiceHelper.invokeBizService("hrmp", "hbjm", "IHBJMJobClassService", "getJobClassLongNameByJobAndBsed", new Object[] { boids, bsed });
    }

    /**
     * Narrows F7 lookups. Job and scheme lookups are limited to the selected business unit. Level
     * and grade lookups are limited to the job's range, or else to the selected scheme. Cached
     * personal-change restrictions are applied last and can lock the field.
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        super.beforeF7Select(beforeF7SelectEvent);
        BasedataEdit basedataEdit = (BasedataEdit)beforeF7SelectEvent.getSource();
        String key = basedataEdit.getKey();
        IFormView view = this.getView();
        // 筛选出业务基础数据
        QFilter qFilter = null;
        // Without a business unit, no organisation filter is added, so the lookup is not narrowed
        // by unit.
        if ("job".equals(key) || "joblevelscm".equals(key) || "jobgradescm".equals(key)) {
            DynamicObject hrBuDy = (DynamicObject)this.getValueIfExist("hrbu");
            if (hrBuDy != null) {
                qFilter = new QFilter("createorg", "=", hrBuDy.getLong("id"));
            }
        }
        if ("joblevel".equals(key)) {
            DynamicObject job = (DynamicObject)this.getValueIfExist("job");
            List<Long> jobLevelIdList = new ArrayList<>();
            if (job != null) {
                //查询职务通道中的职级范围
                //id集合
                List<Long> boids = Collections.singletonList(job.getLong("id"));
                Map<String, Object> result = (Map<String, Object>)HRMServiceHelper.invokeBizService("hrmp", "hbjm", "IHBJMJobLevelGradeService", "getJobLevelRangeByJobId", new Object[] { boids, new Date() });
                Integer code = (Integer)result.get("code");
                String errMsg = (String)result.get("ErrMsg");
                // On a non-200 code, the error is logged and the list stays empty, so the filter
                // falls back to the scheme.
                if (code.intValue() != 200) {
                    LOGGER.error(String.format("EmpJobRelEditPlugin#beforeF7Select IHBJMJobLevelGradeService.getJobLevelRangeByJobId error!, msg: %s", errMsg));
                }else {
                    List<Map<String, Object>> data = (List<Map<String, Object>>) result.get("data");
                    for (Map<String, Object> dataMap : data) {
                        List<Map<String, Object>> jobLevelRange = (List<Map<String, Object>>) dataMap.get("jobLevelRange");
                        for (Map<String, Object> jobLevelRangeMap : jobLevelRange) {
                            Long jobLevelId = (Long) jobLevelRangeMap.get("jobLevelId");
                            jobLevelIdList.add(jobLevelId);
                        }
                    }
                }
            }

            LOGGER.info("EmpJobRelEditPlugin#beforeF7Select IHBJMJobLevelGradeService.getJobLevelRangeByJobId jobLevelIdList: {}", jobLevelIdList);
            // 如果通道中有职级范围，则只显示通道内的范围，否则按职级方案过滤
            if (!jobLevelIdList.isEmpty()) {
                qFilter = new QFilter("id", "in", jobLevelIdList);
            } else {
                DynamicObject joblevelscm = (DynamicObject)this.getValueIfExist("joblevelscm");
                if (joblevelscm != null) {
                    qFilter = new QFilter("joblevelscm", "=", joblevelscm.getLong("id"));
                }
            }
        }

        if ("jobgrade".equals(key)) {
            DynamicObject job = (DynamicObject)this.getValueIfExist("job");
            List<Long> jobGradeIdList = new ArrayList<>();
            if (job != null) {
                //查询职务通道中的职等范围
                //id集合
                List<Long> boids = Collections.singletonList(job.getLong("id"));
                Map<String, Object> result = (Map<String, Object>)HRMServiceHelper.invokeBizService("hrmp", "hbjm", "IHBJMJobLevelGradeService", "getJobGradeRangeByJobId", new Object[] { boids, new Date() });
                Integer code = (Integer)result.get("code");
                String errMsg = (String)result.get("ErrMsg");
                if (code.intValue() != 200) {
                    LOGGER.error(String.format("EmpJobRelEditPlugin#beforeF7Select IHBJMJobLevelGradeService.getJobGradeRangeByJobId error!, msg: %s", errMsg));
                }else {
                    List<Map<String, Object>> data = (List<Map<String, Object>>) result.get("data");
                    for (Map<String, Object> dataMap : data) {
                        List<Map<String, Object>> jobGradeRange = (List<Map<String, Object>>) dataMap.get("jobGradeRange");
                        for (Map<String, Object> jobGradeRangeMap : jobGradeRange) {
                            Long jobGradeId = (Long) jobGradeRangeMap.get("jobGradeId");
                            jobGradeIdList.add(jobGradeId);
                        }
                    }
                }
            }
            LOGGER.info("EmpJobRelEditPlugin#beforeF7Select IHBJMJobLevelGradeService.getJobGradeRangeByJobId jobGradeIdList: {}", jobGradeIdList);
            // 如果通道中有职等范围，则只显示通道内的范围，否则按职等方案过滤
            if (!jobGradeIdList.isEmpty()) {
                qFilter = new QFilter("id", "in", jobGradeIdList);
            } else {
                DynamicObject jobgradescm = (DynamicObject)this.getValueIfExist("jobgradescm");
                if (jobgradescm != null) {
                    qFilter = new QFilter("jobgradescm", "=", jobgradescm.getLong("id"));
                }
            }
        }
        // For every organisation property on the entity, the business unit lookup gets the same
        // two custom parameters. Setting them more than once has the same effect as setting them
        // once.
        if ("hrbu".equals(key)) {
            MainEntityType dataEntityType = this.getView().getModel().getDataEntityType();
            DataEntityPropertyCollection properties = dataEntityType.getProperties();
            properties.forEach(entityProperty -> {
                if (!(entityProperty instanceof OrgProp)) {
                    return;
                }
                beforeF7SelectEvent.getFormShowParameter().setCustomParam("orgFuncId", "21");
                beforeF7SelectEvent.getFormShowParameter().setCustomParam("orgViewSchemeNumber", "21");
            });
        }
        ListShowParameter listShowParameter = (ListShowParameter)beforeF7SelectEvent.getFormShowParameter();
        List<QFilter> qFilterList = listShowParameter.getListFilterParameter().getQFilters();
        // Null means there is no restriction for this key, and only the filter built above
        // applies.
        Map<String, QFilter> qFilterMap = this.addActionChangeQFilter(key);
        if (qFilterMap != null) {
            QFilter valueFixedFilter = qFilterMap.get("valuefixed");
            // A fixed value adds its id filter, cancels the lookup and disables the field, so the
            // user cannot pick anything else.
            if (valueFixedFilter != null) {
                qFilterList.add(valueFixedFilter);
                beforeF7SelectEvent.setCancel(true);
                view.setEnable(Boolean.FALSE, new String[] { key });
                return;
            }
            QFilter valueRangeFilter = qFilterMap.get("valrange");
            if (valueRangeFilter != null) {
                qFilterList.add(valueRangeFilter);
            }
            QFilter valueRangeTagFilter = qFilterMap.get("valrange_tag");
            if (valueRangeTagFilter != null) {
                qFilterList.add(valueRangeTagFilter);
            }
            // A chgtype entry always cancels the lookup and disables the field. A null entry also
            // clears the field's value; otherwise a filter pinned to the latest record's value is
            // added.
            if (qFilterMap.containsKey("chgtype")) {
                QFilter valueChgTypeFilter = qFilterMap.get("chgtype");
                if (valueChgTypeFilter == null) {
                    setModelEmptyVal(key);
                    beforeF7SelectEvent.setCancel(true);
                    view.setEnable(Boolean.FALSE, new String[] { key });
                    return;
                }
                qFilterList.add(valueChgTypeFilter);
                beforeF7SelectEvent.setCancel(true);
                view.setEnable(Boolean.FALSE, new String[] { key });
                return;
            }
        }
        // Reached only when no restriction returned early. In that case the business unit, range
        // or scheme filter is added to the list.
        if (qFilter != null) {
            qFilterList.add(qFilter);
        }
    }

    /**
     * Builds restriction filters for one lookup key from the cached personal-change data. Returns
     * null when nothing is cached, when the entity section or the key's entry is missing, or when
     * the key is not in the allowed field set.
     */
    private Map<String, QFilter> addActionChangeQFilter(String key) {
        //查询操作型事务服务获取的人事变动过滤器的存储表达式map
        Map<String, QFilter> qFilterMap = new HashMap<>(16);
        String dataString = getPageCache().get("hspm_empjobrel_dg");
        LOGGER.info("traceId={},addActionChangeQFilter#dataString={}", RequestContext.get().getTraceId(), dataString);
        if (HRStringUtils.isEmpty(dataString)) {
            return null;
        }

        Map<String, Map<String, Map<String, Object>>> data = (Map<String, Map<String, Map<String, Object>>>) SerializationUtils.fromJsonString(dataString, Map.class);
        Map<String, Map<String, Object>> empJobRelMap = data.get("hrpi_empjobrel");
        LOGGER.info("traceId={},addActionChangeQFilter#empJobRelMap={}", RequestContext.get().getTraceId(), empJobRelMap);
        if (CollectionUtils.isEmpty(empJobRelMap) || !FILTER_FIELD_OF_HRPI_EMPEJOBREL.contains(key)) {
            return null;
        }
        Map<String, Object> resultMap = empJobRelMap.get(key);
        if (CollectionUtils.isEmpty(resultMap)) {
            return null;
        }
        String limitType = (String) resultMap.get("limittype");
        LOGGER.info("addActionChangeQFilter#limitType={}", limitType);
        // limittype "0" gives value-range filters and "1" gives change-type handling. Any other
        // value returns null, so no restriction applies.
        switch (limitType) {
            case "0":
                return this.getValueRangeOfField(resultMap, qFilterMap, key);
            case "1":
                return this.getValueByChgType(resultMap, qFilterMap, key);
            default:
                break;
        }
        return null;
    }

    /**
     * Change types "0" and "2" pin the lookup to the value on the latest record, if that record
     * has one. Type "1" stores a null marker under "chgtype" that beforeF7Select turns into
     * clearing and locking. Other types leave the map empty, so no restriction applies.
     */
    private Map<String, QFilter> getValueByChgType(Map<String, Object> resultMap,Map<String, QFilter> qFilterMap,  final String key) {
        String chgType = (String) resultMap.get("chgtype");
        if (HRStringUtils.isNotEmpty(chgType)) {
            switch (chgType) {
                case "0":
                case "2":
                    //从人员最新生效的任职记录获取值
                    DynamicObject recentlyEffective = this.findRecentlyEffective();
                    LOGGER.info("getValueByChgType#recentlyEffective={}", recentlyEffective);
                    if (recentlyEffective != null) {
                        DynamicObject dynamicObject = recentlyEffective.getDynamicObject(key);
                        if (dynamicObject != null) {
                            qFilterMap.put("chgtype", new QFilter("id", "=", dynamicObject.getPkValue()));
                        }
                    }
                    break;
                case "1":
                    //置为空，不允许修改该值
                    qFilterMap.put("chgtype", null);
                    break;
                default:
                    break;
            }
        }
        return qFilterMap;
    }

    /**
     * Turns the restriction entry into filters. valuefixed becomes an id-equals filter, valrange
     * becomes an id-in filter, and valrange_tag is deserialized into a QFilter. Only non-empty
     * entries are added.
     */
    private Map<String, QFilter> getValueRangeOfField(Map<String, Object> resultMap, Map<String, QFilter> qFilterMap, String key) {
        String valueFixed = (String) resultMap.get("valuefixed");
        if (HRStringUtils.isNotEmpty(valueFixed)) {
            qFilterMap.put("valuefixed", new QFilter("id", "=", Long.parseLong(valueFixed)));
        }
        String valueRange = (String) resultMap.get("valrange");
        if (HRStringUtils.isNotEmpty(valueRange)) {
            // Splits on the separator and parses each part as a long. For example, "5,7" becomes
            // ids [5, 7]. A non-numeric part throws NumberFormatException.
            List valueRangeList = CollectionUtils.arrayToList(Arrays.stream(HRStringUtils.split(valueRange, EmpJobRelEditPlugin.separator)).mapToLong(Long::parseLong).toArray());
            LOGGER.info("getValueRangeOfField#VALUE_RANGE#key={},valueRangeList={}", key, valueRangeList);
            qFilterMap.put("valrange", new QFilter("id", "in", valueRangeList));
        }
        String valRangeTag = (String) resultMap.get("valrange_tag");
        if (HRStringUtils.isNotEmpty(valRangeTag)) {
            LOGGER.info("getValueRangeOfField#VALUE_RANGE_TAG#key={},valRangeTag={}", key, QFilter.fromSerializedString(valRangeTag));
            qFilterMap.put("valrange_tag", QFilter.fromSerializedString(valRangeTag));
        }
        return qFilterMap;
    }

    /**
     * In edit mode, every field in the first group is made non-editable except description and
     * attachment-type fields.
     */
    @Override
    protected void adjustTabList(Map<String, Object> tabList) {
        super.adjustTabList(tabList);
        //编辑状态下，除描述和附件外的字段均不可编辑
        if (!CollectionUtils.isEmpty(tabList) && OperationStatus.EDIT.equals(this.getView().getFormShowParameter().getStatus())) {
            List<Map<String, Object>> groups = ParamAnalysisUtil.getGroups(tabList);
            if (!CollectionUtils.isEmpty(groups)) {
                //分组下的字段信息
                List<Map<String, Object>> fields = ParamAnalysisUtil.getFields(groups.get(0));
                if (!CollectionUtils.isEmpty(fields)) {
                    for (Map<String, Object> field : fields) {
                        if ("description".equals(field.get("number")) || FieldTypeEnum.ATTACHMENT.getType().equals(field.get("type"))) {
                            continue;
                        }
                        field.put("isedit", Boolean.FALSE);
                    }
                }
            }
        }
    }

    /**
     * Returns the model value only when the data entity has the property, and null otherwise.
     * Callers therefore cannot tell a missing field from an empty one.
     */
    private Object getValueIfExist(String key) {
        if (PropertyHelper.existProperty(this.getModel().getDataEntity(), key)) {
            return this.getModel().getValue(key);
        }
        return null;
    }
}
