/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.olap.dataSources;

import java.math.BigDecimal;
import java.math.MathContext;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import kd.bos.olap.common.CellSet;
import kd.bos.olap.common.PropertyBag;

/**
 * A command on a cube connection: a save gives a writer, a select gives a reader or a CellSet.
 * Calculations clear cells ("dim@member = null" over the filtered range) or compute them from other cells
 * ("dim@member = v('dim@member') + ...") or aggregate a parent member from its children. Metadata commands change the
 * server's metadata and functions answer from it (OlapMetadata); backup commands have nothing to do.
 */
public class OlapCommand {

    private final OlapConnection connection;
    private final CommandInfo command;

    public OlapCommand() {
        this(null, null);
    }

    public OlapCommand(OlapConnection connection, CommandInfo command) {
        this.connection = connection;
        this.command = command;
    }

    public OlapDataWriter CreateWriter() {
        return new OlapDataWriter(connection, (SaveCommandInfo) command);
    }

    public OlapDataReader ExecuteReader() {
        SelectCommandInfo q = (SelectCommandInfo) command;
        boolean distinct = q instanceof DistinctSelectCommandInfo;
        List<Object[]> rows = connection.select(q, distinct);
        int fields = q.getDimensions().size() + (distinct ? 0 : q.getMeasures().size());
        return new OlapDataReader(rows, fields);
    }

    public OlapDataReader executeReader(Object metadataBuilder) {
        return ExecuteReader();
    }

    public CellSet ExecuteCellSet() {
        SelectCommandInfo q = (SelectCommandInfo) command;
        List<String> dims = q.getDimensions();
        List<String> measures = q.getMeasures();
        CellSet cs = new CellSet(dims.toArray(new String[0]), measures.toArray(new String[0]));
        cs.setFromQuery(true);
        for (Object[] row : connection.select(q, false)) {
            String[] keys = new String[dims.size()];
            for (int i = 0; i < keys.length; i++) {
                Object m = row[measures.size() + i];
                keys[i] = m == null ? null : String.valueOf(m);
            }
            for (int i = 0; i < measures.size(); i++) {
                cs.set(keys, measures.get(i), row[i]);
            }
        }
        return cs;
    }

    public CellSet executeCellSet(Object metadataBuilder) {
        return ExecuteCellSet();
    }

    public void executeCompute() {
        if (!(command instanceof ComputingCommandInfo)) {
            return;
        }
        ComputingCommandInfo c = (ComputingCommandInfo) command;
        for (Object item : c.getExpressionItems()) {
            if (item instanceof AbstractLambdaExpressionItem) {
                AbstractLambdaExpressionItem e = (AbstractLambdaExpressionItem) item;
                String left = e.getExpressLeft();
                if ("null".equalsIgnoreCase(String.valueOf(e.getExpression()).trim()) && left != null && left.contains("@")) {
                    List<DimensionFilterItem> range = new ArrayList<>(c.getFilter());
                    String[] dm = left.split("@", 2);
                    List<String> member = new ArrayList<>();
                    member.add(dm[1]);
                    range.add(new DimensionFilterItem(dm[0], member));
                    connection.deleteCells(range);
                } else if (left != null && left.contains("@") && e.getExpression() != null) {
                    calculate(c, left, e.getExpression());
                }
            } else if (item instanceof AggExpressionItem) {
                aggregate(c, c.getMainDimName(), (AggExpressionItem) item);
            } else if (item instanceof MultiDimensionAggExpressionItem) {
                // each axis in turn over the range, a parent after the parents among its children
                for (AggAxis axis : ((MultiDimensionAggExpressionItem) item).getAxes()) {
                    List<AggExpressionItem> items = new ArrayList<>(axis.getExpressionItems());
                    while (!items.isEmpty()) {
                        AggExpressionItem e = items.stream().filter(p -> p.getExpressRight().stream().noneMatch(r -> items.stream()
                                .anyMatch(o -> o != p && o.getExpressLeft().equalsIgnoreCase(r.getNumber())))).findFirst().orElse(items.get(0));
                        aggregate(c, axis.getMainDimensionName(), e);
                        items.remove(e);
                    }
                }
            }
        }
    }

