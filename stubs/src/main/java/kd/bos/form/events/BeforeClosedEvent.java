/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.form.events;

public class BeforeClosedEvent {

    public void setCancel(boolean cancel) {
    }

    public Object getSource() {
        return null;
    }

    public void setCheckDataChange(boolean checkDataChange) {
    }
}
