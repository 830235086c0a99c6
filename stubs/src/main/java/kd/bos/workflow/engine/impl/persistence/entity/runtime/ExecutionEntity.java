/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.workflow.engine.impl.persistence.entity.runtime;

import kd.bos.workflow.bpmn.model.FlowElement;

public class ExecutionEntity {

    public FlowElement getCurrentFlowElement() {
        return null;
    }
}
