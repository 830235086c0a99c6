/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

public class DynamicPropertyCollection extends DataEntityPropertyCollection {

    private static final long serialVersionUID = 1L;

    /** The entry (collection) properties among these properties; the flag asks for those of sub entries too. */
    public java.util.List<kd.bos.dataentity.metadata.ICollectionProperty> getCollectionProperties(boolean includeChildren) {
        java.util.List<kd.bos.dataentity.metadata.ICollectionProperty> result = new java.util.ArrayList<>();
        for (kd.bos.dataentity.metadata.IDataEntityProperty property : this) {
            if (property instanceof kd.bos.dataentity.metadata.ICollectionProperty) {
                result.add((kd.bos.dataentity.metadata.ICollectionProperty) property);
            }
        }
        return result;
    }
}
