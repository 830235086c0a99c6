/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.workflow.bpmn.model;

public class FlowElement {

    public String getNumber() {
        return null;
    }

    public String getName() {
        return null;
    }

    public FlowElementsContainer getParentContainer() {
        return null;
    }

    public String getId() {
        return null;
    }
}