    /**
     * "parent = children" on the main dimension over the range: for each tuple of the other dimensions with a cell
     * of the parent or a child, the parent's cell gets the children's cells folded in order by their operators
     * (a missing cell is passed over; with no child cell the parent's cell is removed).
     */
    private void aggregate(ComputingCommandInfo c, String dim, AggExpressionItem e) {
        List<String> members = new ArrayList<>();
        members.add(e.getExpressLeft());
        for (AggPair p : e.getExpressRight()) {
            members.add(p.getNumber());
        }
        List<DimensionFilterItem> range = new ArrayList<>(c.getFilter());
        range.add(new DimensionFilterItem(dim, members));
        Map<Map<String, String>, Object> cells = connection.cells(c.getMainMeaName(), range);
        Set<Map<String, String>> tuples = new LinkedHashSet<>();
        for (Map<String, String> k : cells.keySet()) {
            Map<String, String> tuple = new TreeMap<>(k);
            tuple.remove(dim);
            tuples.add(tuple);
        }
        for (Map<String, String> tuple : tuples) {
            BigDecimal total = null;
            for (AggPair p : e.getExpressRight()) {
                Map<String, String> at = new TreeMap<>(tuple);
                at.put(dim, p.getNumber());
                Object v = cells.get(at);
                if (v != null) {
                    total = fold(total, p.getAggOprt(), new BigDecimal(String.valueOf(v)));
                }
            }
            Map<String, String> key = new TreeMap<>(tuple);
            key.put(dim, e.getExpressLeft());
            connection.writeCell(c.getMainMeaName(), key, total, false);
        }
    }

    /** A child's value into the total by its operator: + - * / (none is +); "~" (skip) and "^" (none) add nothing. */
    private static BigDecimal fold(BigDecimal total, String operator, BigDecimal value) {
        switch (operator == null || operator.isEmpty() ? "+" : operator) {
            case "+":
                return total == null ? value : total.add(value);
            case "-":
                return total == null ? value.negate() : total.subtract(value);
            case "*":
                return total == null ? value : total.multiply(value);
            case "/":
                return total == null ? value : total.divide(value, MathContext.DECIMAL64);
            default:
                return total;
        }
    }

    private static final Pattern CELL = Pattern.compile("v(?:alue)?\\s*\\(\\s*'([^']*)'\\s*\\)");

    /**
     * "dim@member,... = expression" over the range: for each tuple of the other dimensions that has cells, the cell
     * on the left (in the range) gets the expression, where v('dim@member,...') is the cell at that tuple with those
     * members (a missing cell counts 0; when all are missing nothing is written). An expression it cannot read is
     * refused, as the host's engine refuses it, rather than passed over without a cell written.
     */
    private void calculate(ComputingCommandInfo c, String left, String expression) {
        try {
            new Arithmetic(CELL.matcher(expression).replaceAll("(1)")).value();
        } catch (RuntimeException e) {
            throw new OlapServerRuntimeException("cannot calculate: " + expression);
        }
        Map<String, String> target = pairs(left);
        Set<String> fixed = new HashSet<>(target.keySet());
        Matcher m = CELL.matcher(expression);
        while (m.find()) {
            fixed.addAll(pairs(m.group(1)).keySet());
        }
        List<DimensionFilterItem> others = new ArrayList<>();
        for (DimensionFilterItem f : c.getFilter()) {
            if (!fixed.contains(f.getName())) {
                others.add(f);
            }
        }
        Map<Map<String, String>, Object> cells = connection.cells(c.getMainMeaName(), null);
        Set<Map<String, String>> tuples = new LinkedHashSet<>();
        for (Map<String, String> k : connection.cells(c.getMainMeaName(), others).keySet()) {
            Map<String, String> tuple = new TreeMap<>(k);
            tuple.keySet().removeAll(target.keySet());
            tuples.add(tuple);
        }
        for (Map<String, String> tuple : tuples) {
            Map<String, String> key = new TreeMap<>(tuple);
            key.putAll(target);
            if (!OlapConnection.matches(key, c.getFilter())) {
                continue;
            }
            StringBuffer text = new StringBuffer();
            boolean found = false;
            m = CELL.matcher(expression);
            while (m.find()) {
                Map<String, String> at = new TreeMap<>(key);
                at.putAll(pairs(m.group(1)));
                Object v = cells.get(at);
                found |= v != null;
                m.appendReplacement(text, "(" + (v == null ? "0" : v instanceof BigDecimal ? ((BigDecimal) v).toPlainString() : String.valueOf(v)) + ")");
            }
            m.appendTail(text);
            if (found) {
                connection.writeCell(c.getMainMeaName(), key, new Arithmetic(text.toString()).value(), false);
            }
        }
    }

