/*
 * Edit-form plugin for hrpi_empnonentrel: before binding, it fills the form through the inherited
 * setValueFromDb using the form's show parameters, and a click on btnsave writes the form back
 * through the inherited updateAttachData.
 */
package kd.hr.hspm.formplugin.web.schedule.plugin;

import java.util.EventObject;

import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hspm.formplugin.web.schedule.absbase.AbstractFormDrawEdit;

public class EmpNonEntRelEditPlugin extends AbstractFormDrawEdit {
    private static final Log logger = LogFactory.getLog(EmpNonEntRelEditPlugin.class);

    @Override
    public void beforeBindData(EventObject eventObject) {
        super.beforeBindData(eventObject);
        FormShowParameter formShowParameter = getView().getFormShowParameter();
        setValueFromDb(formShowParameter, "hrpi_empnonentrel", null);
        // Resetting the changed flag after the database fill keeps the loaded values from counting
        // as user edits.
        getModel().setDataChanged(false);
    }

    @Override
    public void registerListener(EventObject eventObject) {
        super.registerListener(eventObject);
        Button btnsave = (Button) getView().getControl("btnsave");
        // Without this registration, click would never receive btnsave events.
        btnsave.addClickListener(this);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control source = (Control) evt.getSource();
        // Only btnsave triggers the save; other sources get just the superclass handling.
        if (HRStringUtils.equals(source.getKey(), "btnsave")) {
            updateAttachData("hrpi_empnonentrel", getView(), true, null);
        }
    }


}
