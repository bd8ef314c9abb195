/* Stand-in of the host platform, for running the module here. */
package kd.bos.workflow.engine.impl.persistence.entity.runtime;

import kd.bos.workflow.api.AgentExecution;

/** The engine's execution: the business key (the bill's pk) and the bill number. */
public class ExecutionEntityImpl implements AgentExecution {
    private final String businessKey;
    private final String billNo;

    public ExecutionEntityImpl(String businessKey, String billNo) {
        this.businessKey = businessKey;
        this.billNo = billNo;
    }

    public String getBusinessKey() {
        return businessKey;
    }

    public String getBillNo() {
        return billNo;
    }
}
