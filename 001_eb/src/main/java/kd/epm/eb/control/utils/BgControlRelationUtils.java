/*
 * Collects a bill's upstream bills from the link rows under its entries, grouped by upstream
 * entity number. getSource walks every entry collection of the bill, reads each link row's source
 * table id and source bill id, and resolves the table id to an entity number through the entity
 * metadata cache, remembering each resolution for the rest of the call.
 */
package kd.epm.eb.control.utils;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.botp.runtime.TableDefine;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.common.utils.IDUtils;

/**
 * 单据关联关系工具类：从单据分录的关联子分录（xxx_lk）取上游单据
 */
public class BgControlRelationUtils {

    private static final Log log = LogFactory.getLog(BgControlRelationUtils.class);

    public static BgControlRelationUtils get() {
        return new BgControlRelationUtils();
    }

    /**
     * 上游单据：单据标识 -> 单据id集合
     * <p>
     * Every entry of the bill is searched for its link rows ("entry_lk"), whose source table id
     * ("entry_lk_stableid") names the upstream entity and whose "entry_lk_sbillid" is the
     * upstream bill id.
     */
    public Map<String, HashSet<Long>> getSource(DynamicObject bizObj) {
        Map<String, HashSet<Long>> sources = new HashMap<>(4);
        // A null bill, or one without a data entity type, yields an empty map; the method never
        // returns null.
        if (bizObj == null || bizObj.getDataEntityType() == null) {
            return sources;
        }
        Map<Long, String> tableEntities = new HashMap<>(4);
        for (IDataEntityProperty property : bizObj.getDataEntityType().getProperties()) {
            String entryKey = property.getName();
            Object entryValue = bizObj.get(entryKey);
            // Only collection-valued properties, that is entries, can carry link rows.
            if (!(entryValue instanceof DynamicObjectCollection)) {
                continue;
            }
            String lkKey = entryKey + "_lk";
            for (DynamicObject entry : (DynamicObjectCollection) entryValue) {
                if (!entry.getDataEntityType().getProperties().containsKey(lkKey)) {
                    // The loop stops at the first entry whose type lacks the link property, so the
                    // remaining entries of that collection are not searched.
                    break;
                }
                DynamicObjectCollection lks = entry.getDynamicObjectCollection(lkKey);
                if (lks == null) {
                    continue;
                }
                for (DynamicObject lk : lks) {
                    long tableId = lk.getLong(lkKey + "_stableid");
                    long billId = lk.getLong(lkKey + "_sbillid");
                    if (IDUtils.isNull(tableId) || IDUtils.isNull(billId)) {
                        continue;
                    }
                    // computeIfAbsent does not store a null result, so a table that can't be
                    // resolved is looked up again for each of its rows.
                    String entityNumber = tableEntities.computeIfAbsent(tableId, this::getEntityNumber);
                    if (entityNumber == null) {
                        continue;
                    }
                    // Bill ids are kept in a set, so several entries linked to the same upstream
                    // bill give one id.
                    sources.computeIfAbsent(entityNumber, f -> new HashSet<>(4)).add(billId);
                }
            }
        }
        return sources;
    }

    private String getEntityNumber(Long tableId) {
        try {
            TableDefine tableDefine = EntityMetadataCache.loadTableDefine(tableId);
            return tableDefine == null ? null : tableDefine.getEntityNumber();
        } catch (Throwable e) {
            log.info("loadTableDefine-error:" + tableId);
            return null;
        }
    }
}
