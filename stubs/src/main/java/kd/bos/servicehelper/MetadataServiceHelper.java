/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.servicehelper;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class MetadataServiceHelper {

    public static DynamicObjectType getDataEntityType(String key) {
        return null;
    }
}
