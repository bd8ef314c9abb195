/*
 * Shows a person's trial-period record from hrpi_trialperiod as a read-only form and runs its
 * edit, save, close and revise cycle. Before binding, the record is loaded from the database, the
 * form is put in view status and the change flag is cleared. The update operation switches to edit
 * status and hides the revise button. do_save saves across entities and returns to view status,
 * and close either handles unsaved changes or redraws. Confirm callbacks handle the
 * discard-changes answer and, for do_revise, open the revise dialog with ids taken from this
 * form's custom parameters.
 */
package kd.hr.hspm.formplugin.web.schedule.draw.dialogform;

import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.MutexHelper;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.ORM;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.sdk.hr.hspm.business.service.AttacheHandlerService;
import kd.hr.hspm.formplugin.web.schedule.absbase.AbstractFormDrawEdit;

/**
 * 试用期信息集，数据从库中读取后以查看态显示
 */
public class TrialPeriodDrawPlugin extends AbstractFormDrawEdit {
    private static final Log logger = LogFactory.getLog(TrialPeriodDrawPlugin.class);

    @Override
    public void loadCustomControlMetas(LoadCustomControlMetasArgs args) {
        FormShowParameter formShowParameter = (FormShowParameter) args.getSource();
        // The unique parameter for hrpi_trialperiod is added before the superclass call, so it is
        // already on the show parameter when the base class processes the control metadata.
        AttacheHandlerService.getInstance().buildUniqueParam(formShowParameter, "hrpi_trialperiod");
        super.loadCustomControlMetas(args);
    }

