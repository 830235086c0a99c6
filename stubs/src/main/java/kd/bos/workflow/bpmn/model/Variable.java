/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.workflow.bpmn.model;

public class Variable {

    public Object getName() {
        return null;
    }

    public Object getDefaultValue() {
        return null;
    }
}
