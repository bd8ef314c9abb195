/*
 * Edit-form plugin for hrpi_managingscope: beforeBindData fills the form from the database using
 * the show parameters, and a btnsave click writes it back through the inherited updateAttachData.
 */
package kd.hr.hspm.formplugin.web.schedule.plugin;

import java.util.EventObject;

import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hspm.formplugin.web.schedule.absbase.AbstractFormDrawEdit;

public class ManagingScopeEditPlugin extends AbstractFormDrawEdit {

    @Override
    public void beforeBindData(EventObject eventObject) {
        super.beforeBindData(eventObject);
        FormShowParameter formShowParameter = getView().getFormShowParameter();
        setValueFromDb(formShowParameter, "hrpi_managingscope", null);
        // Clearing the flag after the fill means loaded values are not reported as unsaved edits.
        getModel().setDataChanged(false);
    }

    @Override
    public void registerListener(EventObject eventObject) {
        super.registerListener(eventObject);
        Button btnsave = (Button) getView().getControl("btnsave");
        // The listener must be added here for click to receive btnsave events.
        btnsave.addClickListener(this);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control source = (Control) evt.getSource();
        if (HRStringUtils.equals(source.getKey(), "btnsave")) {
            updateAttachData("hrpi_managingscope", getView(), true, null);
        }
    }

}
