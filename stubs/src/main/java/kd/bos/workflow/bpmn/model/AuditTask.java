/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.workflow.bpmn.model;

import java.util.ArrayList;
import java.util.List;

/** An approval node: the flows into it and out of it. */
public class AuditTask extends FlowElement {

    private final List<SequenceFlow> incomingFlows = new ArrayList<>();
    private final List<SequenceFlow> outgoingFlows = new ArrayList<>();

    public AuditTask() {
    }

    public AuditTask(String id, String number, String name, FlowElementsContainer parentContainer) {
        super(id, number, name, parentContainer);
    }

    public List<SequenceFlow> getOutgoingFlows() {
        return outgoingFlows;
    }

    public List<SequenceFlow> getIncomingFlows() {
        return incomingFlows;
    }
}
