/*
 * Mobile view and edit form for a person's basic information. loadCustomControlMetas adds a unique
 * parameter for "hspm_basicinfo" to the show parameter. beforeBindData loads values and picks VIEW
 * or EDIT from the "cus_status" custom parameter. Clicking btn_edit stores "cus_edit" so later
 * binds stay editable. Clicking btn_save runs a birthday check and then saves across entities.
 * Changing the birthday field repeats the birthday check.
 */
package kd.hr.hspm.formplugin.web.mobile.absbase;

import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.sdk.hr.hspm.business.service.AttacheHandlerService;
import kd.sdk.hr.hspm.common.utils.BusinessUtils;
import kd.hr.hspm.formplugin.web.mobile.absbase.AbstractMobileFormDrawEdit;

/**
 * @description 基本信息手机端
 */
public class BaseInfoDrawMobilePlugin extends AbstractMobileFormDrawEdit {
    private static final Log logger = LogFactory.getLog(BaseInfoDrawMobilePlugin.class);

    @Override
    public void loadCustomControlMetas(LoadCustomControlMetasArgs args) {
        FormShowParameter formShowParameter = (FormShowParameter) args.getSource();
        // The parameter is added before calling super, so the inherited metadata loading already
        // sees it.
        AttacheHandlerService.getInstance().buildUniqueParam(formShowParameter, "hspm_basicinfo");
        super.loadCustomControlMetas(args);
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        setValueFromDb(formShowParameter, "hspm_basicinfo", "person");
        // Any value other than "cus_edit", including a missing parameter, leaves the form
        // read-only.
        String status = (String) this.getView().getFormShowParameter().getCustomParam("cus_status");
        if ("cus_edit".equals(status)) {
            this.getView().setStatus(OperationStatus.EDIT);
        } else {
            this.getView().setStatus(OperationStatus.VIEW);
        }
        // The dirty flag is cleared after values are loaded, so values set during binding do not
        // count as unsaved edits.
        this.getModel().setDataChanged(false);
    }

    @Override
    protected void drawFormTitleFlex(int index, List<Map<String, Object>> groups, FlexPanelAp flexPanelAp, boolean isNeedTitle) {
        // Always passes TRUE, ignoring isNeedTitle, so every group gets a title.
        super.drawFormTitleFlex(index, groups, flexPanelAp, Boolean.TRUE);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control source = (Control) evt.getSource();
        if ("btn_edit".equals(source.getKey())) {
            this.getView().setStatus(OperationStatus.EDIT);
            // Without this parameter, beforeBindData would reset the status to VIEW on the next
            // bind.
            this.getView().getFormShowParameter().setCustomParam("cus_status", "cus_edit");
            this.getView().invokeOperation("refresh");
            this.getView().updateView();
        } else if ("btn_save".equals(source.getKey())) {
            // A true result from checkBirthday stops the save before acrossEntitySaveOrUpdate
            // runs.
            if (BusinessUtils.checkBirthday(this.getView(), false)) {
                return;
            }
            //保存主表
            acrossEntitySaveOrUpdate();
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String key = e.getProperty().getName();
        if (HRStringUtils.equals(key, "hrpi_pernontsprop-birthday")) {
            BusinessUtils.checkBirthday(this.getView(), true);
        }
    }

    @Override
    protected Map<String, Object> diffDialogOrForm() {
        Map<String, Object> diffMap = super.diffDialogOrForm();
        // Adds flags to the parent's map: this is a form rather than a dialog, and it saves across
        // entities.
        diffMap.put("isdia", Boolean.FALSE);
        diffMap.put("across_entity", "across_entity");
        return diffMap;
    }
}
