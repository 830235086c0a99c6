/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.workflow.bpmn.model;

import java.util.ArrayList;
import java.util.List;

/** The end of a process: the flows into it. */
public class EndEvent extends FlowElement {

    private final List<SequenceFlow> incomingFlows = new ArrayList<>();

    public EndEvent() {
    }

    public EndEvent(String id, String number, String name, FlowElementsContainer parentContainer) {
        super(id, number, name, parentContainer);
    }

    public List<SequenceFlow> getIncomingFlows() {
        return incomingFlows;
    }
}
