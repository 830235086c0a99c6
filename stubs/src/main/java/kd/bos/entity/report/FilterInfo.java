/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.entity.report;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import java.util.List;

public class FilterInfo {

    private final java.util.Map<String, Object> items = new java.util.LinkedHashMap<>();
    private final List<FilterItemInfo> tableHeadFilterItems = new java.util.ArrayList<>();
    public void addFilterItem(String propName, Object value) {
        items.put(propName, value);
    }

    public Object getDynamicObject(String key) {
        return items.get(key);
    }

    public String getString(String key) {
        Object value = items.get(key);
        return value == null ? null : String.valueOf(value);
    }

    public DynamicObjectCollection getDynamicObjectCollection(String key) {
        return (DynamicObjectCollection) items.get(key);
    }

    public List<FilterItemInfo> getTableHeadFilterItems() {
        return tableHeadFilterItems;
    }
}
