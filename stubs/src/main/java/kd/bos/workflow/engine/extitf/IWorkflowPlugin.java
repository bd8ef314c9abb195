/* Stand-in of the host platform, for running the module here. */
package kd.bos.workflow.engine.extitf;

import kd.bos.workflow.api.AgentExecution;

/** A plug-in the workflow engine notifies when a run reaches its node. */
public interface IWorkflowPlugin {
    void notify(AgentExecution execution);
}
