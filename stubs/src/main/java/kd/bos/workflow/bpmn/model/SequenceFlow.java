/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.workflow.bpmn.model;

public class SequenceFlow {

    public FlowElement getTargetFlowElement() {
        return null;
    }

    public FlowElement getSourceFlowElement() {
        return null;
    }
}
