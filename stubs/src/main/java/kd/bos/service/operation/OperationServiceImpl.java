/* Stand-in of the host platform, for running the module here. */
package kd.bos.service.operation;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;

import host.Host;

/** Runs an operation of the bills' entity here, without a form: "unsubmit" takes a bill back to saved (A). */
public class OperationServiceImpl {
    public String localInvokeOperation(String operationKey, DynamicObject[] dataEntities, OperateOption option) {
        if (!"unsubmit".equals(operationKey)) {
            throw new UnsupportedOperationException(operationKey);
        }
        for (DynamicObject bill : dataEntities) {
            bill.set("billstatus", "A");
            Host.current().store().save(bill);
        }
        return "";
    }
}
