/*
 * Refreshes and stores the custom properties that a template shows beside its row and column
 * dimensions. The F7 item maps are the common format: getF7itemsByPropertyObj and getF7ItemByDy
 * build them from property objects or from a stored eb_dimproperty setting, and
 * createDimPropertyDy or modifyDimPropertyDy turn them back into one entry per dimension through
 * fillEntries. updateDimProperty and reloadHeadDimensionPropertys both take the current name,
 * number and dseq from queryCustomProperties, which makes a single query per call. The header
 * position and property cell methods only pass their work on to DimPropertyHelper, and the class
 * keeps no state of its own.
 */
package kd.epm.eb.formplugin.utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.dimension.property.PropertyObj;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.template.arearangedim.IRowColDimensionEntry;
import kd.epm.eb.spread.template.dimension.IDimension;
import kd.epm.eb.spread.template.dimension.IDimensionMember;
import kd.epm.eb.spread.template.dimension.userdefinedproperty.PropertyEntry;
import kd.epm.eb.spread.template.headerarea.IHeaderInfo;
import kd.epm.eb.spread.template.partition.RowColPartition;
import kd.epm.eb.spread.template.spreadmanager.sheet.ECell;
import kd.epm.eb.spread.utils.DimPropertyHelper;

/**
 * Template helpers of the form plug-ins: dimension and property positions in the area headers,
 * property cells, and the stored custom property settings of a template (entity eb_dimproperty:
 * model, template, arearange, entryentity.dimension, entryentity.subentryentity.customproperty).
 * <p>
 * An F7 item of a custom property is a map with the keys key ("dimId#propertyId"), id, name,
 * number, dseq (the property) and dimid, dimname, dimnum (its dimension).
 */
public class TemplateHelper {

    private static final String ENTITY_DIMPROPERTY = "eb_dimproperty";
    /**
     * Holds the current name, number and dseq of each property. queryCustomProperties reads these
     * four columns by id.
     */
    private static final String ENTITY_CUSTOMPROPERTY = "eb_customproperty";

    /**
     * Every value is stored as a string. Callers build the key as dimId + "#" + propertyId, so the
     * same property under two dimensions gives two distinct keys: dimension "12" with property
     * "34" gives "12#34".
     */
    public static Map<String, String> getF7ItemMap(String keyStr, String id, String name, String number, String dimId, String dimName, String dimNum, String dseq) {
        Map<String, String> item = new HashMap<>(8);
        item.put("key", keyStr);
        item.put("id", id);
        item.put("name", name);
        item.put("number", number);
        item.put("dimid", dimId);
        item.put("dimname", dimName);
        item.put("dimnum", dimNum);
        item.put("dseq", dseq);
        return item;
    }

    /**
     * Member numbers of every dimension of the row and column partitions, keyed by dimension
     * number in partition order; numbers are distinct.
     */
    public static Map<String, List<String>> getRowColDimMemsMap(ITemplateModel templateModel) {
        // Row partitions are read before column partitions, and the linked map keeps the
        // first-seen order. A dimension used in both keeps its row position, and its members are
        // merged. For example, rows A,B and columns B,C give [A,B,C].
        Map<String, Set<String>> members = new LinkedHashMap<>(16);
        if (templateModel != null && templateModel.getPartitionSetting() != null) {
            collectMembers(templateModel.getPartitionSetting().getRowPartition(), members);
            collectMembers(templateModel.getPartitionSetting().getColPartition(), members);
        }
        Map<String, List<String>> result = new LinkedHashMap<>(members.size());
        // Each set is copied to a new list, so callers get lists and cannot reach the working
        // sets.
        members.forEach((dim, numbers) -> result.put(dim, new ArrayList<>(numbers)));
        return result;
    }

