/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.form.events;

public class OnGetControlArgs {

    public void setControl(Object dateEdit) {
    }

    public String getKey() {
        return null;
    }

    public Object getControl() {
        return null;
    }

    public Object getSource() {
        return null;
    }
}
