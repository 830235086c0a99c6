/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.olap.dataSources;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A connection to an OLAP cube (the "Initial Catalog" of the connection text). The cubes live in
 * memory: each holds cells, a value per measure for a tuple of dimension members.
 */
public class OlapConnection implements AutoCloseable {

    /** cube -> measure -> (dimension -> member) -> value */
    private static final Map<String, Map<String, Map<Map<String, String>, Object>>> CUBES = new ConcurrentHashMap<>();

    private final String connectionString;
    private String userName;
    private String password;
    private boolean open;

    public OlapConnection() {
        this("");
    }

    public OlapConnection(Object connectionString) {
        this.connectionString = connectionString == null ? "" : String.valueOf(connectionString);
    }

    public String getConnectionString() {
        return connectionString;
    }

    public String getCatalog() {
        String c = new OlapConnectionStringBuilder(connectionString).getInitialCatalog();
        return c == null ? "" : c;
    }

    public void Open() {
        open = true;
    }

    public void Close() {
        open = false;
    }

    @Override
    public void close() {
        Close();
    }

    public boolean isClosed() {
        return !open;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    // ---- the cell store ----

    private Map<String, Map<Map<String, String>, Object>> cube() {
        return CUBES.computeIfAbsent(getCatalog(), k -> new ConcurrentHashMap<>());
    }

    /** Writes a value (null removes the cell); with increment, numbers are added to the stored one. As the host's cube, it
     * refuses a member its dimension does not hold and a value that is no number. */
    void writeCell(String measure, Map<String, String> members, Object value, boolean increment) {
        members.forEach((dimension, member) -> {
            if (!OlapMetadata.holds(getCatalog(), dimension, member)) {
                throw new OlapServerRuntimeException("member not found: " + dimension + "." + member);
            }
        });
        if (value != null && !(value instanceof Number)) {
            try {
                new BigDecimal(String.valueOf(value).trim());
            } catch (NumberFormatException e) {
                throw new OlapServerRuntimeException("not a number: " + value);
            }
        }
        Map<Map<String, String>, Object> cells = cube().computeIfAbsent(measure, k -> new ConcurrentHashMap<>());
        Map<String, String> key = new TreeMap<>(members);
        synchronized (cells) {
            if (value == null) {
                if (!increment) {
                    cells.remove(key);
                }
            } else if (increment && cells.get(key) instanceof Number && value instanceof Number) {
                cells.put(key, number(cells.get(key)).add(number(value)));
            } else {
                // a number is kept as a decimal, as the host's cube holds a number measure
                cells.put(key, value instanceof Number ? number(value) : value);
            }
        }
    }

    private static BigDecimal number(Object v) {
        return v instanceof BigDecimal ? (BigDecimal) v : new BigDecimal(String.valueOf(v));
    }

    /** A copy of the cells of a measure whose members meet the filters: members -> value. */
    Map<Map<String, String>, Object> cells(String measure, List<DimensionFilterItem> filters) {
        Map<Map<String, String>, Object> cells = cube().getOrDefault(measure, new HashMap<>());
        Map<Map<String, String>, Object> found = new LinkedHashMap<>();
        synchronized (cells) {
            cells.forEach((k, v) -> {
                if (matches(k, filters)) {
                    found.put(k, v);
                }
            });
        }
        return found;
    }

    /** Removes every cell of the cube (all measures) whose members meet the filters. */
    void deleteCells(List<DimensionFilterItem> filters) {
        for (Map<Map<String, String>, Object> cells : cube().values()) {
            synchronized (cells) {
                cells.keySet().removeIf(k -> matches(k, filters));
            }
        }
    }

    static boolean matches(Map<String, String> members, List<DimensionFilterItem> filters) {
        if (filters != null) {
            for (DimensionFilterItem f : filters) {
                if (f.getName() != null && !f.getValues().contains(members.get(f.getName()))) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Rows for a query: measures first, then the members of the asked dimensions. Cells meeting the
     * filters are grouped by the asked dimensions; numbers in a group are added up.
     */
    List<Object[]> select(SelectCommandInfo query, boolean distinct) {
        List<String> dims = query.getDimensions();
        List<String> measures = query.getMeasures();
        Map<List<String>, Object[]> groups = new LinkedHashMap<>();
        Map<String, Map<String, Map<String, BigDecimal>>> parents = parents(query);
        List<DimensionFilterItem> filter = new ArrayList<>();
        for (DimensionFilterItem f : query.getFilter()) {
            if (!parents.containsKey(f.getName())) {
                filter.add(f);
            }
        }
        for (int m = 0; m < measures.size(); m++) {
            Map<Map<String, String>, Object> cells = cube().getOrDefault(measures.get(m), new HashMap<>());
            List<Map.Entry<Map<String, String>, Object>> entries;
            synchronized (cells) {
                entries = new ArrayList<>(cells.entrySet());
            }
            for (Map.Entry<Map<String, String>, Object> e : entries) {
                if (!matches(e.getKey(), filter)) {
                    continue;
                }
                for (Map.Entry<Map<String, String>, BigDecimal> at : rollUp(e.getKey(), dims, parents).entrySet()) {
                    List<String> key = new ArrayList<>();
                    for (String d : dims) {
                        key.add(at.getKey().get(d));
                    }
                    Object[] row = groups.computeIfAbsent(key, k -> new Object[measures.size()]);
                    Object v = e.getValue() instanceof Number && at.getValue().compareTo(BigDecimal.ONE) != 0
                            ? number(e.getValue()).multiply(at.getValue()) : e.getValue();
                    if (row[m] == null) {
                        row[m] = v;
                    } else if (row[m] instanceof Number && v instanceof Number) {
                        row[m] = number(row[m]).add(number(v));
                    } else {
                        row[m] = v;
                    }
                }
            }
        }
        List<Object[]> rows = new ArrayList<>();
        for (Map.Entry<List<String>, Object[]> g : groups.entrySet()) {
            Object[] vals = g.getValue();
            boolean allNull = true;
            for (Object v : vals) {
                allNull &= v == null;
            }
            if (allNull && (query.isExcludeNull() || query.isExcludeNullOrDefault())) {
                continue;
            }
            Object[] row;
            if (distinct) {
                row = g.getKey().toArray();
            } else {
                row = new Object[vals.length + dims.size()];
                System.arraycopy(vals, 0, row, 0, vals.length);
                for (int i = 0; i < dims.size(); i++) {
                    row[vals.length + i] = g.getKey().get(i);
                }
            }
            rows.add(row);
            if (query.getTop() >= 0 && rows.size() >= query.getTop()) {
                break;
            }
        }
        return rows;
    }

    /**
     * The filtered dimensions that name a parent member (one with factors in the cube's metadata): dimension -> leaf ->
     * the filtered members it is read under, with its sign there (a filtered leaf is read as itself). The cube answers a
     * parent with its leaves added up by their signs when it is read, unless the query excludes calculated results.
     */
    private Map<String, Map<String, Map<String, BigDecimal>>> parents(SelectCommandInfo query) {
        Map<String, Map<String, Map<String, BigDecimal>>> parents = new HashMap<>();
        if (query.isExcludeDynamicCalcResult()) {
            return parents;
        }
        for (DimensionFilterItem f : query.getFilter()) {
            Map<String, Map<String, BigDecimal>> byLeaf = new HashMap<>();
            boolean parent = false;
            for (String member : f.getName() == null ? new ArrayList<String>() : f.getValues()) {
                Map<String, BigDecimal> leaves = OlapMetadata.leaves(getCatalog(), f.getName(), member);
                parent |= leaves != null;
                if (leaves == null) {
                    byLeaf.computeIfAbsent(member, k -> new LinkedHashMap<>()).merge(member, BigDecimal.ONE, BigDecimal::add);
                } else {
                    leaves.forEach((leaf, sign) -> byLeaf.computeIfAbsent(leaf, k -> new LinkedHashMap<>()).merge(member, sign, BigDecimal::add));
                }
            }
            if (parent) {
                parents.put(f.getName(), byLeaf);
            }
        }
        return parents;
    }

    /** The members a cell is read under (a leaf under each filtered parent above it, once where the dimension is not asked), each with its sign. */
    private static Map<Map<String, String>, BigDecimal> rollUp(Map<String, String> cell, List<String> dims, Map<String, Map<String, Map<String, BigDecimal>>> parents) {
        Map<Map<String, String>, BigDecimal> at = new LinkedHashMap<>();
        at.put(cell, BigDecimal.ONE);
        for (Map.Entry<String, Map<String, Map<String, BigDecimal>>> p : parents.entrySet()) {
            Map<String, BigDecimal> targets = p.getValue().get(cell.get(p.getKey()));
            if (targets == null) {
                return new HashMap<>();
            }
            Map<Map<String, String>, BigDecimal> next = new LinkedHashMap<>();
            for (Map.Entry<Map<String, String>, BigDecimal> a : at.entrySet()) {
                for (Map.Entry<String, BigDecimal> t : targets.entrySet()) {
                    Map<String, String> members = new TreeMap<>(a.getKey());
                    members.put(p.getKey(), t.getKey());
                    next.merge(members, a.getValue().multiply(t.getValue()), BigDecimal::add);
                    if (!dims.contains(p.getKey())) {
                        break;
                    }
                }
            }
            at = next;
        }
        return at;
    }

    /** Removes every cell of the cube. */
    static void removeCells(String cube) {
        CUBES.remove(cube);
    }

    /** Empties every cube and drops the cubes' metadata. */
    public static void clearAll() {
        CUBES.clear();
        OlapMetadata.clear();
    }
}