    private static void collectMembers(List<RowColPartition> partitions, Map<String, Set<String>> members) {
        if (partitions == null) {
            return;
        }
        for (RowColPartition partition : partitions) {
            if (partition == null || partition.getRowColDimensionEntries() == null) {
                continue;
            }
            for (IRowColDimensionEntry entry : partition.getRowColDimensionEntries()) {
                if (entry == null || entry.getDimension() == null || entry.getDimension().getNumber() == null) {
                    continue;
                }
                // The dimension is registered before its members are checked, so a dimension whose
                // members are null still appears with an empty list.
                Set<String> numbers = members.computeIfAbsent(entry.getDimension().getNumber(), k -> new LinkedHashSet<>(16));
                if (entry.getMembers() != null) {
                    for (IDimensionMember member : entry.getMembers()) {
                        if (member != null && member.getNumber() != null) {
                            numbers.add(member.getNumber());
                        }
                    }
                }
            }
        }
    }

    /**
     * Refreshes the name, number and sequence of the custom properties shown with the row and
     * column dimensions of a dynamic template from the stored properties; returns whether any
     * property changed. Properties no longer stored are left as they are.
     */
    public static boolean updateDimProperty(ITemplateModel templateModel) {
        if (templateModel == null || templateModel.getPartitionSetting() == null) {
            return false;
        }
        // These are the live entries held by the template, so the setters below change the model
        // in place, and the boolean result tells the caller whether anything needs saving.
        List<PropertyEntry> entries = new ArrayList<>(16);
        collectPropertyEntries(templateModel.getPartitionSetting().getRowPartition(), entries);
        collectPropertyEntries(templateModel.getPartitionSetting().getColPartition(), entries);
        if (entries.isEmpty()) {
            return false;
        }
        // Duplicate ids collapse here, so all entries are resolved with one query however often a
        // property repeats.
        Set<Long> ids = new HashSet<>(entries.size());
        for (PropertyEntry entry : entries) {
            if (entry.getId() != null) {
                ids.add(entry.getId());
            }
        }
        Map<Long, DynamicObject> stored = queryCustomProperties(templateModel.getModelId(), ids);
        boolean changed = false;
        for (PropertyEntry entry : entries) {
            // Entries with a null id, or whose id was not found under the model, are skipped and
            // keep their old values.
            DynamicObject property = entry.getId() == null ? null : stored.get(entry.getId());
            if (property == null) {
                continue;
            }
            String name = property.getString("name");
            String number = property.getString("number");
            int dseq = property.getInt("dseq");
            // If any one of the three fields differs, all three are overwritten. For example, the
            // same name and number with dseq 5 stored against 3 shown still rewrites name and
            // number and sets changed to true.
            if (!Objects.equals(name, entry.getName()) || !Objects.equals(number, entry.getNumber()) || dseq != entry.getDseq()) {
                entry.setName(name);
                entry.setNumber(number);
                entry.setDseq(dseq);
                changed = true;
            }
        }
        return changed;
    }

    private static void collectPropertyEntries(List<RowColPartition> partitions, List<PropertyEntry> entries) {
        if (partitions == null) {
            return;
        }
        for (RowColPartition partition : partitions) {
            if (partition == null || partition.getRowColDimensionEntries() == null) {
                continue;
            }
            for (IRowColDimensionEntry entry : partition.getRowColDimensionEntries()) {
                IDimension dimension = entry == null ? null : entry.getDimension();
                if (dimension != null && dimension.getPropertyEntries() != null) {
                    for (PropertyEntry propertyEntry : dimension.getPropertyEntries()) {
                        if (propertyEntry != null) {
                            entries.add(propertyEntry);
                        }
                    }
                }
            }
        }
    }

    /**
     * Dimension positions in the area headers: dimension number to header index (property headers
     * are not keys).
     */
    @SuppressWarnings({"rawtypes", "unchecked"})
    public static Map<String, Integer> getDimPosMap(List rowHeaders) {
        // The raw list is passed on unchecked, and the helper treats its elements as IHeaderInfo.
        return DimPropertyHelper.getDimPosMap((List<IHeaderInfo>) rowHeaders);
    }

