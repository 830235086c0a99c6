/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.dataentity.serialization;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class DynamicObjectSerializationBinder {

    public DynamicObjectSerializationBinder() {
    }

    /** The type the objects are read as. */
    DynamicObjectType type;

    public DynamicObjectSerializationBinder(Object dynamicObjectType) {
        this.type = dynamicObjectType instanceof DynamicObjectType ? (DynamicObjectType) dynamicObjectType : null;
    }

    public DynamicObjectSerializationBinder(DynamicObjectType dt) {
        this.type = dt;
    }

    public void setOnlyDbProperty(boolean onlyDbProperty) {
    }
}
