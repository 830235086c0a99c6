/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.entity;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.botp.runtime.TableDefine;

/**
 * The entity types by entity name. A name met for the first time gets the type its shipped metadata declares
 * (`metadata/<name>.txt`, read by MetadataDao), else an empty MainEntityType; properties grow as values are set.
 */
public class EntityMetadataCache {

    private static final Map<String, MainEntityType> TYPES = new ConcurrentHashMap<>();

    public static MainEntityType getDataEntityType(String entityName) {
        return TYPES.computeIfAbsent(entityName, name -> {
            MainEntityType declared = kd.bos.metadata.dao.MetadataDao.readEntityType(name);
            return declared == null ? new MainEntityType(name) : declared;
        });
    }

    public static MainEntityType getDataEntityType(Object entityName) {
        return getDataEntityType(String.valueOf(entityName));
    }

    public static void register(MainEntityType type) {
        TYPES.put(type.getName(), type);
    }

    /** A type holding only the given properties of the entity (all of them here). */
    public static DynamicObjectType getSubDataEntityType(String entityName, List<?> properties) {
        return getDataEntityType(entityName);
    }

    public static MainEntityType getDataEntityTypeById(String entityId) {
        return getDataEntityType(entityId);
    }

    public static TableDefine loadTableDefine(Object tableId) {
        return null;
    }
}
