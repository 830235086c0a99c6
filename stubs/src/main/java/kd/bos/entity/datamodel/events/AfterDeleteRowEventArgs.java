/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.entity.datamodel.events;

import kd.bos.entity.property.EntryProp;

public class AfterDeleteRowEventArgs {

    public EntryProp getEntryProp() {
        return null;
    }

    public int[] getRowIndexs() {
        return new int[0];
    }
}
