/*
 * Lets a mobile user view or edit the hrpi_perserlen record. Before the controls are built, a
 * unique parameter is added to the show parameter. The model is then filled using the "employee"
 * argument. Only cus_edit gives edit mode, and anything else is view. Save delegates to
 * acrossEntitySaveOrUpdate. The title flex is always drawn with a title.
 */
package kd.hr.hspm.formplugin.web.mobile.schedule.draw.formview;

import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.sdk.hr.hspm.business.service.AttacheHandlerService;
import kd.hr.hspm.formplugin.web.mobile.absbase.AbstractMobileFormDrawEdit;

public class PerserlenMobEditPlugin extends AbstractMobileFormDrawEdit {
    private static Log logger = LogFactory.getLog(PerserlenMobEditPlugin.class);

    @Override
    public void loadCustomControlMetas(LoadCustomControlMetasArgs args) {
        FormShowParameter formShowParameter = (FormShowParameter) args.getSource();
        // Runs before super.loadCustomControlMetas, so the show parameter already holds the unique
        // parameter when the base class builds the controls.
        AttacheHandlerService.getInstance().buildUniqueParam(formShowParameter, "hrpi_perserlen");
        super.loadCustomControlMetas(args);
    }

    @Override
    public void beforeBindData(EventObject eventObject) {
        super.beforeBindData(eventObject);
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();

        // The model is filled before the status is chosen, so every mode shows the stored values.
        // There is no add branch.
        setValueFromDb(formShowParameter, "hrpi_perserlen", "employee");

        String status = (String)this.getView().getFormShowParameter().getCustomParam("cus_status");
        if ("cus_edit".equals(status)) {
            getView().setStatus(OperationStatus.EDIT);
        }else {
            // A missing cus_status also gives VIEW.
            getView().setStatus(OperationStatus.VIEW);
        }
        this.getModel().setDataChanged(false);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control source = (Control) evt.getSource();
        if ("btn_edit".equals(source.getKey())) {
            getView().setStatus(OperationStatus.EDIT);
            // The refresh reruns beforeBindData, which reads cus_edit and switches to EDIT.
            this.getView().getFormShowParameter().setCustomParam("cus_status", "cus_edit");
            this.getView().invokeOperation("refresh");
            this.getView().updateView();
        } else if ("btn_save".equals(source.getKey())) {
            // Unlike the other forms, this save does not call closeView here.
            acrossEntitySaveOrUpdate();
        }
    }

    @Override
    protected void drawFormTitleFlex(int index, List<Map<String, Object>> groups, FlexPanelAp flexPanelAp, boolean isNeedTitle) {
        // Whatever the caller passes for isNeedTitle, true is used.
        super.drawFormTitleFlex(index,groups,flexPanelAp,true);
    }
}
