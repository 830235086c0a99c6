/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.entity;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import java.util.List;
import kd.bos.entity.botp.runtime.TableDefine;

public class EntityMetadataCache {

    public static DynamicObjectType getDataEntityType(Object value) {
        return null;
    }

    public static DynamicObjectType getSubDataEntityType(String key, List list) {
        return null;
    }

    public static Object getDataEntityTypeById(String key) {
        return null;
    }

    public static TableDefine loadTableDefine(Object tableId) {
        return null;
    }
}