    private static Map<String, String> pairs(String text) {
        Map<String, String> pairs = new TreeMap<>();
        for (String pair : text.split(",")) {
            String[] dm = pair.trim().split("@", 2);
            pairs.put(dm[0].trim(), dm.length > 1 ? dm[1].trim() : null);
        }
        return pairs;
    }

    /** + - * / and brackets over decimal numbers, and div(a, b, default): a / b, the default (a number or null) where b
     * is 0; a null operand makes the result null (the cell is left empty). */
    private static final class Arithmetic {
        private final String s;
        private int i;

        Arithmetic(String s) {
            this.s = s.replace(" ", "");
        }

        BigDecimal value() {
            BigDecimal v = sum();
            if (i < s.length()) {
                throw new IllegalArgumentException("cannot calculate: " + s);
            }
            return v;
        }

        private BigDecimal sum() {
            BigDecimal v = product();
            while (i < s.length() && (s.charAt(i) == '+' || s.charAt(i) == '-')) {
                boolean add = s.charAt(i++) == '+';
                BigDecimal w = product();
                v = v == null || w == null ? null : add ? v.add(w) : v.subtract(w);
            }
            return v;
        }

        private BigDecimal product() {
            BigDecimal v = factor();
            while (i < s.length() && (s.charAt(i) == '*' || s.charAt(i) == '/')) {
                boolean multiply = s.charAt(i++) == '*';
                BigDecimal w = factor();
                v = v == null || w == null ? null : multiply ? v.multiply(w) : v.divide(w, MathContext.DECIMAL64);
            }
            return v;
        }

        private BigDecimal factor() {
            if (s.startsWith("div(", i)) {
                i += 4;
                BigDecimal a = argument(',');
                BigDecimal b = argument(',');
                BigDecimal otherwise = argument(')');
                return b == null || b.signum() == 0 ? otherwise : a == null ? null : a.divide(b, MathContext.DECIMAL64);
            }
            if (s.startsWith("null", i)) {
                i += 4;
                return null;
            }
            if (i < s.length() && s.charAt(i) == '-') {
                i++;
                BigDecimal v = factor();
                return v == null ? null : v.negate();
            }
            if (i < s.length() && s.charAt(i) == '(') {
                i++;
                BigDecimal v = sum();
                i++;
                return v;
            }
            int start = i;
            while (i < s.length() && (Character.isDigit(s.charAt(i)) || s.charAt(i) == '.')) {
                i++;
            }
            if (start == i) {
                throw new IllegalArgumentException("cannot calculate: " + s);
            }
            return new BigDecimal(s.substring(start, i));
        }

        /** An argument of a function, up to the character that ends it. */
        private BigDecimal argument(char end) {
            BigDecimal v = sum();
            if (i >= s.length() || s.charAt(i) != end) {
                throw new IllegalArgumentException("cannot calculate: " + s);
            }
            i++;
            return v;
        }
    }

    public PropertyBag executeFunction() {
        return command instanceof FunctionCommandInfo ? OlapMetadata.function(connection, (FunctionCommandInfo) command) : new PropertyBag();
    }

    public void executeNonQuery() {
        if (command instanceof MetadataCommandInfo) {
            OlapMetadata.execute(connection, (MetadataCommandInfo) command);
        }
    }

    public void executeBackup() {
    }

    public void updateMetadata() {
        executeNonQuery();
    }
}
