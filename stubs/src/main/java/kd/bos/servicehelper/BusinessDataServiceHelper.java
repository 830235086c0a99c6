/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.servicehelper;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

/**
 * Loads whole objects from the in-memory object store (ORM): copies, with all their properties (the
 * selected-properties argument does not narrow them). The "FromCache" forms read the same store.
 */
public class BusinessDataServiceHelper {

    public static DynamicObject newDynamicObject(String entityName) {
        return new DynamicObject(EntityMetadataCache.getDataEntityType(entityName));
    }

    // ---- load ----

    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters) {
        return load(entityName, selectProperties, filters, null, -1);
    }

    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters, String orderBy) {
        return load(entityName, selectProperties, filters, orderBy, -1);
    }

    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters, String orderBy, int top) {
        return ORM.find(entityName, filters, orderBy, top).toArray(new DynamicObject[0]);
    }

    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters, String orderBy, int pageIndex, int pageSize) {
        List<DynamicObject> all = ORM.find(entityName, filters, orderBy, -1);
        int from = Math.min(all.size(), pageIndex * pageSize);
        int to = Math.min(all.size(), from + pageSize);
        return all.subList(from, to).toArray(new DynamicObject[0]);
    }

    public static DynamicObject[] load(Object[] pks, IDataEntityType type) {
        return loadByIds(pks, type.getName()).values().toArray(new DynamicObject[0]);
    }

    private static Map<Object, DynamicObject> loadByIds(Object[] pks, String entityName) {
        Map<Object, DynamicObject> map = new LinkedHashMap<>();
        if (pks != null) {
            for (Object pk : pks) {
                DynamicObject o = ORM.findById(entityName, pk);
                if (o != null) {
                    map.put(o.getPkValue(), o);
                }
            }
        }
        return map;
    }

    public static DynamicObject loadSingle(Object pk, String entityName) {
        return ORM.findById(entityName, pk);
    }

    public static DynamicObject loadSingle(Object pk, String entityName, String selectProperties) {
        return ORM.findById(entityName, pk);
    }

    public static DynamicObject loadSingle(Object pk, IDataEntityType type) {
        return ORM.findById(type.getName(), pk);
    }

    public static DynamicObject loadSingle(String entityName, QFilter[] filters) {
        return loadSingle(entityName, null, filters);
    }

    public static DynamicObject loadSingle(String entityName, String selectProperties, QFilter[] filters) {
        List<DynamicObject> found = ORM.find(entityName, filters, null, 1);
        return found.isEmpty() ? null : found.get(0);
    }

    // ---- the "FromCache" forms: the same store ----

    public static DynamicObject loadSingleFromCache(Object pk, String entityName) {
        return loadSingle(pk, entityName);
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entityName, String selectProperties) {
        return loadSingle(pk, entityName);
    }

    public static DynamicObject loadSingleFromCache(Object pk, IDataEntityType type) {
        return loadSingle(pk, type);
    }

    public static DynamicObject loadSingleFromCache(String entityName, String selectProperties, QFilter[] filters) {
        return loadSingle(entityName, selectProperties, filters);
    }

    public static DynamicObject loadSingleFromCache(String entityName, QFilter[] filters) {
        return loadSingle(entityName, null, filters);
    }

    public static Map<Object, DynamicObject> loadFromCache(Object[] pks, String entityName) {
        return loadByIds(pks, entityName);
    }

    public static Map<Object, DynamicObject> loadFromCache(Object[] pks, IDataEntityType type) {
        return loadByIds(pks, type.getName());
    }

    /**
     * This stub always returns an empty map, whatever the type and filters. The platform's method
     * returns the objects that match the filters, keyed by their ids.
     */
    public static Map<Object, DynamicObject> loadFromCache(kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType type, QFilter[] filters) {
        return new java.util.HashMap<>();
    }

    public static Map<Object, DynamicObject> loadFromCache(String entityName, QFilter[] filters) {
        return loadFromCache(entityName, null, filters, null);
    }

    public static Map<Object, DynamicObject> loadFromCache(String entityName, String selectProperties, QFilter[] filters) {
        return loadFromCache(entityName, selectProperties, filters, null);
    }

    public static Map<Object, DynamicObject> loadFromCache(String entityName, String selectProperties, QFilter[] filters, String orderBy) {
        Map<Object, DynamicObject> map = new LinkedHashMap<>();
        for (DynamicObject o : ORM.find(entityName, filters, orderBy, -1)) {
            map.put(o.getPkValue(), o);
        }
        return map;
    }

    public static void removeCache(DynamicObjectType type) {
    }

    public static void removeCache(String entityName) {
    }

    // ---- writes ----

    public static void save(DynamicObjectType type, Object[] dataEntities) {
        for (Object o : dataEntities) {
            if (o instanceof DynamicObject) {
                ORM.saveAll(new DynamicObject[]{(DynamicObject) o});
            }
        }
    }

    public static void delete(IDataEntityType type, Object[] pks) {
        ORM.deleteByIds(type.getName(), pks);
    }
}
