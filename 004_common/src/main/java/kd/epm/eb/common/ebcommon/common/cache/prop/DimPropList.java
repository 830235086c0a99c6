/*
 * Loads the custom property definitions of one dimension from eb_definedproperty and maps each
 * property number to its propertyn value, which names the member field that holds the property.
 * getDimPropList gets the instance through GlobalCacheServiceHelper, using a key made from the
 * dimension id. The constructor loads the data at once, so a list is never left unfilled.
 */
package kd.epm.eb.common.ebcommon.common.cache.prop;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.eb.common.cache.GlobalCacheServiceHelper;

public class DimPropList implements Serializable {

    private static final long serialVersionUID = 1L;
    /**
     * Maps each property number to its propertyn value; if two rows share a number, the row read
     * later replaces the earlier one.
     */
    private Map<String, String> fieldMap = new HashMap<>(4);
    private long dimensionId;

    public DimPropList(long dimensionId) {
        this.dimensionId = dimensionId;
        loadData();
    }

    private void loadData() {

        BusinessDataServiceHelper.loadFromCache("eb_definedproperty",
                "number,propertyn", new QFilter("dimension.id", "=", dimensionId).toArray())
                .values().forEach(e -> {
                    fieldMap.put(e.getString("number"), e.getString("propertyn"));
                });

    }

    public List<String> getPropList() {
        // Returns a new list each time, in hash map order rather than row order.
        return new ArrayList<>(fieldMap.keySet());
    }

    public String getFieldMapped(String propName) {
        return this.fieldMap.get(propName);
    }

    public static DimPropList getDimPropList(long dimensionId) {
        return GlobalCacheServiceHelper.getOrLoadNode("DimPropList:" + dimensionId, () -> new DimPropList(dimensionId));
    }
}
