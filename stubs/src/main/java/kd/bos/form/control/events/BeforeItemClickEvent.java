/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.form.control.events;

/** Raised before a toolbar item's click: the item's key, and whether a plug-in cancelled the click. */
public class BeforeItemClickEvent extends ItemClickEvent {

    private boolean cancel;

    public BeforeItemClickEvent(Object source, String itemKey, String operationKey) {
        super(source, itemKey, operationKey);
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }

    public boolean isCancel() {
        return cancel;
    }
}