    /**
     * The dimension owning a header position: a property position belongs to the dimension before
     * it.
     */
    @SuppressWarnings({"rawtypes", "unchecked"})
    public static String getDimNumByPos(Map map, int relativecol) {
        // relativecol is a header index of the kind held in the map from getDimPosMap.
        return DimPropertyHelper.getDimNumByPos((Map<String, Integer>) map, relativecol);
    }

    public static boolean checkPropertyCell(ECell cell) {
        // A null answer from the helper counts as not a property cell.
        return Boolean.TRUE.equals(DimPropertyHelper.checkPropertyCell(cell));
    }

    /**
     * Reloads the name, number and sequence of the configured properties of each dimension from the
     * stored properties, keeping the order; properties no longer stored are kept unchanged.
     */
    @SuppressWarnings({"rawtypes", "unchecked"})
    public static Map<String, List<PropertyObj>> reloadHeadDimensionPropertys(Long modelId, Map dimPropertys) {
        // The result is never null; for null or empty input it is an empty map.
        Map<String, List<PropertyObj>> result = new LinkedHashMap<>(16);
        if (dimPropertys == null || dimPropertys.isEmpty()) {
            return result;
        }
        // The map is cast unchecked, so each value must be a list of PropertyObj.
        Map<String, List<PropertyObj>> source = (Map<String, List<PropertyObj>>) dimPropertys;
        Set<Long> ids = new HashSet<>(16);
        for (List<PropertyObj> list : source.values()) {
            if (list != null) {
                for (PropertyObj obj : list) {
                    if (obj != null && obj.getId() != null) {
                        ids.add(obj.getId());
                    }
                }
            }
        }
        Map<Long, DynamicObject> stored = queryCustomProperties(modelId, ids);
        for (Map.Entry<String, List<PropertyObj>> entry : source.entrySet()) {
            // Every dimension key is kept in input order, even when its list is null; such a key
            // maps to an empty list.
            List<PropertyObj> reloaded = new ArrayList<>(entry.getValue() == null ? 0 : entry.getValue().size());
            if (entry.getValue() != null) {
                for (PropertyObj obj : entry.getValue()) {
                    if (obj == null) {
                        continue;
                    }
                    DynamicObject property = obj.getId() == null ? null : stored.get(obj.getId());
                    if (property == null) {
                        // A property that is not stored is kept as the same object rather than a
                        // copy.
                        reloaded.add(obj);
                        continue;
                    }
                    // A new object is built, so the PropertyObj instances in the input map are not
                    // changed. The property value list is shared with the old object, or a new
                    // empty list is used when the old one is null.
                    PropertyObj newObj = new PropertyObj(obj.getId(), property.getString("name"), property.getString("number"));
                    newObj.setDseq(property.getInt("dseq"));
                    newObj.setPropertyValueEntries(obj.getPropertyValueEntries() == null ? new ArrayList<>(1) : obj.getPropertyValueEntries());
                    reloaded.add(newObj);
                }
            }
            result.put(entry.getKey(), reloaded);
        }
        return result;
    }

    public static void setPropertyCellUserObject(ECell propertyCell, String dimNum, String memNum, String number, String name, String propertyNum) {
        DimPropertyHelper.setPropertyCellUserObject(propertyCell, dimNum, memNum, number, name, propertyNum);
    }

