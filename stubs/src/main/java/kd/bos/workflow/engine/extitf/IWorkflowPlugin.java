/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.workflow.engine.extitf;

import kd.bos.workflow.api.AgentExecution;

public interface IWorkflowPlugin {

    default void notify(AgentExecution execution) {
    }
}
