/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.data;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.IDataEntityType;

public class BusinessDataReader {

    public static DynamicObject loadSingle(Object value, Object value2) {
        return null;
    }

    public static DynamicObject[] load(Object[] values, DynamicObjectType dynamicObjectType) {
        return null;
    }

    public static void loadRefence(DynamicObject[] dynamicObjects, IDataEntityType dataEntityType) {
    }
}
