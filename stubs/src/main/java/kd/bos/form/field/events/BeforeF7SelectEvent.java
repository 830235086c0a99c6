/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.form.field.events;

public class BeforeF7SelectEvent {

    public Object getFormShowParameter() {
        return null;
    }

    public Object getSource() {
        return null;
    }

    public Object getProperty() {
        return null;
    }

    public Object getOriginalValue() {
        return null;
    }

    public Object getSourceMethod() {
        return null;
    }
}
