/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.form.control.events;

public class BeforeClickEvent extends ClickEvent {

    private boolean cancel;

    public BeforeClickEvent(Object source) {
        super(source);
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }

    public boolean isCancel() {
        return cancel;
    }
}
