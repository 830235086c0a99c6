package kd.epm.eb.common.applytemplatecolumn;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * A plain copy of an entry row that can be cached as JSON: the field names, their type names and
 * their values, added field by field in the same order.
 */
public class SimpleDynamicObject implements Serializable {

    private static final long serialVersionUID = 1L;

    private List<String> names = new ArrayList<>(16);
    private List<String> types = new ArrayList<>(16);
    private List<Object> values = new ArrayList<>(16);

    public void addFieldName(String name) {
        names.add(name);
    }

    public void addFieldType(String typeName) {
        types.add(typeName);
    }

    public void addValue(Object value) {
        values.add(value);
    }

    /**
     * The value of a field, or null for a field the row does not hold.
     */
    public Object getValue(String fieldName) {
        int index = names.indexOf(fieldName);
        return index > -1 && index < values.size() ? values.get(index) : null;
    }

    /**
     * The type name of a field, or null for a field the row does not hold.
     */
    public String getFieldType(String fieldName) {
        int index = names.indexOf(fieldName);
        return index > -1 && index < types.size() ? types.get(index) : null;
    }

    public Set<String> getFieldNames() {
        return new LinkedHashSet<>(names);
    }

    public List<String> getNames() {
        return names;
    }

    public void setNames(List<String> names) {
        this.names = names;
    }

    public List<String> getTypes() {
        return types;
    }

    public void setTypes(List<String> types) {
        this.types = types;
    }

    public List<Object> getValues() {
        return values;
    }

    public void setValues(List<Object> values) {
        this.values = values;
    }
}
