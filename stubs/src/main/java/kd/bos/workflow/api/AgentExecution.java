/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.workflow.api;

import java.util.Map;

public class AgentExecution {

    public String getBusinessKey() {
        return null;
    }

    public WorkflowElement getCurrentFlowElement() {
        return null;
    }

    public Map<String, Object> getCurrentWFPluginParams() {
        return null;
    }

    public Object getCurrentTaskResult(Object auditType) {
        return null;
    }
}