    /**
     * F7 items of the configured properties of an area, dimension by dimension.
     */
    @SuppressWarnings({"rawtypes", "unchecked"})
    public static List<Map<String, String>> getF7itemsByPropertyObj(Map dimPropertys, Long modelId) {
        List<Map<String, String>> items = new ArrayList<>(16);
        if (dimPropertys == null || dimPropertys.isEmpty()) {
            return items;
        }
        // Without a model id no cache is opened, so every dimension falls back to an empty dimId
        // and uses its number as the name; the key then looks like "#34".
        IModelCacheHelper modelCache = modelId == null ? null : ModelCacheContext.getOrCreate(modelId);
        for (Map.Entry<String, List<PropertyObj>> entry : ((Map<String, List<PropertyObj>>) dimPropertys).entrySet()) {
            if (entry.getValue() == null || entry.getValue().isEmpty()) {
                continue;
            }
            String dimNum = entry.getKey();
            Dimension dimension = modelCache == null ? null : modelCache.getDimension(dimNum);
            String dimId = dimension == null ? "" : String.valueOf(dimension.getId());
            String dimName = dimension == null ? dimNum : dimension.getName();
            for (PropertyObj obj : entry.getValue()) {
                if (obj == null) {
                    continue;
                }
                // The id is taken from the PropertyObj itself, so these items mirror the map given
                // in even where a property is no longer stored.
                String id = String.valueOf(obj.getId());
                items.add(getF7ItemMap(dimId + "#" + id, id, obj.getName(), obj.getNumber(), dimId, dimName, dimNum, String.valueOf(obj.getDseq())));
            }
        }
        return items;
    }

    /**
     * Ids of the stored property settings of a template.
     */
    public static List<Long> isExistsPropertySetDy(Long templateid) {
        // A null or zero template id returns an empty list without querying.
        List<Long> ids = new ArrayList<>(4);
        if (templateid == null || templateid == 0L) {
            return ids;
        }
        // Every setting of the template is returned, whatever its arearange, one id per row.
        DynamicObjectCollection rows = QueryServiceHelper.query(ENTITY_DIMPROPERTY, "id", new QFilter[]{new QFilter("template", "=", templateid)});
        if (rows != null) {
            for (DynamicObject row : rows) {
                ids.add(row.getLong("id"));
            }
        }
        return ids;
    }

    /**
     * F7 items of a stored property setting.
     */
    public static List<Map<String, String>> getF7ItemByDy(DynamicObject dynamicObject) {
        List<Map<String, String>> items = new ArrayList<>(16);
        if (dynamicObject == null) {
            return items;
        }
        DynamicObjectCollection entries = dynamicObject.getDynamicObjectCollection("entryentity");
        if (entries == null) {
            return items;
        }
        for (DynamicObject entry : entries) {
            DynamicObject dimension = entry.getDynamicObject("dimension");
            // A missing dimension leaves the id, name and number fields empty, so the key becomes
            // "#" plus the property id.
            String dimId = dimension == null ? "" : String.valueOf(dimension.getLong("id"));
            String dimName = dimension == null ? "" : dimension.getString("name");
            String dimNum = dimension == null ? "" : dimension.getString("number");
            DynamicObjectCollection subEntries = entry.getDynamicObjectCollection("subentryentity");
            if (subEntries == null) {
                continue;
            }
            // Sub entries become one item each in stored order. A sub entry without a
            // customproperty is skipped.
            for (DynamicObject subEntry : subEntries) {
                DynamicObject property = subEntry.getDynamicObject("customproperty");
                if (property == null) {
                    continue;
                }
                String id = String.valueOf(property.getLong("id"));
                items.add(getF7ItemMap(dimId + "#" + id, id, property.getString("name"), property.getString("number"),
                        dimId, dimName, dimNum, String.valueOf(property.getInt("dseq"))));
            }
        }
        return items;
    }

    /**
     * Deletes the stored property settings of the given templates.
     */
    @SuppressWarnings("rawtypes")
    public static void delDimproperty(List list) {
        if (list == null || list.isEmpty()) {
            return;
        }
        // Elements of the list are used as template ids in an "in" filter. Settings of every area
        // range of those templates are deleted.
        DeleteServiceHelper.delete(ENTITY_DIMPROPERTY, new QFilter[]{new QFilter("template", "in", list)});
    }

