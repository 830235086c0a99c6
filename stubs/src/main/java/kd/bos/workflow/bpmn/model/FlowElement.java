/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.workflow.bpmn.model;

/** An element of a process model: its id, number and name, and the process that holds it. */
public class FlowElement {

    private String id;
    private String number;
    private String name;
    private FlowElementsContainer parentContainer;

    public FlowElement() {
    }

    public FlowElement(String id, String number, String name, FlowElementsContainer parentContainer) {
        this.id = id;
        this.number = number;
        this.name = name;
        this.parentContainer = parentContainer;
    }

    public String getNumber() {
        return number;
    }

    public String getName() {
        return name;
    }

    public FlowElementsContainer getParentContainer() {
        return parentContainer;
    }

    public String getId() {
        return id;
    }
}
