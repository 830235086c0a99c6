/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.workflow.bpmn.model;

/** A flow from one element of a process to the next. */
public class SequenceFlow {

    private FlowElement sourceFlowElement;
    private FlowElement targetFlowElement;

    public SequenceFlow() {
    }

    public SequenceFlow(FlowElement sourceFlowElement, FlowElement targetFlowElement) {
        this.sourceFlowElement = sourceFlowElement;
        this.targetFlowElement = targetFlowElement;
    }

    public FlowElement getTargetFlowElement() {
        return targetFlowElement;
    }

    public FlowElement getSourceFlowElement() {
        return sourceFlowElement;
    }
}