    @Override
    public void beforeBindData(EventObject eventObject) {
        super.beforeBindData(eventObject);
        FormView fv = (FormView) eventObject.getSource();
        FormShowParameter formShowParameter = fv.getFormShowParameter();
        AttacheHandlerService.getInstance().setMainPageStyle(this.getView());
        setValueFromDb(formShowParameter, "hrpi_trialperiod", "employee");
        // Status and change flag are reset only after loading. The close branch of
        // afterDoOperation reads getDataChanged to decide whether to handle unsaved changes, so
        // without the reset the loaded values would count as edits.
        getView().setStatus(OperationStatus.VIEW);
        this.getModel().setDataChanged(false);
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        // This outer if has no braces, so it governs only the nested if. The do_revise block below
        // runs independently of it.
        if (HRStringUtils.equals(evt.getCallBackId(), "cancel"))
            // 如果数据有变化，用户选择了不保存，刷新界面
            if (HRStringUtils.equals("Yes", evt.getResultValue())) {
                // 这个是为了进行刷新
                getView().setStatus(OperationStatus.VIEW);
                // Discarding changes releases the parent view's mutex and refreshes in view
                // status, so the stored data is shown again.
                MutexHelper.release(getView().getParentView());
                getView().invokeOperation("refresh");
            }

        /* 试用期 发起修订 */
        if (HRStringUtils.equals(evt.getCallBackId(), "do_revise") && evt.getResult().getValue() == MessageBoxResult.Yes
                .getValue()) {
            // Only a Yes answer to do_revise gets here; any other answer opens nothing.
            FormShowParameter showParameter = new FormShowParameter();
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            showParameter.setFormId("hspm_personrevise");
            // getBaseEntityName is protected and returns hrpi_trialperiod here, so this lookup
            // runs unless a subclass overrides it.
            if ("hrpi_trialperiod".equals(getBaseEntityName())) {
                try {
                    // tabentryparam on the parent view is a JSON list of maps, and the first entry
                    // whose dialogpagenumber is hspm_empentrel_dg supplies groupname. If none
                    // matches, findFirst().get() throws, the error is only logged, and the dialog
                    // still opens without empentrelgroupname.
                    List<Map<String, String>> tabEntryParamList = SerializationUtils.fromJsonString((String) getView().getParentView().getFormShowParameter().getCustomParam("tabentryparam"), List.class);
                    String empEntrelGroupName = tabEntryParamList.stream().filter(tabEntryParam -> "hspm_empentrel_dg".equals(tabEntryParam.get("dialogpagenumber")))
                            .map(tabEntryParam -> tabEntryParam.get("groupname")).findFirst().get();
                    showParameter.setCustomParam("empentrelgroupname", empEntrelGroupName);
                } catch (Exception ex) {
                    logger.error("get empentrelgroAbstractCardDrawEditupname error!", ex);
                }
            }
            try {
                Map<String, Object> paramMap = AttacheHandlerService.getInstance().getPageCustomParam(getView().getFormShowParameter(), getView().getEntityId());
                String groupName = (String) paramMap.get("groupname");
                Object name = getView().getFormShowParameter().getCustomParams().get("name");
                // Caption example: name X and group name Trial format to X的Trial修订.
                String caption = String.format(ResManager.loadKDString("%1$s的%2$s修订", "AbstractFormDrawEdit_15", "sdk-hr"), name, groupName);
                showParameter.setCaption(caption);
                showParameter.setCustomParam("groupname", groupName);
                showParameter.setCustomParam("name", name);
                showParameter.setCustomParam("formSource", "nodata_from_ermafile");
                showParameter.setCustomParam("entityname", getBaseEntityName());
                // The employee, erfileid and person parameters are passed on as employeeid,
                // ermanfileid and personid, each cast to Long. A value of another type throws, and
                // the catch below shows an error notification instead of opening the dialog.
                Long employeeId = (Long) getView().getFormShowParameter().getCustomParams().get("employee");
                showParameter.setCustomParam("employeeid", employeeId);
                Long erFileId = (Long) getView().getFormShowParameter().getCustomParams().get("erfileid");
                showParameter.setCustomParam("ermanfileid", erFileId);
                Long personId = (Long) getView().getFormShowParameter().getCustomParams().get("person");
                showParameter.setCustomParam("personid", personId);
                // 修订实体名及修订记录id
                showParameter.setCustomParam("reviseentityname", getReviseEntityName());
                // A fresh hrpi_reviserecord id is generated before the dialog opens and is handed
                // over with the revise entity name.
                long reviseRecordId = ORM.create().genLongId("hrpi_reviserecord");
                showParameter.setCustomParam("reviserecordid", reviseRecordId);
                getView().showForm(showParameter);
            } catch (Exception ex) {
                logger.error("TrialPeriodDrawPlugin.confirmCallBack.revise.error", ex);
                getView().showErrorNotification(ResManager.loadKDString("数据错误，请联系管理员处理。", "TrialPeriodDrawPlugin_0", "hr-hspm-formplugin"));
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String key = args.getOperateKey();
        // Entering edit clears the change flag first, so only edits made from here on count as
        // unsaved on close.
        if ("update".equals(key)) {
            this.getModel().setDataChanged(false);
            getView().setVisible(false, "btnrevise");// 隐藏修订按钮
            // 设置status为编辑状态
            getView().setStatus(OperationStatus.EDIT);
        } else if ("do_save".equals(key)) {
            // Saves, then returns to view status and shows the revise button again, and updateView
            // redraws the form with these changes.
            acrossEntitySaveOrUpdate();
            // 设置status为查看状态
            getView().setStatus(OperationStatus.VIEW);
            getView().setVisible(true, "btnrevise");// 显示修订按钮
            getView().updateView();
        } else if ("close".equals(key)) {
            getView().setVisible(true, "btnrevise");// 显示修订按钮
            // Close with unsaved changes goes through clickCancelChanged; otherwise the view is
            // only redrawn.
            boolean dataChanged = this.getModel().getDataChanged();
            if (dataChanged) {
                clickCancelChanged("");
            } else {
                getView().updateView();
            }
        }
    }

    @Override
    public void registerListener(EventObject eventObject) {
        super.registerListener(eventObject);
        AttacheHandlerService.getInstance().commonBtnReg(this.getView(), this);
    }

    // 区分一次性界面和会话形态
    @Override
    protected Map<String, Object> diffDialogOrForm() {
        // The superclass map is extended rather than replaced, so its entries stay alongside isdia
        // false and the across_entity flag.
        Map<String, Object> diffMap = super.diffDialogOrForm();
        diffMap.put("isdia", false);
        diffMap.put("across_entity", "across_entity");
        return diffMap;
    }

    /**
     * Passed to the revise dialog as reviseentityname; protected, so a subclass can override it.
     */
    protected String getReviseEntityName() {
        return "hspm_revtrialperiod";
    }

    protected String getBaseEntityName() {
        return "hrpi_trialperiod";
    }
}
