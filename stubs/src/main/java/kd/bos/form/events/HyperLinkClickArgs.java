/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.form.events;

public class HyperLinkClickArgs {

    public void setCancel(boolean cancel) {
    }

    public HyperLinkClickEvent getHyperLinkClickEvent() {
        return null;
    }

    public String getFieldName() {
        return null;
    }
}
