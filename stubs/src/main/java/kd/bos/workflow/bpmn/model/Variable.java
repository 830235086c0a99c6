/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.workflow.bpmn.model;

/** A variable a process model declares: its name and default value. */
public class Variable {

    private Object name;
    private Object defaultValue;

    public Variable() {
    }

    public Variable(Object name, Object defaultValue) {
        this.name = name;
        this.defaultValue = defaultValue;
    }

    public Object getName() {
        return name;
    }

    public Object getDefaultValue() {
        return defaultValue;
    }
}
