/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.olap.dataSources;

import java.util.ArrayList;
import java.util.List;

public class DimensionFilterItem {

    public DimensionFilterItem(String k, ArrayList arrayList) {
    }

    public DimensionFilterItem() {
    }

    public DimensionFilterItem(Object name, Object values) {
    }

    public DimensionFilterItem(String value, List list) {
    }

    public List<String> getValues() {
        return null;
    }

    public String getName() {
        return null;
    }

    public void setName(String key) {
    }

    public void addAllValues(List newValues) {
    }

    public void setValues(List values) {
    }
}
