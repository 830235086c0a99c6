/*
 * Stores one result row as a map from column name to value; adding an existing name replaces its
 * value, and an unknown name reads as null.
 */
package kd.epm.eb.ebSpread.model.dao;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class Row {
    private Map<String, Object> map = new HashMap<String, Object>();

    public void addColumn(String columnName, Object value) {
        map.put(columnName, value);
    }

    public Object getColValue(String columnName) {
        return map.get(columnName);
    }

    public boolean constainColName(String columnName) {
        return map.containsKey(columnName);
    }

    public Set<String> getColNameSet() {
        return map.keySet();
    }
    @Override
    public String toString() {
        return map.toString();
    }
}
