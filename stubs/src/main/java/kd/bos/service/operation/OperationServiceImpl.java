/* Stand-in of the host platform, for running the module here. */
package kd.bos.service.operation;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;

import host.Host;

/** Runs a bill operation on rows without a form: submit and unsubmit set the bill status and write the rows. */
public class OperationServiceImpl {
    public OperationResult localInvokeOperation(String operationKey, DynamicObject[] rows, OperateOption option) {
        for (DynamicObject row : rows) {
            if ("submit".equals(operationKey) || "unsubmit".equals(operationKey)) {
                row.set("billstatus", "submit".equals(operationKey) ? "B" : "A");
            }
            Host.current().store().save(row);
        }
        return new OperationResult(true);
    }
}
