/*
 * Backs a dialog form for an hrpi_emrgcontact record. Opening in edit or view status loads the
 * stored record and its attachments, the model is then marked unchanged, and btnsave clicks go to
 * the inherited commonSaveClickEvent.
 */
package kd.hr.hspm.formplugin.web.schedule.draw.dialogform;

import java.util.EventObject;

import kd.bos.bill.OperationStatus;
import kd.bos.form.FormShowParameter;
import kd.hr.hspm.formplugin.web.schedule.absbase.AbstractFormDrawEdit;

/**
 * @discription 紧急联系人
 */
public class EmrgContactEditPlugin extends AbstractFormDrawEdit {

    @Override
    public void beforeBindData(EventObject eventObject) {
        super.beforeBindData(eventObject);

        FormShowParameter formShowParameter = getView().getFormShowParameter();
        OperationStatus status = formShowParameter.getStatus();
        if (OperationStatus.EDIT.equals(status) || OperationStatus.VIEW.equals(status)) {
            setValueFromDb(formShowParameter, "hrpi_emrgcontact", null);
            setAttachment(getPageMappingFormId(), getAttachmentKey());
        }
        // Marking the model unchanged after loading keeps the loaded values from counting as
        // edits.
        getModel().setDataChanged(false);
    }

    @Override
    public void registerListener(EventObject eventObject) {
        super.registerListener(eventObject);
        // Registering btnsave makes the click handler below fire for that button.
        this.addClickListeners("btnsave");
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);

        commonSaveClickEvent(evt);
    }
}
