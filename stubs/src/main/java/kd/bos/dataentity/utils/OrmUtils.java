/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.dataentity.utils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;

public class OrmUtils {

    public static Object clone(DynamicObject object, boolean value, boolean value2) {
        return null;
    }

    public static Object clone(DynamicObject dynamicObject, IDataEntityType dataEntityType, boolean value, boolean value2) {
        return null;
    }
}
