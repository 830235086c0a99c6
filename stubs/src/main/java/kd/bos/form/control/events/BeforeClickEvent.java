/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.form.control.events;

public class BeforeClickEvent {

    public Object getSource() {
        return null;
    }

    public BeforeClickEvent(Object value) {
    }

    public void setCancel(boolean cancel) {
    }
}
