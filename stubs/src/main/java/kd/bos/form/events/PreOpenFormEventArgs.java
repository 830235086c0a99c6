/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.form.events;

public class PreOpenFormEventArgs {

    public Object getSource() {
        return null;
    }

    public void setCancel(boolean cancel) {
    }

    public void setCancelMessage(String errMessage) {
    }

    public Object getFormShowParameter() {
        return null;
    }
}
