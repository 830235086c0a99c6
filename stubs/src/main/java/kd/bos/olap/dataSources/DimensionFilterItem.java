/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.olap.dataSources;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/** A filter on a dimension: its member numbers. */
public class DimensionFilterItem {

    private String name;
    private List<String> values = new ArrayList<>();

    public DimensionFilterItem() {
    }

    public DimensionFilterItem(String name, List<String> values) {
        this.name = name;
        setValues(values);
    }

    public DimensionFilterItem(String name, String[] values) {
        this.name = name;
        for (String v : values) {
            this.values.add(v);
        }
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public List<String> getValues() {
        return values;
    }

    public void setValues(List values) {
        this.values = new ArrayList<>();
        addAllValues(values);
    }

    public void addAllValues(Collection newValues) {
        if (newValues != null) {
            for (Object v : newValues) {
                values.add(v == null ? null : String.valueOf(v));
            }
        }
    }

    @Override
    public String toString() {
        return name + " in " + values;
    }
}
