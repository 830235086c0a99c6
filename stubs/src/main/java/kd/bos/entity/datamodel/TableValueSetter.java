/** Stand-in for the host platform's class of this name: rows of field values, to fill an entry in one go. */
package kd.bos.entity.datamodel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TableValueSetter {

    private final List<String> fields = new ArrayList<>();
    private final List<Map<String, Object>> rows = new ArrayList<>();

    public TableValueSetter() {
    }

    public TableValueSetter(String[] values) {
        fields.addAll(Arrays.asList(values));
    }

    public void addRow(Object[] values) {
        Map<String, Object> row = new HashMap<>();
        for (int i = 0; i < values.length && i < fields.size(); i++) {
            row.put(fields.get(i), values[i]);
        }
        rows.add(row);
    }

    public TableValueSetter(String field1, String field2, String field3) {
        this(new String[] {field1, field2, field3});
    }

    public void addRow(Long id, String value, String name) {
        addRow(new Object[] {id, value, name});
    }

    public void set(String key, Object value, Integer i) {
        if (!fields.contains(key)) {
            fields.add(key);
        }
        while (rows.size() <= i) {
            rows.add(new HashMap<>());
        }
        rows.get(i).put(key, value);
    }

    public Object get(String key, int i) {
        return i < rows.size() ? rows.get(i).get(key) : null;
    }

    public int getCount() {
        return rows.size();
    }

    public List<String> getFields() {
        return fields;
    }
}
