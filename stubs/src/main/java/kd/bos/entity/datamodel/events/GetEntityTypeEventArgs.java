/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.entity.datamodel.events;

import kd.bos.entity.MainEntityType;

public class GetEntityTypeEventArgs {

    private MainEntityType originalEntityType;
    private MainEntityType newEntityType;

    public GetEntityTypeEventArgs() {
    }

    public GetEntityTypeEventArgs(MainEntityType originalEntityType) {
        this.originalEntityType = originalEntityType;
    }

    public void setNewEntityType(MainEntityType newEntityType) {
        this.newEntityType = newEntityType;
    }

    public MainEntityType getNewEntityType() {
        return newEntityType;
    }

    public MainEntityType getOriginalEntityType() {
        return originalEntityType;
    }
}
