/*
 * Backs a dialog form that edits an hrpi_empposorgrel record. On open it fills the model from
 * stored data and marks it unchanged, and a click on the btnsave control writes the model back
 * through the inherited updateAttachData.
 */
package kd.hr.hspm.formplugin.web.schedule.draw.dialogform;

import java.util.EventObject;

import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hspm.formplugin.web.schedule.absbase.AbstractFormDrawEdit;

public class EmpPosoRgRelEditPlugin extends AbstractFormDrawEdit {

    @Override
    public void registerListener(EventObject eventObject) {
        super.registerListener(eventObject);
        this.addClickListeners("btnsave"); // 保存按钮的标识
    }

    @Override
    public void beforeBindData(EventObject eventObject) {
        super.beforeBindData(eventObject);

        FormShowParameter formShowParameter = getView().getFormShowParameter();
        setValueFromDb(formShowParameter, "hrpi_empposorgrel",null);

        // Clearing the dirty flag after loading means only the user's edits, not the loaded
        // values, count as changes.
        getModel().setDataChanged(false);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);

        Control source = (Control)evt.getSource();
        String key = source.getKey();
        if(HRStringUtils.equals("btnsave",key)){
            this.updateAttachData("hrpi_empposorgrel",getView(),true,null);
        }
    }

}
