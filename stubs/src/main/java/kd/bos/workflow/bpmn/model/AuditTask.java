/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.workflow.bpmn.model;

import java.util.List;

public class AuditTask extends FlowElement {

    public List<SequenceFlow> getOutgoingFlows() {
        return null;
    }

    public List<SequenceFlow> getIncomingFlows() {
        return null;
    }
}
