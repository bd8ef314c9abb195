/*
 * Inside the operation's transaction, copies each sort-form entry row's sort number onto the
 * ermanfile record that row references. Each record is loaded, changed and updated one row at a
 * time.
 */
package kd.hr.hspm.opplugin.ermanfile;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 人员档案排序确认：把排序表单分录每行的排序号写到其人员档案。
 */
public class ERManFileSortOpPlugin extends AbstractOperationServicePlugIn {

    private final HRBaseServiceHelper ermanfileHelper = new HRBaseServiceHelper("hspm_ermanfile");

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        for (DynamicObject sortForm : e.getDataEntities()) {
            for (DynamicObject row : sortForm.getDynamicObjectCollection("entryentity")) {
                DynamicObject ermanfile = ermanfileHelper.loadSingle(row.getDynamicObject("ermanfile").getPkValue());
                // The sort value is written as the row's string form.
                ermanfile.set("sort", row.getString("sort"));
                ermanfileHelper.updateOne(ermanfile);
            }
        }
    }
}
