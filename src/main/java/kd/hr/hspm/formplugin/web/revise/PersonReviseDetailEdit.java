/*
 * Drives a person-revision detail page that sits in the "revise_info" container of a parent view.
 * The page switches between view and edit layouts, and it reopens itself in that container to
 * refresh. beforeDoOperation checks each revise operation and fills its options. afterDoOperation
 * and confirmCallBack then restore the layout, reload the parent tree or open a successor page.
 * The parts share two kinds of state: the page's custom params ("revisetype", "formSource",
 * "oldId", "entityname", "personid") and the parent page cache keys "isediting" and "lockPageId".
 * An edit, new or delete must first take the per-person mutex through restrictPageMutex, and each
 * cancel, save, delete or page release hands it back through releasePageMutex.
 */
package kd.hr.hspm.formplugin.web.revise;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.OpenStyle;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.hr.hbp.business.domain.service.impl.newhismodel.HisEffDateCommonService;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRCoreBaseBillEdit;
import kd.hr.hspm.business.domian.repository.inforevise.EmployeeRepository;
import kd.hr.hspm.business.domian.repository.inforevise.EmpposorgrelRepository;
import kd.hr.hspm.business.domian.repository.inforevise.ErmanfileRepository;
import kd.hr.hspm.business.revise.PersonReviseService;
import kd.hr.hspm.business.revise.ext.helper.ReviseExtHelper;
import kd.hr.hspm.business.revise.helper.PersonReviseHelper;
import kd.sdk.hr.hspm.business.repository.CommonQueryRepository;
import kd.sdk.hr.hspm.business.revise.helper.DynamicConvertUtils;
import kd.sdk.hr.hspm.business.revise.helper.ReviseEntityNameHelperEnum;
import kd.sdk.hr.hspm.common.constants.PersonReviseConstants;

/**
 * Subclasses adjust the behaviour through protected hooks that default to doing nothing:
 * getData2999Field (no fields), isNeedShowAfterSave (false) and setFieldEnable (empty).
 */
public class PersonReviseDetailEdit extends HRCoreBaseBillEdit implements PersonReviseConstants {

    private static final Log LOG = LogFactory.getLog(PersonReviseDetailEdit.class);

    /**
     * 任职经历保存后比较变更字段时不参与比较的字段（组织、岗位、职位、标准岗位）
     */
    private List<String> specialNotCompareFieldList = Arrays.asList("adminorgvid", "positionvid",
            "jobvid", "stdpositionvid");

    /**
     * Runs before data is bound, so every opening starts with save/cancel and the change-info
     * panel hidden and with an empty reason and description. afterBindData then switches a new
     * business object into the edit layout.
     */
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // 默认隐藏保存、取消按钮及变更信息面板
        this.getView().setVisible(Boolean.FALSE, "revisesave", "revisecancel");
        this.getView().setVisible(Boolean.FALSE, "changeinfoflexpanelap");

