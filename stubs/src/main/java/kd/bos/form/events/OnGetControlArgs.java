/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.form.events;

public class OnGetControlArgs {

    private kd.bos.form.control.Control control;

    private final Object source;

    private final String key;

    public OnGetControlArgs() {
        this(null, null);
    }

    /** A control of that key is asked for and the form declares none: a plug-in may give it. */
    public OnGetControlArgs(Object source, String key) {
        this.source = source;
        this.key = key;
    }

    public void setControl(kd.bos.form.control.Control control) {
        this.control = control;
    }

    public String getKey() {
        return key;
    }

    public kd.bos.form.control.Control getControl() {
        return control;
    }

    public Object getSource() {
        return source;
    }
}
