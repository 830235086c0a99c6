/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
public class EntryProp extends DynamicProperty {

    public EntryProp() {
        setCollection(true);
    }
    public Object _collectionItemPropertyType;

    public Object getDynamicCollectionItemPropertyType() {
        return null;
    }

    public Object isEntryMustInput() {
        return null;
    }

}
