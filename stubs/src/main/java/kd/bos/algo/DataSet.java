/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import kd.bos.orm.query.QFilter;

/**
 * Rows in memory with their RowMeta, read once through hasNext/next (or iterator); filter, orderBy,
 * distinct, union, join and copy give new DataSets.
 */
public class DataSet implements AutoCloseable, Iterable<Row> {

    private final RowMeta rowMeta;
    private final List<Row> rows;
    private int cursor;

    public DataSet(RowMeta rowMeta, List<Row> rows) {
        this.rowMeta = rowMeta == null ? new RowMeta() : rowMeta;
        this.rows = rows == null ? new ArrayList<>() : rows;
    }

    /** A DataSet of the given field names over rows of values. */
    public static DataSet of(String[] fieldNames, List<Object[]> values) {
        Field[] fields = new Field[fieldNames.length];
        for (int i = 0; i < fieldNames.length; i++) {
            DataType t = DataType.AnyType;
            for (Object[] v : values) {
                if (v[i] != null) {
                    t = DataType.of(v[i]);
                    break;
                }
            }
            fields[i] = new Field(fieldNames[i], t);
        }
        RowMeta meta = new RowMeta(fields);
        List<Row> rows = new ArrayList<>();
        for (Object[] v : values) {
            rows.add(new Row(meta, v));
        }
        return new DataSet(meta, rows);
    }

    private List<Row> rest() {
        return new ArrayList<>(rows.subList(cursor, rows.size()));
    }

    public boolean hasNext() {
        return cursor < rows.size();
    }

