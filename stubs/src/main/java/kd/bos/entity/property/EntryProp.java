/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.entity.property;

public class EntryProp {
    public Object _collectionItemPropertyType;

    public Object getDynamicCollectionItemPropertyType() {
        return null;
    }

    public Object getItemType() {
        return null;
    }

    public Object isEntryMustInput() {
        return null;
    }
}
