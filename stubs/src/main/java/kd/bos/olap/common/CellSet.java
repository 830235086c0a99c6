/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.olap.common;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import kd.bos.olap.dataSources.OlapDataWriter;
import kotlin.Pair;

/** Cells by members (one per dimension, in order) and measure; Save writes them all. */
public class CellSet {

    private final String[] dimensions;
    private final String[] measures;
    private final Map<MembersKey, Map<String, Object>> cells = new LinkedHashMap<>();
    private boolean fromQuery;

    public CellSet(String[] dimensions, String[] measures) {
        this.dimensions = dimensions;
        this.measures = measures;
    }

    public String[] getDimensions() {
        return dimensions;
    }

    public String[] getMeasures() {
        return measures;
    }

    public int getCount() {
        return cells.size();
    }

    public Object get(String[] rowKeys, String measure) {
        Map<String, Object> row = cells.get(new MembersKey(rowKeys));
        return row == null ? null : row.get(measure);
    }

    public void set(String[] rowKeys, String measure, Object value) {
        cells.computeIfAbsent(new MembersKey(rowKeys.clone()), k -> new LinkedHashMap<>()).put(measure, value);
    }

    public Iterator<Pair<MembersKey, Object>> getMetricEntries(String measure) {
        List<Pair<MembersKey, Object>> list = new ArrayList<>();
        for (Map.Entry<MembersKey, Map<String, Object>> e : cells.entrySet()) {
            if (e.getValue().containsKey(measure)) {
                list.add(new Pair<>(e.getKey(), e.getValue().get(measure)));
            }
        }
        return list.iterator();
    }

    /** Writes every cell: measure values first, then the members (the writer's save has this order). */
    public void Save(OlapDataWriter writer) {
        for (Map.Entry<MembersKey, Map<String, Object>> e : cells.entrySet()) {
            Object[] values = new Object[measures.length + dimensions.length];
            for (int i = 0; i < measures.length; i++) {
                values[i] = e.getValue().get(measures[i]);
            }
            String[] keys = e.getKey().getKeys();
            System.arraycopy(keys, 0, values, measures.length, keys.length);
            writer.setValues(values);
        }
    }

    public void setFromQuery(boolean fromQuery) {
        this.fromQuery = fromQuery;
    }

    public boolean isFromQuery() {
        return fromQuery;
    }
}
