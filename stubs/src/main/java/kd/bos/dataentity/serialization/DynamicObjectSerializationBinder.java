/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.dataentity.serialization;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class DynamicObjectSerializationBinder {

    public DynamicObjectSerializationBinder() {
    }

    public DynamicObjectSerializationBinder(Object dynamicObjectType) {
    }

    public DynamicObjectSerializationBinder(DynamicObjectType dt) {
    }

    public void setOnlyDbProperty(boolean onlyDbProperty) {
    }
}
