/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.entity.datamodel.events;

import kd.bos.entity.MainEntityType;

public class GetEntityTypeEventArgs {

    public void setNewEntityType(MainEntityType newEntityType) {
    }

    public Object getOriginalEntityType() {
        return null;
    }
}
