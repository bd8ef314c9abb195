/*
 * Edits the fertility page hrpi_fertilityinfo. It caps the birthday at one day before now and
 * warns when the entered child count is negative. After data binding, it fills or hides a tips
 * panel depending on the view status and on whether a hint text is available.
 */
package kd.hr.hspm.formplugin.web.employee.formview;

import java.util.Date;
import java.util.EventObject;
import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.Label;
import kd.bos.form.field.DateEdit;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hspm.business.helper.HintHelper;
import kd.sdk.hr.hspm.formplugin.web.file.employee.base.AbstractPCFormDrawEdit;

/**
 * @desc 婚育未绘图形式编辑插件
 **/
public class FertilityInfoPCEditPlugin extends AbstractPCFormDrawEdit {

    @Override
    protected Map<String, String> getPageParams() {
        Map<String, String> pageParams = super.getPageParams();
        pageParams.put(PAGE_ID, "hrpi_fertilityinfo");
        return pageParams;
    }

    @Override
    protected void dataFieldInputLimit() {
        super.dataFieldInputLimit();
        if (this.isFieldExist("birthday")) {
            DateEdit birthday = this.getControl("birthday");
            // The maximum is the current time minus one day, so today and later dates cannot be
            // picked; it is computed when the limits are applied, not on each change.
            birthday.setMaxDate(HRDateTimeUtils.addDay(new Date(), -1L));
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String key = e.getProperty().getName();
        // Only the first entry of the change set is read, and a cleared value returns early with
        // no check.
        ChangeData changeData = e.getChangeSet()[0];
        Object newValue = changeData.getNewValue();
        if (newValue == null) {
            return;
        }
        switch (key) {
            case "childrennumber":
                // The count is reread from the data entity as an int; for example, -1 shows the
                // non-negative warning, but the entered value is kept.
                if (this.getModel().getDataEntity().getInt("childrennumber") < 0)
                    this.getView().showTipNotification(ResManager.loadKDString("“本次生育胎儿数”应为非负整数。", "FertilityInfoEditPlugin_1",
                            "hr-hspm-formplugin", new Object[0]));
            default:
                break;
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);

        //-小贴士字段处理
        OperationStatus status = this.getView().getFormShowParameter().getStatus();
        // In view status the tips panel is hidden outright; otherwise it shows only if a non-empty
        // hint exists and tipscontent is a Label.
        if (OperationStatus.VIEW == status) {
            this.getView().setVisible(Boolean.FALSE, new String[]{"tips"});
        } else {
            String hint = HintHelper.getFertilityInfoHint();
            if (HRStringUtils.isNotEmpty(hint) && this.getControl("tipscontent") instanceof Label) {
                Label label = (Label) this.getControl("tipscontent");
                label.setText(hint);
            } else {
                //查询不到内容隐藏
                this.getView().setVisible(Boolean.FALSE, new String[]{"tips"});
            }
        }
    }
}
