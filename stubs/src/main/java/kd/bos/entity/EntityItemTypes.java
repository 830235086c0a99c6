/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.entity;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class EntityItemTypes {

    public static Object toJsonString(DynamicObjectType dynamicObjectType) {
        return null;
    }
}
