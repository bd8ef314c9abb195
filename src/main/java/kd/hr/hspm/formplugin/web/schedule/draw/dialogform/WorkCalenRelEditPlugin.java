/*
 * Edits a work-calendar relation record in hrpi_workcalenrel. In edit or view status the form is
 * filled from the database before binding, and the change flag is cleared in every status. A
 * btnsave click then updates the stored record in edit status or inserts the model's data entity
 * in add-new status. In any other status the click does nothing.
 */
package kd.hr.hspm.formplugin.web.schedule.draw.dialogform;

import java.util.EventObject;

import kd.bos.bill.OperationStatus;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hspm.formplugin.web.schedule.absbase.AbstractFormDrawEdit;

/**
 * 工作日历关系信息集
 */
public class WorkCalenRelEditPlugin extends AbstractFormDrawEdit {
    private static Log logger = LogFactory.getLog(WorkCalenRelEditPlugin.class);

    @Override
    public void beforeBindData(EventObject eventObject) {
        super.beforeBindData(eventObject);
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        OperationStatus status = formShowParameter.getStatus();
        if (OperationStatus.EDIT.equals(status) || OperationStatus.VIEW.equals(status)) {
            setValueFromDb(formShowParameter, "hrpi_workcalenrel", null);
        }
        this.getModel().setDataChanged(false);
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // btnsave must be registered here, or click never receives it.
        this.addClickListeners(new String[]{ "btnsave" });
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control source = (Control) evt.getSource();
        String key = source.getKey();
        OperationStatus status = this.getView().getFormShowParameter().getStatus();
        if (key.equals("btnsave")) {
            if (status.equals(OperationStatus.EDIT)) {
                super.updateAttachData("hrpi_workcalenrel", this.getView(), true, null);
            } else if (status.equals(OperationStatus.ADDNEW)) {
                addAttachData("hrpi_workcalenrel", this.getView(), this.getModel().getDataEntity(), true);
            }
        }
    }
}
