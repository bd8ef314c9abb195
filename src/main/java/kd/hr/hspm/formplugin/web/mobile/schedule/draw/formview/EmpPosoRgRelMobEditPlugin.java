/*
 * Shows an employee's position record from hrpi_empposorgrel on mobile as read-only. It forces the
 * view status, fills the model from the stored record, and then marks the data as unchanged, so
 * there is nothing to save.
 */
package kd.hr.hspm.formplugin.web.mobile.schedule.draw.formview;

import java.util.EventObject;

import kd.bos.bill.OperationStatus;
import kd.bos.form.FormShowParameter;
import kd.hr.hspm.formplugin.web.mobile.absbase.AbstractMobileFormDrawEdit;

/**
 * 移动端,工作履历-岗位
 * 无编辑状态,仅仅显示即可,无保存
 */


public class EmpPosoRgRelMobEditPlugin extends AbstractMobileFormDrawEdit {

    @Override
    public void beforeBindData(EventObject eventObject) {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();

        // This is set before the base beforeBindData runs, so the base class already sees cus_view
        // when it reads the custom parameters.
        formShowParameter.setCustomParam("cus_status", "cus_view");

        super.beforeBindData(eventObject);

        // 不能编辑或保存,只作展示
        this.getView().setStatus(OperationStatus.VIEW);
        setValueFromDb(formShowParameter, "hrpi_empposorgrel", null);
        // Placed after setValueFromDb so that the values just filled in are not counted as unsaved
        // user changes.
        this.getModel().setDataChanged(false);
    }
}
