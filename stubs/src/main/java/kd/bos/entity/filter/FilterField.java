/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.entity.filter;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class FilterField {

    private final List<CompareType> compareTypes = new ArrayList<>();

    public List<CompareType> getCompareTypes() {
        return compareTypes;
    }

    public Map<String, Object> createFilterColumn() {
        return null;
    }

    public Object getFullFieldName() {
        return null;
    }
}
