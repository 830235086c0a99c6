/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.entity.filter;

import java.util.Map;

public class FilterField {

    public Object getCompareTypes() {
        return null;
    }

    public Map<String, Object> createFilterColumn() {
        return null;
    }

    public Object getFullFieldName() {
        return null;
    }
}
