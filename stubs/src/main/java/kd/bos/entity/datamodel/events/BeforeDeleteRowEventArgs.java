/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.entity.datamodel.events;

public class BeforeDeleteRowEventArgs {

    public kd.bos.entity.property.EntryProp getEntryProp() {
        return null;
    }

    public int[] getRowIndexs() {
        return new int[0];
    }

    public void setCancel(boolean cancel) {
    }
}
