/*
 * Loads a revise log detail for display: createNewData reads reviseLogId and logEntityName from
 * the custom parameters, builds the detail through PersonReviseHelper, and sets it as the page's
 * data instead of a new empty entity.
 */
package kd.hr.hspm.formplugin.web.revise;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.events.BizDataEventArgs;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.hr.hspm.business.revise.helper.PersonReviseHelper;

public class PersonLogDetailPlugin extends HRDataBaseEdit {


    public void createNewData(BizDataEventArgs e) {
        Long reviseLogId = (Long) this.getView().getFormShowParameter().getCustomParam("reviseLogId");
        String logEntityName = (String) this.getView().getFormShowParameter().getCustomParam("logEntityName");
        DynamicObject reviseLogDetailDyn = PersonReviseHelper.generateLogDetailDyn(logEntityName,reviseLogId);
        e.setDataEntity(reviseLogDetailDyn);
    }
}