    public Row next() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        return rows.get(cursor++);
    }

    @Override
    public Iterator<Row> iterator() {
        return new Iterator<Row>() {
            @Override
            public boolean hasNext() {
                return DataSet.this.hasNext();
            }

            @Override
            public Row next() {
                return DataSet.this.next();
            }
        };
    }

    public boolean isEmpty() {
        return !hasNext();
    }

    public int count(String field, boolean distinct) {
        return distinct ? distinct().rows.size() : rows.size() - cursor;
    }

    @Override
    public void close() {
        cursor = rows.size();
    }

    public RowMeta getRowMeta() {
        return rowMeta;
    }

    /** A copy holding the rows not yet read; this DataSet stays as it is. */
    public DataSet copy() {
        return new DataSet(rowMeta, rest());
    }

    public DataSet distinct() {
        Map<List<Object>, Row> seen = new LinkedHashMap<>();
        for (Row r : rest()) {
            seen.putIfAbsent(Arrays.asList(r.values()), r);
        }
        cursor = rows.size();
        return new DataSet(rowMeta, new ArrayList<>(seen.values()));
    }

    public DataSet union(DataSet other) {
        List<Row> all = rest();
        cursor = rows.size();
        for (Row r : other.rest()) {
            all.add(new Row(rowMeta, r.values()));
        }
        other.close();
        return new DataSet(rowMeta, all);
    }

    public DataSet union(DataSet[] others) {
        DataSet ds = this;
        for (DataSet o : others) {
            ds = ds.union(o);
        }
        return ds;
    }

    public DataSet top(int n) {
        List<Row> r = rest();
        cursor = rows.size();
        return new DataSet(rowMeta, new ArrayList<>(r.subList(0, Math.min(n, r.size()))));
    }

    public DataSet filter(String expr) {
        return filter(expr, Collections.emptyMap());
    }

    public DataSet filter(String expr, Map<String, Object> params) {
        Expr e = new Expr(expr, params);
        List<Row> kept = new ArrayList<>();
        for (Row r : rest()) {
            if (Boolean.TRUE.equals(e.eval(r))) {
                kept.add(r);
            }
        }
        cursor = rows.size();
        return new DataSet(rowMeta, kept);
    }

    /** Order by fields, each "name" or "name asc" / "name desc". */
    public DataSet orderBy(String[] orderBys) {
        List<Row> r = rest();
        cursor = rows.size();
        Comparator<Row> cmp = null;
        for (String ob : orderBys) {
            for (String part : ob.split(",")) {
                String[] t = part.trim().split("\\s+");
                if (t[0].isEmpty()) {
                    continue;
                }
                int idx = rowMeta.getFieldIndex(t[0]);
                boolean desc = t.length > 1 && "desc".equalsIgnoreCase(t[1]);
                Comparator<Row> c = (a, b) -> QFilter.compareValues(a.get(idx), b.get(idx));
                if (desc) {
                    c = c.reversed();
                }
                cmp = cmp == null ? c : cmp.thenComparing(c);
            }
        }
        if (cmp != null) {
            r.sort(cmp);
        }
        return new DataSet(rowMeta, r);
    }

    /** Keeps the given fields, each "name" or "name as alias". */
    public DataSet select(String[] fieldExprs) {
        List<Field> fields = new ArrayList<>();
        List<Integer> idx = new ArrayList<>();
        for (String fe : fieldExprs) {
            for (String f : fe.split(",")) {
                String[] t = f.trim().split("(?i)\\s+as\\s+");
                int i = rowMeta.getFieldIndex(t[0].trim());
                idx.add(i);
                fields.add(new Field(t.length > 1 ? t[1].trim() : rowMeta.getField(i).getName(), rowMeta.getField(i).getDataType()));
            }
        }
        RowMeta meta = new RowMeta(fields);
        List<Row> out = new ArrayList<>();
        for (Row r : rest()) {
            Object[] v = new Object[idx.size()];
            for (int i = 0; i < v.length; i++) {
                v[i] = r.get(idx.get(i));
            }
            out.add(new Row(meta, v));
        }
        cursor = rows.size();
        return new DataSet(meta, out);
    }

    public DataSet select(String fieldExprs) {
        return select(new String[]{fieldExprs});
    }

    /** Splits into one DataSet per distinct value of the field. */
    public DataSet[] splitByGroup(String field) {
        int idx = rowMeta.getFieldIndex(field);
        Map<Object, List<Row>> groups = new LinkedHashMap<>();
        for (Row r : rest()) {
            groups.computeIfAbsent(r.get(idx), k -> new ArrayList<>()).add(r);
        }
        cursor = rows.size();
        List<DataSet> out = new ArrayList<>();
        for (List<Row> g : groups.values()) {
            out.add(new DataSet(rowMeta, g));
        }
        return out.toArray(new DataSet[0]);
    }

    public JoinDataSet join(DataSet right) {
        return new JoinDataSet(this, right, JoinType.INNER);
    }

    public JoinDataSet join(DataSet right, JoinType type) {
        return new JoinDataSet(this, right, type);
    }

    public JoinDataSet leftJoin(DataSet right) {
        return new JoinDataSet(this, right, JoinType.LEFT);
    }

    List<Row> takeRows() {
        List<Row> r = rest();
        cursor = rows.size();
        return r;
    }

    @Override
    public String toString() {
        return rowMeta + " x " + (rows.size() - cursor);
    }

    /**
     * A filter expression: comparisons (=, ==, !=, <>, >, <, >=, <=, like, in (...), is [not] null)
     * of fields, literals ('text', numbers, true, false, null) and named parameters, joined by and / or /
     * not and parentheses.
     */
    static final class Expr {
        private final List<String> tokens = new ArrayList<>();
        private final Map<String, Object> params;
        private int pos;
        private Row row;

        Expr(String text, Map<String, Object> params) {
            this.params = params == null ? Collections.emptyMap() : params;
            int i = 0;
            while (i < text.length()) {
                char c = text.charAt(i);
                if (Character.isWhitespace(c)) {
                    i++;
                } else if (c == '\'' || c == '"') {
                    int j = text.indexOf(c, i + 1);
                    tokens.add(text.substring(i, j + 1));
                    i = j + 1;
                } else if ("()," .indexOf(c) >= 0) {
                    tokens.add(String.valueOf(c));
                    i++;
                } else if ("=!<>".indexOf(c) >= 0) {
                    int j = i + 1;
                    while (j < text.length() && "=<>".indexOf(text.charAt(j)) >= 0) {
                        j++;
                    }
                    tokens.add(text.substring(i, j));
                    i = j;
                } else {
                    int j = i;
                    while (j < text.length() && !Character.isWhitespace(text.charAt(j)) && "()',=!<>\"".indexOf(text.charAt(j)) < 0) {
                        j++;
                    }
                    tokens.add(text.substring(i, j));
                    i = j;
                }
            }
        }

        Object eval(Row r) {
            this.row = r;
            this.pos = 0;
            return or();
        }

        private String peek() {
            return pos < tokens.size() ? tokens.get(pos) : null;
        }

        private boolean accept(String word) {
            if (word.equalsIgnoreCase(peek())) {
                pos++;
                return true;
            }
            return false;
        }

        private Object or() {
            Object l = and();
            while (accept("or")) {
                Object r = and();
                l = Boolean.TRUE.equals(l) || Boolean.TRUE.equals(r);
            }
            return l;
        }

        private Object and() {
            Object l = not();
            while (accept("and")) {
                Object r = not();
                l = Boolean.TRUE.equals(l) && Boolean.TRUE.equals(r);
            }
            return l;
        }

        private Object not() {
            if (accept("not")) {
                return !Boolean.TRUE.equals(not());
            }
            return comparison();
        }

        private Object comparison() {
            Object l = operand();
            String op = peek();
            if (op == null) {
                return l;
            }
            if (accept("is")) {
                boolean neg = accept("not");
                accept("null");
                return neg == (l != null);
            }
            boolean neg = false;
            if ("not".equalsIgnoreCase(op) && pos + 1 < tokens.size()) {
                pos++;
                neg = true;
                op = peek();
            }
            if (accept("in")) {
                List<Object> vals = new ArrayList<>();
                if (accept("(")) {
                    while (!accept(")")) {
                        if (!accept(",")) {
                            vals.add(operand());
                        }
                    }
                } else {
                    vals.add(operand());
                }
                List<Object> flat = new ArrayList<>();
                for (Object v : vals) {
                    if (v instanceof Collection) {
                        flat.addAll((Collection<?>) v);
                    } else if (v instanceof Object[]) {
                        flat.addAll(Arrays.asList((Object[]) v));
                    } else {
                        flat.add(v);
                    }
                }
                return neg != QFilter.matchValue(l, "in", flat);
            }
            if (accept("like")) {
                return neg != QFilter.matchValue(l, "like", operand());
            }
            if (Arrays.asList("=", "==", "!=", "<>", ">", "<", ">=", "<=").contains(op)) {
                pos++;
                Object r = operand();
                return QFilter.matchValue(l, "==".equals(op) ? "=" : op, r);
            }
            return l;
        }

        private Object operand() {
            if (accept("(")) {
                Object v = or();
                accept(")");
                return v;
            }
            String t = tokens.get(pos++);
            if (t.startsWith("'") || t.startsWith("\"")) {
                return t.substring(1, t.length() - 1);
            }
            if ("null".equalsIgnoreCase(t)) {
                return null;
            }
            if ("true".equalsIgnoreCase(t)) {
                return Boolean.TRUE;
            }
            if ("false".equalsIgnoreCase(t)) {
                return Boolean.FALSE;
            }
            if (t.matches("-?\\d+(\\.\\d+)?")) {
                return new BigDecimal(t);
            }
            String name = t.startsWith(":") || t.startsWith("@") ? t.substring(1) : t;
            if (params.containsKey(name)) {
                return params.get(name);
            }
            int idx = row.getRowMeta().getFieldIndex(name, false);
            if (idx >= 0) {
                return row.get(idx);
            }
            throw new IllegalArgumentException("unknown field in filter: " + t);
        }
    }
}
