/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
public class EntryProp extends DynamicProperty {

    public EntryProp() {
        setCollection(true);
    }
    public DynamicObjectType _collectionItemPropertyType = new DynamicObjectType();

    public DynamicObjectType getDynamicCollectionItemPropertyType() {
        return _collectionItemPropertyType;
    }

    public boolean isEntryMustInput() {
        return false;
    }

}
