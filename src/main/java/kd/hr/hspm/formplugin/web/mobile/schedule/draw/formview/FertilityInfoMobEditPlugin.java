/*
 * Lets a mobile user add, view or edit a fertility record in hrpi_fertilityinfo. The show
 * parameter's cus_status picks the mode. In edit and view modes the model is filled from the
 * stored record, while add mode starts empty. The edit button writes cus_edit back into that
 * parameter and refreshes, so beforeBindData runs again and takes the edit branch. Save first
 * checks the birthday and the number of fetuses, then adds or updates the record depending on the
 * pkid parameter, and closes the form with the result.
 */
package kd.hr.hspm.formplugin.web.mobile.schedule.draw.formview;

import java.util.Date;
import java.util.EventObject;
import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.Control;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hspm.business.helper.HintHelper;
import kd.sdk.hr.hspm.common.utils.HspmDateUtils;
import kd.hr.hspm.formplugin.web.mobile.absbase.AbstractMobileFormDrawEdit;

/**
 * 生育信息自定义插件
 */
public class FertilityInfoMobEditPlugin extends AbstractMobileFormDrawEdit {

    @Override
    public void beforeBindData(EventObject eventObject) {
        super.beforeBindData(eventObject);

        String status = (String) this.getView().getFormShowParameter().getCustomParam("cus_status");
        // A missing or unknown cus_status falls through to VIEW. Only add mode skips loading,
        // because there is no stored record to read.
        if ("cus_edit".equals(status)) {
            getView().setStatus(OperationStatus.EDIT);
        } else if ("cus_addnew".equals(status)) {
            getView().setStatus(OperationStatus.ADDNEW);
            showHint();//取得配置，按配置显示提示
            // Returning here skips setValueFromDb and setDataChanged(false), so a new form stays
            // empty.
            return;
        } else {
            getView().setStatus(OperationStatus.VIEW);
        }

        setValueFromDb(this.getView().getFormShowParameter(), "hrpi_fertilityinfo", null);
        this.getModel().setDataChanged(false);
        // This checks the status on the show parameter, not the one just set with setStatus. The
        // hint appears unless that status is VIEW.
        if (getView().getFormShowParameter().getStatus() != OperationStatus.VIEW)
            showHint();//取得配置，按配置显示提示
    }

    /**
     * 取得配置，按配置显示提示
     */
    private void showHint() {
        String info = HintHelper.getFertilityInfoHint();
        if (HRStringUtils.isNotEmpty(info)) {
            // The hint is shown only when HintHelper returns a non-empty text.
            getView().showMessage(info);
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control source = (Control) evt.getSource();
        if ("btn_edit".equals(source.getKey())) {
            getView().setStatus(OperationStatus.EDIT);
            // Storing cus_edit keeps edit mode across the refresh, because the refresh calls
            // beforeBindData again and that method reads this parameter.
            this.getView().getFormShowParameter().setCustomParam("cus_status", "cus_edit");
            this.getView().invokeOperation("refresh");
        } else if ("btn_save".equals(source.getKey())) {
            //生日校验
            Date time = getDateIfExist("birthday");
            // A birthday later than HspmDateUtils.getLastSecond() blocks the save. The tip is
            // shown only when checkTipTime() allows it, and propertyChanged calls cacheTipTime()
            // when it shows the same tip. The save stops either way.
            if (time != null && time.after(HspmDateUtils.getLastSecond())) {
            	if(checkTipTime()) {
            		getView().showTipNotification(ResManager.loadKDString("出生日期应早于当前日期。","FertilityInfoEditPlugin_0",
                            "hr-hspm-formplugin",new Object[0]));
            	}
                return;
            }

            //本次生育胎儿数校验
            if (isFieldExist("childrennumber") && getModel().getDataEntity().getInt("childrennumber") < 0) {
                getView().showTipNotification(ResManager.loadKDString("“本次生育胎儿数”应为非负整数。","FertilityInfoEditPlugin_1",
                        "hr-hspm-formplugin",new Object[0]));
                return;
            }

            String customParam = (String) this.getView().getFormShowParameter().getCustomParam("pkid");
            // A missing pkid becomes "0" and takes the add path. For example, "123" gives 123 and
            // takes the update path. A non-numeric value makes parseLong throw.
            Long pkid =Long.parseLong(customParam==null?"0":customParam);

            Map<String, Object> resultMap = null;
            if (pkid == null || pkid == 0L) {
                resultMap = addAttachData("0", "hrpi_fertilityinfo", getView(), getModel().getDataEntity(), false);
            } else {
                resultMap = updateAttachData("hrpi_fertilityinfo", getView(), false, null);
            }
            // The result map is handed to closeView together with the parent view.
            closeView(this.getView(), resultMap, this.getView().getParentView());
        }
    }


    @Override
    public void propertyChanged(PropertyChangedArgs propertyChangedArgs) {
    	String fieldKey = propertyChangedArgs.getProperty().getName();
		// Only the first entry of the change set is checked.
		ChangeData changeData = propertyChangedArgs.getChangeSet()[0];
		Object newVal = changeData.getNewValue();
		if (newVal == null) {
			// A cleared field produces no tip.
			return;
		}
		switch (fieldKey) {
		case "birthday":
			if (((Date) newVal).after(HspmDateUtils.getLastSecond())) {
				// Records the tip through cacheTipTime(), which the save button's checkTipTime()
				// check consults before showing this message again.
				cacheTipTime();
	            getView().showTipNotification(ResManager.loadKDString("出生日期应早于当前日期。","FertilityInfoEditPlugin_0",
                            "hr-hspm-formplugin",new Object[0]));
			}
			break;
		case "childrennumber":
			if (getModel().getDataEntity().getInt("childrennumber") < 0) {
	            getView().showTipNotification(ResManager.loadKDString("“本次生育胎儿数”应为非负整数。","FertilityInfoEditPlugin_1",
                            "hr-hspm-formplugin",new Object[0]));
	        }
			break;
		default:
			break;
		}
    }
}
