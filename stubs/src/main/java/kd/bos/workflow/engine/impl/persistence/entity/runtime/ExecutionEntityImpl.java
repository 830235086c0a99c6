/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.workflow.engine.impl.persistence.entity.runtime;

public class ExecutionEntityImpl extends kd.bos.workflow.api.AgentExecution {

    public String getCurrentActivityId() {
        return null;
    }
}
