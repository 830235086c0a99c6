/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.dataentity.entity;

import java.util.ArrayList;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class DynamicObjectCollection extends ArrayList<DynamicObject> {

    public DynamicObject addNew() {
        return null;
    }

    public Object getDynamicObjectType() {
        return null;
    }

    public DynamicObjectCollection(DynamicObjectType dynamicObjectType, DynamicObject parent) {
    }

    public int getStartRowIndex() {
        return 0;
    }

    public DynamicObjectCollection() {
    }
}
