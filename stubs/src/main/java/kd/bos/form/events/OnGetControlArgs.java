/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.form.events;

public class OnGetControlArgs {

    private kd.bos.form.control.Control control;

    public void setControl(kd.bos.form.control.Control control) {
        this.control = control;
    }

    public String getKey() {
        return null;
    }

    public kd.bos.form.control.Control getControl() {
        return control;
    }

    public Object getSource() {
        return null;
    }
}
