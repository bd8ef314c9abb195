/* Stand-in of the host platform, for running the module here. */
package kd.bos.workflow.api;

/** A step of a workflow run, as the engine hands it to a plug-in: the bill it runs for. */
public interface AgentExecution {
    String getBusinessKey();
}
