/*
 * Collects the custom dimension properties for the row and column dimensions of a report template,
 * and copies member property values onto template members. getDimensionPropertys gathers the
 * distinct nonzero ids from the dimension maps and makes one query to the dimension property
 * service. setMemProperty finds a member's custom properties by its id. It then adds the first
 * value of each configured property that the member has, in the order the properties are
 * configured.
 */
package kd.epm.eb.formplugin.utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.epm.eb.business.servicehelper.DimensionPropertyServiceHelper;
import kd.epm.eb.common.dimension.property.PropertyMemObj;
import kd.epm.eb.common.dimension.property.PropertyObj;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.spread.template.dimension.DefaultDimMember;
import kd.epm.eb.spread.template.dimension.userdefinedproperty.PropertyEntry;
import kd.epm.eb.spread.template.dimension.userdefinedproperty.PropertyValueEntry;

/**
 * Template building helpers of the report query designer.
 */
public class TemplateModelHelper {

    /**
     * Custom properties of the row and column dimensions (maps with the dimension "id"), keyed by
     * dimension id.
     */
    @SuppressWarnings("rawtypes")
    public static Map<Long, List<PropertyObj>> getDimensionPropertys(Long modelId, List row, List rank) {
        // The LinkedHashSet keeps the first-seen order, rows before columns, and drops a dimension
        // that appears in both. For example, rows [{id:5},{id:7}] and columns [{id:7}] give [5,
        // 7].
        Set<Long> dimIds = new LinkedHashSet<>(16);
        collectDimIds(row, dimIds);
        collectDimIds(rank, dimIds);
        // The ids are collected before the model check. An empty id set, or a null or zero model,
        // returns an empty map without calling the service.
        if (dimIds.isEmpty() || modelId == null || modelId == 0L) {
            return new HashMap<>(0);
        }
        return DimensionPropertyServiceHelper.getInstance().queryDimensionPropertys(modelId, new ArrayList<>(dimIds));
    }

    @SuppressWarnings("rawtypes")
    private static void collectDimIds(List dims, Set<Long> dimIds) {
        if (dims == null) {
            return;
        }
        for (Object obj : dims) {
            // Entries that are not maps are ignored, and a map whose "id" converts to 0 is
            // skipped.
            if (obj instanceof Map) {
                long id = IDUtils.toLong(((Map) obj).get("id"));
                if (id != 0L) {
                    dimIds.add(id);
                }
            }
        }
    }

    /**
     * Puts on the member its values of the properties configured for its dimension: memEntitys
     * holds the custom properties of the members by member id, propertyEntries the configured
     * properties of the dimension. A property the member has no value for is left out.
     */
    @SuppressWarnings({"rawtypes", "unchecked"})
    public static void setMemProperty(DefaultDimMember dimMember, Map memEntitys, List propertyEntries) {
        if (dimMember == null || memEntitys == null || propertyEntries == null || propertyEntries.isEmpty()) {
            return;
        }
        // Map.get matches by equals, so the key type in memEntitys must be the same type as the
        // member id.
        Object memberProps = memEntitys.get(dimMember.getId());
        if (!(memberProps instanceof List) || ((List) memberProps).isEmpty()) {
            return;
        }
        // If two of the member's properties share a number, putIfAbsent keeps the first one.
        Map<String, PropertyObj> byNumber = new HashMap<>(16);
        for (Object obj : (List) memberProps) {
            if (obj instanceof PropertyObj && ((PropertyObj) obj).getNumber() != null) {
                byNumber.putIfAbsent(((PropertyObj) obj).getNumber(), (PropertyObj) obj);
            }
        }
        // New entries are appended to any list the member already has. If it has none, the fresh
        // list is attached at the end of the method.
        List<PropertyValueEntry> values = dimMember.getPropertyValueEntries() == null ? new ArrayList<>(4) : dimMember.getPropertyValueEntries();
        for (Object obj : propertyEntries) {
            if (!(obj instanceof PropertyEntry)) {
                continue;
            }
            // Lookup is by number, so the added entries follow the order of propertyEntries, not
            // the order of the member's own properties.
            PropertyObj property = byNumber.get(((PropertyEntry) obj).getNumber());
            if (property == null || property.getPropertyValueEntries() == null || property.getPropertyValueEntries().isEmpty()) {
                continue;
            }
            // Only the first value of a property is taken; any further values are ignored.
            PropertyMemObj value = property.getPropertyValueEntries().get(0);
            PropertyValueEntry entry = new PropertyValueEntry();
            entry.setId(value.getId());
            entry.setNumber(value.getNumber());
            entry.setName(value.getName());
            values.add(entry);
        }
        dimMember.setPropertyValueEntries(values);
    }
}
