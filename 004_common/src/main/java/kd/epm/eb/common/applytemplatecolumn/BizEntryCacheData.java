/*
 * Caches rows of business entries in memory, grouped first by entry name and then by detail id. A
 * DynamicObject row is added by copying each property's name, type name and value into a
 * SimpleDynamicObject, so the cache holds that copy rather than the row. Whole entries can also be
 * put in or removed by name, and looking up an entry creates it if it is missing.
 */
package kd.epm.eb.common.applytemplatecolumn;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.epm.eb.common.utils.StringUtils;

public class BizEntryCacheData {
    /**
     * bizEntryName,detailId,dynamicObject
     **/
    private Map<String, Map<String, SimpleDynamicObject>> bizEntryCache = new HashMap<>();

    public Map<String, Map<String, SimpleDynamicObject>> getBizEntryCache() {
        return bizEntryCache;
    }

    /**
     * For an unknown entry name this stores a new empty map, so the result is never null and what
     * callers add to it stays in the cache.
     */
    public Map<String, SimpleDynamicObject> getBizEntryDynamicObjCol(String bizEntryName) {
        if (bizEntryCache.containsKey(bizEntryName)) {
            return bizEntryCache.get(bizEntryName);
        } else {
            bizEntryCache.put(bizEntryName, new HashMap<>());
            return bizEntryCache.get(bizEntryName);
        }
    }

    public void setBizEntryCache(Map<String, Map<String, SimpleDynamicObject>> bizEntryCache) {
        this.bizEntryCache = bizEntryCache;
    }

    /**
     * The entry's map is created even when the row is then skipped. A row whose detailId fails the
     * isNotEmpty check is copied but not stored, and a repeated detailId replaces the earlier
     * copy.
     */
    public void addBizEntryRowToCache(String bizEntityName, String detailId, DynamicObject row) {
        if (!bizEntryCache.containsKey(bizEntityName)) {
            bizEntryCache.put(bizEntityName, new HashMap<>());
        }
        Map<String, SimpleDynamicObject> stringDynamicObjectMap = bizEntryCache.get(bizEntityName);

        DataEntityPropertyCollection properties = row.getDataEntityType().getProperties();
        SimpleDynamicObject dynamicObjectCopy = new SimpleDynamicObject();

        // Name, type name and value are added together for each property, in the order of the row
        // type's properties.
        for (IDataEntityProperty prop : properties) {
            dynamicObjectCopy.addFieldName(prop.getName());
            dynamicObjectCopy.addFieldType(prop.getPropertyType().getTypeName());
            dynamicObjectCopy.addValue(row.get(prop));
        }

        if (StringUtils.isNotEmpty(detailId)) {
            stringDynamicObjectMap.put(detailId, dynamicObjectCopy);
        }

    }


    /**
     * Replaces any map already cached under this name with the given map, stored as passed.
     */
    public void addBizEntryToCache(String bizEntityName, Map<String, SimpleDynamicObject> entryDynamic) {
        bizEntryCache.put(bizEntityName, entryDynamic);
    }

    public void removeBizEntryToCache(String bizEntityName) {
        if (bizEntryCache.containsKey(bizEntityName)){
            bizEntryCache.remove(bizEntityName);
        }
    }
}
