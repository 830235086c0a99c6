/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.entity.datamodel.events;

public class BeforeDeleteRowEventArgs {

    public Object getEntryProp() {
        return null;
    }

    public Object[] getRowIndexs() {
        return null;
    }

    public void setCancel(boolean cancel) {
    }
}
