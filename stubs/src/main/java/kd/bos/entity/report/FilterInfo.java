/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.entity.report;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import java.util.List;

public class FilterInfo {

    public void addFilterItem(String value, Object value2) {
    }

    public Object getDynamicObject(String key) {
        return null;
    }

    public String getString(String key) {
        return null;
    }

    public DynamicObjectCollection getDynamicObjectCollection(String key) {
        return null;
    }

    public List<FilterItemInfo> getTableHeadFilterItems() {
        return null;
    }
}
