/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.data;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.IDataEntityType;

public class BusinessDataReader {

    /** The stored object of the type (or entity name) by its id, null when none is stored. */
    public static DynamicObject loadSingle(Object pk, Object type) {
        String entity = type instanceof IDataEntityType ? ((IDataEntityType) type).getName() : String.valueOf(type);
        return kd.bos.orm.ORM.findById(entity, pk);
    }

    /** The stored objects of the type by their ids, in order; ids not stored are left out. */
    public static DynamicObject[] load(Object[] values, DynamicObjectType dynamicObjectType) {
        java.util.List<DynamicObject> found = new java.util.ArrayList<>();
        for (Object pk : values == null ? new Object[0] : values) {
            DynamicObject o = loadSingle(pk, dynamicObjectType);
            if (o != null) {
                found.add(o);
            }
        }
        return found.toArray(new DynamicObject[0]);
    }

    public static void loadRefence(DynamicObject[] dynamicObjects, IDataEntityType dataEntityType) {
    }
}
