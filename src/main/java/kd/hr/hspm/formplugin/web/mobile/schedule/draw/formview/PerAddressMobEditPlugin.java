/*
 * Lets a mobile user add, view or edit an address record in hrpi_peraddress. cus_status sets the
 * view status. Add mode returns before the stored record is loaded, while edit and view modes fill
 * the model and mark it unchanged. The edit button stores cus_edit, then refreshes and redraws the
 * form. Save adds the record when pkid is missing or 0 and updates it otherwise, then closes the
 * form with the result. The form title flex is always drawn without a title.
 */
package kd.hr.hspm.formplugin.web.mobile.schedule.draw.formview;

import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.hr.hspm.formplugin.web.mobile.absbase.AbstractMobileFormDrawEdit;

public class PerAddressMobEditPlugin extends AbstractMobileFormDrawEdit {
    private static Log logger = LogFactory.getLog(PerAddressMobEditPlugin.class);

    @Override
    public void beforeBindData(EventObject eventObject) {
        super.beforeBindData(eventObject);
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        String status = (String)this.getView().getFormShowParameter().getCustomParam("cus_status");
        if ("cus_edit".equals(status)) {
            getView().setStatus(OperationStatus.EDIT);
        }else if ("cus_addnew".equals(status)){
            getView().setStatus(OperationStatus.ADDNEW);
            // Returning here leaves a new record empty and skips setDataChanged(false).
            return;
        }else {
            getView().setStatus(OperationStatus.VIEW);
        }
        setValueFromDb(formShowParameter,"hrpi_peraddress", null);
        this.getModel().setDataChanged(false);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control source = (Control) evt.getSource();
        if ("btn_edit".equals(source.getKey())) {
            getView().setStatus(OperationStatus.EDIT);
            // This lets the refreshed beforeBindData choose the EDIT branch.
            this.getView().getFormShowParameter().setCustomParam("cus_status", "cus_edit");
            this.getView().invokeOperation("refresh");
            this.getView().updateView();
        } else if ("btn_save".equals(source.getKey())) {
            String customParam = (String)this.getView().getFormShowParameter().getCustomParam("pkid");
            // A missing pkid becomes 0, which selects addAttachData. For example, "88" selects
            // updateAttachData.
            Long pkid =Long.parseLong(customParam==null?"0":customParam);

            Map<String, Object> resultMap = null;

            if (pkid == null || pkid == 0L) {
                resultMap = addAttachData("0", "hrpi_peraddress", getView(), getModel().getDataEntity(), false);
            } else {
                resultMap = updateAttachData("hrpi_peraddress", getView(), false, null);
            }
            closeView(this.getView(), resultMap, this.getView().getParentView());
        }
    }

    @Override
    protected void drawFormTitleFlex(int index, List<Map<String, Object>> groups, FlexPanelAp flexPanelAp, boolean isNeedTitle) {
        // Whatever the caller passes for isNeedTitle, false is used.
        super.drawFormTitleFlex(index,groups,flexPanelAp,false);
    }

}
