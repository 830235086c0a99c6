/** Stand-in for the host platform's class of this name: the values chosen in a list's filter, by field. */
package kd.bos.entity.filter;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ControlFilters {

    private final Map<String, List<Object>> filters = new LinkedHashMap<>();

    /** The values chosen for the field, or null if none were. */
    public List<Object> getFilter(String key) {
        return filters.get(key);
    }

    public void setFilter(String key, List<Object> values) {
        filters.put(key, values);
    }

    /** The values chosen, by field. */
    public Map<String, List<Object>> getFilters() {
        return filters;
    }
}