    /**
     * A new (unsaved) property setting of a template area holding the given F7 items.
     */
    @SuppressWarnings({"rawtypes", "unchecked"})
    public static DynamicObject createDimPropertyDy(List f7items, Long templateid, String areaRange, Long modelId) {
        // The object is only created in memory; nothing is saved here.
        DynamicObject dimPropertySetDy = BusinessDataServiceHelper.newDynamicObject(ENTITY_DIMPROPERTY);
        // model and template are set from the ids given, with no check that they exist.
        dimPropertySetDy.set("model", modelId);
        dimPropertySetDy.set("template", templateid);
        dimPropertySetDy.set("arearange", areaRange);
        fillEntries(dimPropertySetDy, (List<Map<String, String>>) f7items);
        return dimPropertySetDy;
    }

    /**
     * Replaces the entries of a stored property setting by the given F7 items.
     */
    @SuppressWarnings({"rawtypes", "unchecked"})
    public static DynamicObject modifyDimPropertyDy(List f7items, DynamicObject dimPropertySetDy) {
        if (dimPropertySetDy == null) {
            return null;
        }
        // Clearing first makes the setting hold only the given items, so an empty or null item
        // list leaves it with no entries at all.
        dimPropertySetDy.getDynamicObjectCollection("entryentity").clear();
        fillEntries(dimPropertySetDy, (List<Map<String, String>>) f7items);
        return dimPropertySetDy;
    }

    /**
     * One entry per dimension (in item order) with one sub entry per property.
     */
    private static void fillEntries(DynamicObject dimPropertySetDy, List<Map<String, String>> f7items) {
        // Nothing is added for empty input, and the entries already there are not touched.
        if (f7items == null || f7items.isEmpty()) {
            return;
        }
        DynamicObjectCollection entries = dimPropertySetDy.getDynamicObjectCollection("entryentity");
        Map<String, DynamicObject> entryByDim = new LinkedHashMap<>(8);
        for (Map<String, String> item : f7items) {
            if (item == null) {
                continue;
            }
            // Items are grouped by dimid when it is non-empty and by dimnum otherwise. Items
            // sharing a dimension go into one entry in first-seen order. For example, items 12#34,
            // 12#35 and 15#40 give two entries, the first with two sub entries.
            String dimKey = item.get("dimid") != null && !item.get("dimid").isEmpty() ? item.get("dimid") : item.get("dimnum");
            DynamicObject entry = entryByDim.get(dimKey);
            if (entry == null) {
                entry = entries.addNew();
                // The dimension is set only when the converted id is not zero, so an entry grouped
                // by dimnum alone is left without a dimension.
                long dimId = IDUtils.toLong(item.get("dimid"));
                if (dimId != 0L) {
                    entry.set("dimension", dimId);
                }
                entryByDim.put(dimKey, entry);
            }
            DynamicObject subEntry = entry.getDynamicObjectCollection("subentryentity").addNew();
            // Each item adds one sub entry, so a repeated item adds the same property twice.
            subEntry.set("customproperty", IDUtils.toLong(item.get("id")));
        }
    }

    /**
     * Returns the stored rows keyed by id; ids not found are simply absent. An empty or null id
     * set returns an empty map without querying.
     */
    private static Map<Long, DynamicObject> queryCustomProperties(Long modelId, Set<Long> ids) {
        Map<Long, DynamicObject> result = new HashMap<>(16);
        if (ids == null || ids.isEmpty()) {
            return result;
        }
        List<QFilter> filters = new ArrayList<>(2);
        filters.add(new QFilter("id", "in", ids));
        // With a null or zero model id, only the id filter applies, so the ids are matched across
        // all models.
        if (modelId != null && modelId != 0L) {
            filters.add(new QFilter("model", "=", modelId));
        }
        DynamicObjectCollection rows = QueryServiceHelper.query(ENTITY_CUSTOMPROPERTY, "id,name,number,dseq", filters.toArray(new QFilter[0]));
        if (rows != null) {
            for (DynamicObject row : rows) {
                result.put(row.getLong("id"), row);
            }
        }
        return result;
    }
}