        /*
         清空修订原因和修订说明
         */
        this.getModel().setValue("revisereason", null);
        this.getModel().setValue("revisedesc", null);
    }

    /**
     * Treats the page as a new business object when either revisetype is "newbo" or formSource is
     * "nodatanewbo". After that it blanks sentinel dates and finally marks the model unchanged.
     */
    @SuppressWarnings("unchecked")
    @Override
    public void afterBindData(EventObject e) {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        if ("newbo".equals(customParams.get("revisetype"))
                || "nodatanewbo".equals(customParams.get("formSource"))) {
            PersonReviseService personReviseService = new PersonReviseService();
            personReviseService.customControlNewBo(getView().getParentView(), (String) customParams.get("groupname"));

            // 新增时预先生成id
            String entityName = (String) customParams.get("entityname");
            // The primary key is reserved from the ORM for the base entity, so the model carries a
            // nonzero id before any save; bsed defaults to the current time.
            Long newId = ORM.create().genLongId(entityName);
            this.getModel().setValue("id", newId);
            this.getModel().setValue("bsed", new Date());

            // 新增时设置界面为编辑状态
            showOperationView(OperationStatus.ADDNEW);
        }

        // 日期字段值为2999时清空显示
        List<String> data2999Field = getData2999Field();
        for (String field : data2999Field) {
            Date dataField = this.getModel().getDataEntity().getDate(field);
            // A compareTo of exactly 0 means the stored date equals the getDate2999 sentinel; only
            // such dates are blanked, and any other date stays as loaded.
            if (Objects.nonNull(dataField) && 0 == HisEffDateCommonService.getInstance().
                    getDate2999(null).compareTo(dataField)) {
                this.getModel().setValue(field, null);
            }
        }

        // 设置为未修改
        this.getModel().setDataChanged(false);
    }

    /**
     * 需要处理日期2999字段集合
     *
     * @return 日期2999字段集合
     */
    protected List<String> getData2999Field() {
        return new ArrayList<>();
    }

    /**
     * Every branch reads its context from custom params, and reviserecordid comes from the
     * parent's params. curDyn is loaded for every operation, even though only the deleteboconfirm
     * and reviseedit branches use it. Calling args.setCancel(true) stops the operation, so
     * afterDoOperation is not reached for it.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        Map<String, Object> parentCustomParams = this.getView().getParentView().getFormShowParameter().getCustomParams();
        String groupName = (String) customParams.get("groupname");
        Object reviseType = customParams.get("revisetype");
        String reviseEntityName = (String) customParams.get("reviseentityname");
        String baseEntityName = (String) customParams.get("entityname");
        Long personId = (Long) customParams.get("personid");
        FormOperate formOperate = (FormOperate) args.getSource();
        OperateOption operateOption = OperateOption.create();
        DynamicObject dataEntity = this.getModel().getDataEntity();
        long id = dataEntity.getLong("id");
        // curDyn is null when no row exists for this id; the delete and edit branches treat null,
        // or a datastatus of "-2", as "already deleted".
        DynamicObject curDyn = CommonQueryRepository.getInstance().queryDataByHisId(baseEntityName, id);
        switch (formOperate.getOperateKey()) {
            case "revisecancel":
                // With unsaved changes, the operation is cancelled and the restore happens in
                // confirmCallBack under "continue_cancel". Without changes, the lock is released
                // here and the operation continues into afterDoOperation's revisecancel branch.
                if (getModel().getDataChanged()) {
                    // 若表单修改，会弹出确认框进行取消确认
                    args.setCancel(true);
                    ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("continue_cancel", this);
                    String msg = MessageFormat.format(ResManager.loadKDString("检测到您有更改内容，是否取消？{0}若取消，将丢失这些更改。",
                            "PersonReviseDetailEdit_0", "hr-hspm-formplugin"), System.lineSeparator());
                    this.getView().showConfirm(msg, MessageBoxOptions.OKCancel, ConfirmTypes.Save, confirmCallBacks);

                } else {
                    releasePageMutex();
                    PersonReviseHelper.removeNewBoFlagCacheToParentView(this.getView());
                }
                break;
            case "revisesave":
                // 比较变更字段，提示有无变更数据
                Set<String> prop = new HashSet<>();
                for (IDataEntityProperty property : this.getModel().getDataEntity().getDataEntityState().getBizChangedProperties()) {
                    String propName = property.getName();
                    if (!HRStringUtils.equals(propName, "revisereason") && !HRStringUtils.equals(propName, "revisedesc")) {
                        prop.add(propName);
                    }
                }
                if (prop.size() == 0) {
                    this.getView().showTipNotification(
                            ResManager.loadKDString("无信息变更，请确认是否已变更信息。", "PersonReviseDetailEdit_1", "hr-hspm-formplugin"));
                    args.setCancel(true);
                }

                // 修订版本 保存前校验当前版本是否已发生变更
                String dataStatus = dataEntity.getString("datastatus");
                // Stale-version check, only for a revision of the current version (datastatus
                // "1"). If another save has since made a different row current for the same boid,
                // the edited row is out of date. The page is then reopened read-only on the current
                // row's id and the save is cancelled. findFirst().get() throws when no row for this
                // boid has status "1".
                if (Objects.nonNull(reviseType) && String.valueOf(reviseType).equals("reviseversion") && "1".equals(dataStatus)) {
                    long curBoId = dataEntity.getLong("boid");
                    Set<String> queryFieldSet = Sets.newHashSet("id", "datastatus");
                    DynamicObject[] dynArrFromDb =
                            CommonQueryRepository.getInstance().queryInfoByBoId(baseEntityName, queryFieldSet, curBoId);
                    DynamicObject curHisDyn =
                            Arrays.stream(dynArrFromDb).filter(dyn -> "1".equals(dyn.getString("datastatus"))).findFirst().get();
                    long curHisId = curHisDyn.getLong("id");
                    if (curHisId != id) {
                        // Drops the parent's edit marker before the refresh, so the parent no
                        // longer records this page as editing.
                        getView().getParentView().getPageCache().remove("isediting");
                        getView().getParentView()
                                .showTipNotification(String.format(ResManager.loadKDString("保存失败：%s发生变更，将自动刷新页面。",
                                        "PersonReviseDetailEdit_19", "hr-hspm-formplugin"), groupName));
                        // The current row is reopened read-only in the parent's container. The
                        // model is marked unchanged before this page closes.
                        openDetailRevise(curHisId, getView(), OperationStatus.VIEW);
                        getView().sendFormAction(getView().getParentView());
                        getModel().setDataChanged(false);
                        getView().close();
                        args.setCancel(true);
                        return;
                    }
                }

                // These variables carry the context to the save operation. String.valueOf turns a
                // missing reviserecordid or personid into the text "null" rather than skipping it.
                if (Objects.nonNull(reviseType)) {
                    operateOption.setVariableValue("revisetype", String.valueOf(reviseType));
                    Object reviseRecordId = parentCustomParams.get("reviserecordid");
                    Object entityName = customParams.get("entityname");
                    operateOption.setVariableValue("reviserecordid", String.valueOf(reviseRecordId));
                    operateOption.setVariableValue("personid", String.valueOf(personId));
                    operateOption.setVariableValue("entityname", String.valueOf(entityName));
                    if (Objects.nonNull(customParams.get("name")))  {
                        operateOption.setVariableValue("name", String.valueOf(customParams.get("name")));
                    }
                }
                // The option is attached even when revisetype is absent; in that case it holds
                // none of the variables above.
                formOperate.setOption(operateOption);
                break;
            case "reviselog":
                // Opens the revision log as a list in a new main tab sized to 90% width and
                // height, passing on this page's custom params.
                ListShowParameter showParameter = new ListShowParameter();
                OpenStyle openStyle = new OpenStyle();
                StyleCss styleCss = new StyleCss();
                styleCss.setWidth("90%");
                styleCss.setHeight("90%");
                showParameter.setOpenStyle(openStyle);
                openStyle.setInlineStyleCss(styleCss);
                showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                showParameter.setFormId("bos_list");
                showParameter.setCustomParams(this.getView().getFormShowParameter().getCustomParams());
                String caption = String.format(ResManager.loadKDString("%s修订日志", "PersonReviseDetailEdit_2", "hr-hspm-formplugin"), groupName);
                showParameter.setCaption(caption);
                // 获取当前修订界面编码查找对应日志界面编码
                String curPageEntityName = this.getModel().getDataEntity().getDataEntityType().getName();
                // The log form id is derived from this revise entity's type name through the enum
                // mapping, and the matching base entity name is passed so the list can filter on
                // it.
                String reviseLogPageName = ReviseEntityNameHelperEnum.getLogEntityNameByReviseEntityName(curPageEntityName);
                showParameter.setBillFormId(reviseLogPageName);
                //查找条件需要传入组信息的基础实体
                showParameter.setCustomParam("baseentityname", ReviseEntityNameHelperEnum.getBaseEntityNameByReviseEntityName(curPageEntityName));
                this.getView().showForm(showParameter);
                break;
            // This branch only validates and asks for confirmation; every path through it ends
            // with the operation cancelled. The actual deletion runs later as "revisedeletebo"
            // from confirmCallBack. The lock taken here stays held while a confirm is open and is
            // released on the paths that show no confirm.
            case "deleteboconfirm":
                if (!Objects.isNull(curDyn) && !HRStringUtils.equals(curDyn.getString("datastatus"), "-2")) {
                    if (!restrictPageMutex(args)) {
                        args.setCancel(true);
                        return;
                    }
                    String msg = "";
                    if ("hspm_revtrialperiod".equals(reviseEntityName)) {
                        String empEntrelGroupName = (String) customParams.get("empentrelgroupname");
                        msg = String.format(ResManager.loadKDString("删除后将“%1$s”中的“是否有试用期”改为“否”，且无法恢复，确认要删除试用期吗？",
                                "PersonReviseDetailEdit_3", "hr-hspm-formplugin"), empEntrelGroupName);
                        this.getView().showConfirm(msg, MessageBoxOptions.OKCancel, ConfirmTypes.Default,
                                new ConfirmCallBackListener("revisedeletebo", this));
                    } else if ("hspm_revempposorgrel".equals(reviseEntityName)) {
                        // A non-empty message returned by the extension hook is shown as an error
                        // and stops the delete.
                        String extDeleteResultMsg = ReviseExtHelper.getExtReviseImpl();
                        if (HRStringUtils.isNotEmpty(extDeleteResultMsg)) {
                            this.getView().showErrorNotification(extDeleteResultMsg);
                            args.setCancel(true);
                            return;
                        }
                        Long employeeId = dataEntity.getLong("employee.id");
                        DynamicObject[] effectEmpPosOrgRelDynArr = EmpposorgrelRepository.getInstance().queryEffectDataByEmployeeId(employeeId);
                        //如果生效的劳动关系任职经历仅剩一条，则不允许删除该条任职经历
                        if (effectEmpPosOrgRelDynArr.length == 1) {
                            DynamicObject employeeDyn = EmployeeRepository.getInstance().queryByPkId(employeeId);
                            String workStartDate = HRDateTimeUtils.format(employeeDyn.getDate("startdate"), "yyyy-MM-dd");
                            String workEndDate = HRDateTimeUtils.format(employeeDyn.getDate("enddate"), "yyyy-MM-dd");
                            String lastDayStr = HRDateTimeUtils.format(HisEffDateCommonService.getInstance().getDate2999(null), "yyyy-MM-dd");
                            if (lastDayStr.equals(workEndDate)) {
                                this.getView().showErrorNotification(String.format(ResManager.loadKDString("删除失败，用工开始到结束期间[%1$s，至今]需至少保留一条任职信息。",
                                        "PersonReviseDetailEdit_5", "hr-hspm-formplugin"), workStartDate));
                            } else {
                                this.getView().showErrorNotification(String.format(ResManager.loadKDString("删除失败，用工开始到结束期间[%1$s，%2$s]需至少保留一条任职信息。",
                                        "PersonReviseDetailEdit_4", "hr-hspm-formplugin"), workStartDate, workEndDate));
                            }
                            releasePageMutex();
                        } else {
                            DynamicObject depEmpDyn = dataEntity.getDynamicObject("depemp");
                            if (depEmpDyn != null) {
                                long depEmpId = depEmpDyn.getLong("id");
                                // The current file version linked to the depemp supplies the
                                // file-type name for the warning. When that name is empty, a
                                // default label is used instead.
                                DynamicObject ermanFileDyn = ErmanfileRepository.getInstance().queryCurrentVersionDataByDepempId(depEmpId);
                                String fileTypeName = ermanFileDyn.getString("filetype.name");
                                if (HRStringUtils.isEmpty(fileTypeName)) {
                                    fileTypeName = ResManager.loadKDString("人事业务档案", "PersonReviseDetailEdit_25", "hr-hspm-formplugin");
                                }
                                msg = String.format(ResManager.loadKDString("删除任职后关联的“%1$s”将被废弃，且无法恢复，请确认是否继续？",
                                        "PersonReviseDetailEdit_6", "hr-hspm-formplugin"), fileTypeName);
                                this.getView().showConfirm(msg, MessageBoxOptions.OKCancel, ConfirmTypes.Default,
                                        new ConfirmCallBackListener("revisedeletebo", this));
                            } else {
                                releasePageMutex();
                            }
                        }
                    } else {
                        // For any other revise entity, no prompt is shown; the lock is released
                        // and the operation is cancelled below.
                        releasePageMutex();
                    }
                    args.setCancel(true);
                } else {
                    this.getView().showErrorNotification(ResManager
                            .loadKDString("数据不存在或已被删除，请刷新页面。", "PersonReviseDetailEdit_20", "hr-hspm-formplugin"));
                    args.setCancel(true);
                }
                break;
            // Refuses when the row is gone or has datastatus "-2". Otherwise it takes the lock,
            // and afterDoOperation switches the page to edit.
            case "reviseedit":
                if (Objects.isNull(curDyn) || HRStringUtils.equals(curDyn.getString("datastatus"), "-2")) {
                    this.getView().showErrorNotification(
                            ResManager.loadKDString("数据不存在或已被删除，请刷新页面。", "PersonReviseDetailEdit_20", "hr-hspm-formplugin"));
                    args.setCancel(true);
                    break;
                }
                if (!restrictPageMutex(args)) {
                    args.setCancel(true);
                    return;
                }
                break;
            // After taking the lock, the parent view is flagged for the new-object flow.
            // afterDoOperation then reopens the page blank in ADDNEW.
            case "revisenewbo":
                if (!restrictPageMutex(args)) {
                    args.setCancel(true);
                    return;
                }
                PersonReviseHelper.putNewBoFlagCacheToParentView(this.getView());
                break;
            // This is the operation that confirmCallBack invokes after the delete confirm. It only
            // packs options, with revisetype fixed to "deletebo".
            case "revisedeletebo":
                Object reviseRecordId = parentCustomParams.get("reviserecordid");
                operateOption.setVariableValue("reviserecordid", String.valueOf(reviseRecordId));
                operateOption.setVariableValue("personid", String.valueOf(personId));
                operateOption.setVariableValue("revisetype", "deletebo");
                Object entityName = customParams.get("entityname");
                operateOption.setVariableValue("entityname", String.valueOf(entityName));
                formOperate.setOption(operateOption);
                break;
            default:
                break;
        }
    }

    /**
     * 锁定当前人员和对应的修订业务类型实体，实现业务差异化编辑。
     *
     * @param args 操作前事件参数
     * @return 是否锁定成功
     */
    private boolean restrictPageMutex(BeforeDoOperationEventArgs args) {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        String reviseEntityName = (String) customParams.get("reviseentityname");
        Long personId = (Long) customParams.get("personid");
        // doMutex returns a non-empty message when the person and revise entity are already
        // locked. On success, this page's id is stored under "lockPageId" in the parent cache, so
        // releasePageMutex can tell which detail page owns the lock.
        String errMsg = PersonReviseHelper.doMutex(args, personId, reviseEntityName);
        if (HRStringUtils.isNotEmpty(errMsg)) {
            this.getView().showTipNotification(errMsg);
            return false;
        }
        String pageId = this.getView().getPageId();
        this.getView().getParentView().getPageCache().put("lockPageId", pageId);
        return true;
    }

    /**
     * 释放当前人员和对应的修订业务类型锁定，实现业务差异化编辑。
     */
    private void releasePageMutex() {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        String pageId = this.getView().getPageId();
        String lockPageId = this.getView().getParentView().getPageCache().get("lockPageId");
        // Releases only for a new-object page or for the page whose id matches "lockPageId", and
        // then removes that key. Example: in the newbo cancel path of confirmCallBack, the first
        // call releases and revisetype is then cleared. The later call finds neither condition
        // true and does nothing.
        Boolean newFlag = "nodatanewbo".equals(customParams.get("formSource")) || "newbo".equals(customParams.get("revisetype"));
        if (newFlag || pageId.equals(lockPageId)) {
            String reviseEntityName = (String) customParams.get("reviseentityname");
            Long personId = (Long) customParams.get("personid");
            PersonReviseHelper.releaseMutex(reviseEntityName, personId);
            this.getView().getParentView().getPageCache().remove("lockPageId");
        }
    }

    /**
     * Handles three confirm ids. "continue_cancel" with Yes restores the page in one of three
     * ways, then releases the lock and the new-object flag. "revisedeletebo" runs the delete on
     * Yes and always releases. "saveconfirm" with Yes reruns revisesave with all its checks.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        super.confirmCallBack(evt);
        String callBackId = evt.getCallBackId();
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        // 确认取消修改后恢复页面
        if ("continue_cancel".equals(callBackId) && evt.getResult() == MessageBoxResult.Yes) {
            String reviseType = (String) customParams.get("revisetype");
            // A page opened from the parent's no-data state refreshes the parent instead of
            // restoring this page.
            if ("nodatanewbo".equals(customParams.get("formSource"))) {
                this.getView().getParentView().invokeOperation("refresh");
                this.getView().sendFormAction(getView().getParentView());
            } else if ("newbo".equals(reviseType)) {
                // 进入新增业务对象页面后，发生点击取消按钮后，将当前页面数据删除，并重置当前页面为编辑状态
                PersonReviseService personReviseService = new PersonReviseService();
                personReviseService.customControlCancelNewBo(getView().getParentView());
                // 界面复原之前先获取到旧的id，目的是界面刷新后定位到之前选中的历史版本
                Long oldId = (Long) customParams.get("oldId");
                releasePageMutex();
                // openDetailRevise reuses this page's custom params, so clearing revisetype first
                // makes the reopened page bind as an existing record rather than a new one.
                customParams.put("revisetype", null);
                openDetailRevise(oldId, getView(), OperationStatus.VIEW);
                getView().sendFormAction(getView().getParentView());
                getModel().setDataChanged(false);
                getView().close();
            } else {
                showOperationView(OperationStatus.VIEW);
                this.getView().invokeOperation("refresh");
            }
            // 释放锁定当前人员的页面
            releasePageMutex();
            PersonReviseHelper.removeNewBoFlagCacheToParentView(this.getView());
        } else if ("revisedeletebo".equals(callBackId)) {
            if (evt.getResult() == MessageBoxResult.Yes) {
                this.getView().invokeOperation("revisedeletebo");
            }
            // 释放锁定当前人员的页面
            releasePageMutex();
        } else if ("saveconfirm".equals(callBackId)) {
            if (MessageBoxResult.Yes == evt.getResult()) {
                // 保存逻辑与保存操作调用保持一致
                this.getView().invokeOperation("revisesave");
            }
        }
    }

    /**
     * Runs only for operations not cancelled in beforeDoOperation. For revisesave, the outcome is
     * read from the "resultFlag" variable that the operation leaves in its option: "success",
     * "noInfoChange", or anything else, which is treated as an error.
     */
    @SuppressWarnings("unchecked")
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs eventArgs) {
        super.afterDoOperation(eventArgs);
        String operateKey = eventArgs.getOperateKey();
        Map<String, Object> customParams = this.getView().getFormShowParameter()
                .getCustomParams();
        switch (operateKey) {
            case "revisesave":
                if (eventArgs.getOperationResult().isSuccess()) {
                    FormOperate formOperate = (FormOperate) eventArgs.getSource();
                    OperateOption option = formOperate.getOption();
                    String resultFlag = option.getVariableValue("resultFlag");
                    if ("success".equals(resultFlag)) {
                        releasePageMutex();
                        // 保存成功后清除父页面的编辑状态
                        this.getView().getParentView().getPageCache().remove("isediting");
                        // Any page that is not new-object gets the field-change summary; a new
                        // object gets the plain success notice.
                        String reviseType = isNewBoOrReviseVersion(customParams);
                        // 修订版本保存后提示已更新的字段
                        if ("reviseversion".equals(reviseType)) {
                            showMsgAfterSaveForReviseVersion(customParams, option);
                        } else {
                            showSaveSuccessNotification();
                        }
                        // newHisId must be numeric, because it is parsed at the reopen below.
                        // newBoId and newHisId also tell the parent tree which node to select.
                        String newHisId = option.getVariableValue("newHisId");
                        String newBoId = option.getVariableValue("newBoId");
                        String baseEntityName = (String) customParams.get("entityname");
                        Long employeeId = (Long) customParams.get("employeeid");
                        Long ermanFileId = (Long) customParams.get("ermanfileid");
                        Long personId = (Long) customParams.get("personid");
                        initTreeDataAndSendToFront(newHisId,newBoId,baseEntityName,employeeId,ermanFileId,personId,reviseType
                        );
                        // Clearing these params before the reopen makes the successor page bind as
                        // an ordinary view of the new history row.
                        customParams.put("revisetype", null);
                        customParams.put("formSource", null);
                        LOG.info("afterDoOperation#revisesave newBoId={},newHisId={}", newBoId, newHisId);
                        openDetailRevise(Long.valueOf(newHisId), getView(), OperationStatus.VIEW);
                        getView().sendFormAction(getView().getParentView());
                        getModel().setDataChanged(false);
                        getView().close();
                    } else if ("noInfoChange".equals(resultFlag)) {
                        String errMsg = option.getVariableValue("errMsg");
                        this.getView().showTipNotification(errMsg);
                    } else {
                        String errMsg = option.getVariableValue("errMsg");
                        this.getView().showErrorNotification(errMsg);
                    }
                }
                break;
            case "revisecancel":
                // This branch is reached only for an unchanged cancel, because the changed case is
                // cancelled in beforeDoOperation and finished in confirmCallBack.
                if ("nodatanewbo".equals(customParams.get("formSource"))) {
                    this.getView().getParentView().invokeOperation("refresh");
                    this.getView().sendFormAction(getView().getParentView());
                } else {
                    showOperationView(OperationStatus.VIEW);
                    if ("newbo".equals(customParams.get("revisetype"))) {
                        // 界面复原之前先获取到旧的id，目的是界面刷新后定位到之前选中的历史版本
                        Long oldId = (Long) customParams.get("oldId");
                        customParams.put("revisetype", null);
                        openDetailRevise(oldId, getView(), OperationStatus.VIEW);
                        PersonReviseService personReviseService = new PersonReviseService();
                        personReviseService.customControlCancelNewBo(getView().getParentView());
                        getView().sendFormAction(getView().getParentView());
                        getModel().setDataChanged(false);
                        getView().close();
                    } else {
                        this.getView().getFormShowParameter().setCustomParam("revisetype", null);
                        this.getView().invokeOperation("refresh");
                    }
                }
                break;
            // revisetype becomes "reviseversion" and the show parameter is cached so the value
            // survives. The later save then carries it in its options and gets the stale-version
            // check.
            case "reviseedit":
                showOperationView(OperationStatus.EDIT);
                this.getView().getFormShowParameter().setCustomParam("revisetype", "reviseversion");
                this.getView().cacheFormShowParameter();
                setFieldEnable();
                break;
            // The current id is kept as oldId for a later cancel. Passing id 0 opens the page
            // without a primary key in ADDNEW, and afterBindData then sees revisetype "newbo".
            case "revisenewbo":
                IFormView parentView = this.getView().getParentView();
                customParams.put("revisetype", "newbo");
                customParams.put("oldId", this.getModel().getDataEntity().getLong("id"));
                openDetailRevise(Long.valueOf(0), getView(), OperationStatus.ADDNEW);
                getView().sendFormAction(parentView);
                getView().close();
                break;
            case "saveconfirm":
                if (eventArgs.getOperationResult().isSuccess()) {
                    // 保存逻辑与保存操作调用保持一致
                    this.getView().invokeOperation("revisesave");
                }
                break;
            // The lock is released whether or not the delete succeeded.
            case "revisedeletebo":
                if (eventArgs.getOperationResult().isSuccess()) {
                    this.getView().getParentView().showSuccessNotification(ResManager
                            .loadKDString("删除成功", "PersonReviseDetailEdit_8", "hr-hspm-formplugin"));
                    this.getView().getParentView().invokeOperation("refresh");
                    this.getView().sendFormAction(getView().getParentView());
                }
                // 释放锁定当前人员的页面
                releasePageMutex();
                break;
            default:
                break;
        }
    }

    private void showSaveSuccessNotification() {
        this.getView().getParentView().showSuccessNotification(
                ResManager.loadKDString("保存成功", "PersonReviseDetailEdit_9", "hr-hspm-formplugin"));
    }

    /**
     * 判断修订类型
     *
     * @param customParams 页面自定义参数
     * @return 修订类型
     */
    private String isNewBoOrReviseVersion(Map<String, Object> customParams) {
        // Example: formSource "nodatanewbo" or revisetype "newbo" yields "newbo"; a plain edit
        // with neither set yields "reviseversion".
        return !"nodatanewbo".equals(customParams.get("formSource")) && !"newbo".equals(customParams.get("revisetype")) ? "reviseversion" : "newbo";
    }

    /**
     * 保存成功后需要根据是否有信息变更，进而提示管理员到底有哪些信息变更了。（修订版本）
     *
     * @param customParams 页面自定义参数
     * @param option 操作参数
     */
    @SuppressWarnings("unchecked")
    private void showMsgAfterSaveForReviseVersion(Map<String, Object> customParams, OperateOption option) {
        // Both rows are loaded in one query and keyed by id: curDyn is the row at newHisId and
        // newHisDyn the row at reviseHisId. Differences in the compared fields are listed only
        // where the hook allows it.
        String newHisId = option.getVariableValue("newHisId");
        Long reviseHisId = Long.valueOf(option.getVariableValue("reviseHisId"));
        String baseEntityName = (String) customParams.get("entityname");
        HRBaseServiceHelper helper = new HRBaseServiceHelper(baseEntityName);
        QFilter idFilter = new QFilter("id", "in", Arrays.asList(reviseHisId, Long.valueOf(newHisId)));
        DynamicObject[] dynArr = helper.loadDynamicObjectArray(new QFilter[]{idFilter});
        Map<Long, DynamicObject> idVsDynMap = Arrays.stream(dynArr).collect(
                Collectors.toMap(dyn -> dyn.getLong("id"), dyn -> dyn));
        DynamicObject curDyn = idVsDynMap.get(Long.valueOf(newHisId));
        DynamicObject newHisDyn = idVsDynMap.get(reviseHisId);
        List<String> coreFieldList = getCompareFieldList(baseEntityName);
        // 比较出有变化的字段
        List<DynamicConvertUtils.CompareResult> compareResults = compareForGetResult(curDyn, newHisDyn,
                coreFieldList);
        Map<String, String> fieldVsNameMap = getFieldVsNameMap(
                ReviseEntityNameHelperEnum.getEntityNameByBaseEntityName(baseEntityName));
        StringBuilder fieldSb = new StringBuilder();
        for (DynamicConvertUtils.CompareResult compareResult : compareResults) {
            if (!compareResult.isSame()) {
                String propKey = compareResult.getPropKey();
                // Only the changed fields a subclass marks to show are listed. By default none is.
                if (!isNeedShowAfterSave(propKey, curDyn, newHisDyn)) {
                    continue;
                }
                // Display names are joined with "、" and the trailing separator is removed when the
                // message is built. Example: changes in A and B give "A、B".
                fieldSb.append(fieldVsNameMap.get(compareResult.getPropKey())).append("、");
            }
        }
        // Counts the history rows sharing this page's boid. The message then fills group name
        // (%1), that count (%2) and the field list (%3).
        int curBoDataSize = getCurBoDataSize(customParams);
        if (HRStringUtils.isEmpty(fieldSb.toString())) {
            showSaveSuccessNotification();
        } else {
            String msg = String.format(ResManager.loadKDString("保存成功，并已更新“%1$s”下历史记录中的“%3$s”（已更新的历史记录的条数：%2$s）。", "PersonReviseDetailEdit_10", "hr-hspm-formplugin"),
                    customParams.get("groupname"), curBoDataSize,
                    fieldSb.deleteCharAt(fieldSb.length() - 1));
            this.getView().getParentView().showSuccessNotification(msg);
        }

    }

    /**
     * Hook for subclasses, called for each changed field key with the newHisId row and the
     * reviseHisId row; returning true lists that field in the save message.
     */
    protected boolean isNeedShowAfterSave(String fieldName, DynamicObject curDyn, DynamicObject newHisDyn) {
        return false;
    }

    /**
     * Asks the hrpi service for the entity's fields bound to type 1010. For hrpi_empposorgrel the
     * four version reference fields are removed, so compareForGetResult never takes its
     * compareHisField path for that entity.
     */
    private List<String> getCompareFieldList(String baseEntityName) {
        //获取业务实体中绑定的核心字段
        @SuppressWarnings("unchecked")
        List<String> coreFieldList = (List<String>) DispatchServiceHelper.invokeBizService("hrmp", "hrpi",
                "IHRPIAttachReviseConService",
                "getFieldsByEntityNameAndType", new Object[]{baseEntityName, Collections.singletonList(1010L)});
        if (HRStringUtils.equals(baseEntityName, "hrpi_empposorgrel")) {
            coreFieldList.removeAll(specialNotCompareFieldList);
        }
        return coreFieldList;
    }

    /**
     * 获取当前编辑业务组的数据长度
     *
     * @param customParams 参数
     * @return 当前编辑业务组的数据长度
     */
    private int getCurBoDataSize(Map<String, Object> customParams) {
        // Loads the history versions for these params and groups them by boid; the result is the
        // size of the group for the current boid.
        PersonReviseService personReviseService = new PersonReviseService(true, (String) customParams.get("entityname"));
        DynamicObject[] hisVersions = personReviseService.getHisVersions(customParams);
        Map<Long, List<DynamicObject>> boIdVsVersionListMap = Arrays.stream(hisVersions)
                .collect(Collectors.groupingBy(version -> version.getLong("boid")));
        long curBoId = this.getModel().getDataEntity().getLong("boid");
        List<DynamicObject> curBoVersionList = boIdVsVersionListMap.get(curBoId);
        return curBoVersionList.size();
    }

    /**
     * 比较以及获取比较的结果
     *
     * @param sourceDyn 保存后的新版本数据
     * @param newDyn    修订前的版本数据
     * @param compareFieldList 需要比较的字段
     * @return 比较结果
     */
    private List<DynamicConvertUtils.CompareResult> compareForGetResult(DynamicObject sourceDyn,
                                                                        DynamicObject newDyn, List<String> compareFieldList) {
        // Walks sourceDyn's properties in type order and keeps only those named in the compare
        // list. The four version reference fields are compared as base-data columns, and all other
        // fields go through DynamicConvertUtils.getCompareResult.
        List<DynamicConvertUtils.CompareResult> result = new ArrayList<>(8);
        for (IDataEntityProperty property : sourceDyn.getDataEntityType().getProperties()) {
            if (compareFieldList.contains(property.getName())) {
                List<String> hisFieldList = Arrays.asList("adminorgvid", "positionvid", "jobvid",
                        "stdpositionvid");
                if (hisFieldList.contains(property.getName())) {
                    DynamicConvertUtils.CompareResult compareResult = compareHisField(property, sourceDyn, newDyn);
                    result.add(compareResult);
                } else {
                    DynamicConvertUtils.CompareResult compareResult = DynamicConvertUtils.getCompareResult(property, sourceDyn, newDyn);
                    result.add(compareResult);
                }
            }
        }
        return result;
    }

    /**
     * For version reference fields, a difference records the two row ids as before and after
     * values, not the field values: before is sourceDyn's id and after is newDyn's id.
     */
    private DynamicConvertUtils.CompareResult compareHisField(IDataEntityProperty property, DynamicObject sourceDyn, DynamicObject newDyn) {
        DynamicConvertUtils.CompareResult compareResult = new DynamicConvertUtils.CompareResult();
        compareResult.setPropKey(property.getName());
        compareResult.setPropType(property.getClass().getName());
        //获取两个基础资料列的dynamic数据
        DynamicObject data = newDyn.getDynamicObject(property.getName());
        DynamicObject sourceData = sourceDyn.getDynamicObject(property.getName());
        boolean same = DynamicConvertUtils.compareBoBaseDataCol(data, sourceData);
        compareResult.setSame(same);
        if (!same) {
            compareResult.setBeforeValue(String.valueOf(sourceDyn.getLong("id")));
            compareResult.setAfterValue(String.valueOf(newDyn.getLong("id")));
        }
        return compareResult;
    }

    /**
     * 获取字段的属性
     *
     * @param entityName 实体名字
     * @return 字段KEY与字段属性映射关系
     */
    private Map<String, String> getFieldVsNameMap(String entityName) {
        // An empty object of the revise entity supplies the display names. Properties without a
        // display name get no entry.
        HRBaseServiceHelper helper = new HRBaseServiceHelper(entityName);
        DynamicObject dyn = helper.generateEmptyDynamicObject();
        DataEntityPropertyCollection properties = dyn.getDataEntityType().getProperties();
        Map<String, String> fieldVsNameMap = Maps.newHashMapWithExpectedSize(properties.size());
        for (IDataEntityProperty property : dyn.getDataEntityType().getProperties()) {
            if (Objects.nonNull(property.getDisplayName())) {
                fieldVsNameMap.put(property.getName(), property.getDisplayName().getLocaleValue());
            }
        }
        return fieldVsNameMap;
    }

    /**
     * 关闭修订详情页面时释放页面锁定信息
     *
     * @param e 事件参数
     */
    @Override
    public void pageRelease(EventObject e) {
        // When the parent's "fromOperation" is "revisenewbo", only the new-object flag is cleared.
        // Calling releasePageMutex there would free the lock this page took for the new-object
        // flow.
        IFormView view = this.getView();
        if (Objects.nonNull(view)) {
            IFormView parentView = view.getParentView();
            if (Objects.nonNull(parentView)) {
                if ("revisenewbo".equals(this.getView().getParentView().getPageCache().get("fromOperation"))) {
                    PersonReviseHelper.removeNewBoFlagCacheToParentView(this.getView());
                } else {
                    // 释放锁定当前人员的页面
                    releasePageMutex();
                }
            }
        }
    }

    /**
     * 重新获取历史版本并初始化父页面的树数据
     * @param newHisId 历史数据id
     * @param newBoId 业务对象id
     * @param baseEntityName 实体名称
     * @param employeeId 雇员ID
     * @param ermanFileId 档案ID
     * @param personId 人员ID
     * @param reviseType 修订类型
     */
    private void initTreeDataAndSendToFront(String newHisId, String newBoId, String baseEntityName, Long employeeId, Long ermanFileId, Long personId, String reviseType) {
        // Reloads the history versions and hands them with the new ids and revise type to the
        // service, which initialises the parent's tree data.
        PersonReviseService personReviseService = new PersonReviseService(true, baseEntityName);
        DynamicObject[] hisVersions = personReviseService.getHisVersions(baseEntityName, employeeId, ermanFileId,
                personId, false, true, true);
        personReviseService.customControlInitData(hisVersions, newBoId, newHisId, reviseType, getView().getParentView());
    }

    /**
     * Opens the given revise entity in the "revise_info" container of the view passed in, with the
     * supplied params. An id of 0 sets no primary key, so the form opens without a loaded record.
     */
    public void openDetailRevise(Long id, String reviseEntityName, IFormView view, OperationStatus status, Map<String, Object> customParam) {
        BillShowParameter showParameter = new BillShowParameter();
        showParameter.getOpenStyle().setShowType(ShowType.InContainer);
        showParameter.setFormId(reviseEntityName);
        showParameter.setCustomParams(customParam);
        if (0L != id.longValue()) {
            showParameter.setPkId(id);
        }
        showParameter.setStatus(status);
        showParameter.getOpenStyle().setTargetKey("revise_info");
        view.showForm(showParameter);
    }

    /**
     * Opens in the parent of the view passed in, reusing that view's entity type and custom
     * params. That is why callers clear revisetype or formSource first. An id of 0 again means no
     * primary key.
     */
    public void openDetailRevise(Long id, IFormView view, OperationStatus status) {
        BillShowParameter showParameter = new BillShowParameter();
        showParameter.getOpenStyle().setShowType(ShowType.InContainer);
        // 获取当前界面编码
        String reviseEntityName = view.getModel().getDataEntity().getDynamicObjectType().getName();
        showParameter.setFormId(reviseEntityName);
        showParameter.setCustomParams(view.getFormShowParameter().getCustomParams());
        if (0L != id.longValue()) {
            showParameter.setPkId(id);
        }
        showParameter.setStatus(status);
        showParameter.getOpenStyle().setTargetKey("revise_info");
        view.getParentView().showForm(showParameter);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs args) {
        super.propertyChanged(args);
        String fieldKey = args.getProperty().getName();
        // Keeps bsed equal to firstbsed whenever firstbsed changes, including when it is cleared
        // to null.
        if (HRStringUtils.equals("firstbsed", fieldKey)) {
            this.getModel().getDataEntity().set("bsed", this.getModel().getDataEntity().getDate("firstbsed"));
        }
    }

    protected String getEntityName() {
        return "";
    }

    /**
     * 根据操作状态切换按钮及面板的显示
     *
     * @param status 操作状态
     */
    private void showOperationView(OperationStatus status) {
        IFormView parentView = this.getView().getParentView();
        // EDIT and ADDNEW both put the view in EDIT, show save/cancel and the change panel, and
        // hide the view-mode buttons. The parent's "isediting" is "1", or "0" when
        // no_data_page_show is "1". VIEW reverses all of this and sets "0"; any other status
        // changes nothing here.
        if (status == OperationStatus.EDIT || status == OperationStatus.ADDNEW) {
            this.getView().setVisible(Boolean.TRUE, "revisesave", "revisecancel");
            this.getView().setVisible(Boolean.FALSE, "reviseedit");
            this.getView().setVisible(Boolean.FALSE, "reviselog");
            this.getView().setVisible(Boolean.FALSE, "revisenewbo");
            this.getView().setVisible(Boolean.FALSE, "revisedeletebo");
            this.getView().setStatus(OperationStatus.EDIT);
            this.getView().setVisible(Boolean.TRUE, "changeinfoflexpanelap");

            /*
             无数据的新增传递无数据的状态到父界面
             */
            Object noDataPageShowObject = this.getView().getFormShowParameter().getCustomParams().get("no_data_page_show");
            if (!Objects.isNull(noDataPageShowObject) && HRStringUtils.equals((String) noDataPageShowObject, "1")) {
                parentView.getPageCache().put("isediting", "0");
            } else {
                parentView.getPageCache().put("isediting", "1");
            }
        }

        if (status == OperationStatus.VIEW) {
            this.getView().setVisible(Boolean.FALSE, "revisesave", "revisecancel");
            this.getView().setVisible(Boolean.TRUE, "reviseedit");
            this.getView().setVisible(Boolean.TRUE, "reviselog");
            this.getView().setVisible(Boolean.TRUE, "revisenewbo");
            this.getView().setVisible(Boolean.TRUE, "revisedeletebo");
            this.getView().setStatus(OperationStatus.VIEW);
            this.getView().setVisible(Boolean.FALSE, "changeinfoflexpanelap");
            parentView.getPageCache().put("isediting", "0");
        }
        // Pushes the parent's pending changes to the client, including the "isediting" cache
        // writes above.
        this.getView().sendFormAction(getView().getParentView());
    }

    /**
     * Called right after the page switches to edit in the reviseedit branch; subclasses override
     * it to enable or disable fields, and the base does nothing.
     */
    protected void setFieldEnable() {
    }
}
