/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.algo.olap;

import java.io.StringReader;
import java.math.BigDecimal;
import java.math.MathContext;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import kd.bos.algo.Input;
import kd.bos.algo.RowMeta;
import kd.bos.algo.olap.impl.MetadataAPIImpl;

/**
 * A connection to the cube its schema describes (the plainest MDX engine): the dimensions' member rows and the cube's
 * fact rows are read from the inputs named in the schema; a query's cells are read from the facts, a parent member's
 * cell as the sum of its children's (by their weights), and a cell a scoped member expression covers as that
 * expression computed over the cells it names (members, tuples, numbers, + - * /).
 */
public class Connection {

    private final Map<String, String> foreignKeys = new LinkedHashMap<>();

    private final Map<String, Map<String, List<String>>> children = new HashMap<>();

    private final Map<String, Map<String, Integer>> weights = new HashMap<>();

    private final Map<List<String>, Object> facts = new HashMap<>();

    private final MetadataAPIImpl api = new MetadataAPIImpl();

    private final Map<String, Dimension> dimensions = new HashMap<>();

    private String id;

    private int depth;

    public Connection() {
    }

    Connection(String schema, Map<?, ?> params) {
        try {
            Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(schema)));
            Element cube = (Element) doc.getElementsByTagName("Cube").item(0);
            NodeList usages = cube.getElementsByTagName("DimensionUsage");
            for (int i = 0; i < usages.getLength(); i++) {
                Element usage = (Element) usages.item(i);
                foreignKeys.put(usage.getAttribute("name"), usage.getAttribute("foreignKey"));
            }
            NodeList dims = doc.getDocumentElement().getElementsByTagName("Dimension");
            for (int i = 0; i < dims.getLength(); i++) {
                Element dim = (Element) dims.item(i);
                readMembers(dim.getAttribute("name"), (Input) params.get(dim.getAttribute("table")));
            }
            String measure = ((Element) cube.getElementsByTagName("Measure").item(0)).getAttribute("column");
            Object inputs = params.get(cube.getAttribute("table"));
            for (Input input : inputs instanceof Input[] ? (Input[]) inputs : new Input[0]) {
                readFacts(input, measure);
            }
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalArgumentException("cube schema: " + e.getMessage(), e);
        }
    }

    private void readMembers(String dim, Input input) {
        Map<String, List<String>> tree = children.computeIfAbsent(dim, k -> new HashMap<>());
        Map<String, Integer> weight = weights.computeIfAbsent(dim, k -> new HashMap<>());
        if (!(input instanceof Iterable)) {
            return;
        }
        RowMeta meta = input.getRowMeta();
        int number = meta.getFieldIndex("fid", false);
        int parent = meta.getFieldIndex("fparent", false);
        int w = meta.getFieldIndex("fweight", false);
        for (Object o : (Iterable<?>) input) {
            Object[] row = (Object[]) o;
            String member = String.valueOf(row[number]);
            if (w >= 0 && row[w] != null) {
                weight.put(member, ((Number) row[w]).intValue());
            }
            if (parent >= 0 && row[parent] != null && !row[parent].equals(member)) {
                List<String> list = tree.computeIfAbsent(String.valueOf(row[parent]), k -> new ArrayList<>());
                if (!list.contains(member)) {
                    list.add(member);
                }
            }
        }
    }

    private void readFacts(Input input, String measure) {
        if (!(input instanceof Iterable)) {
            return;
        }
        RowMeta meta = input.getRowMeta();
        int value = meta.getFieldIndex(measure, false);
        List<Integer> columns = new ArrayList<>();
        for (String key : foreignKeys.values()) {
            columns.add(meta.getFieldIndex(key, false));
        }
        for (Object o : (Iterable<?>) input) {
            Object[] row = (Object[]) o;
            List<String> key = new ArrayList<>();
            for (int column : columns) {
                key.add(column < 0 || row[column] == null ? null : String.valueOf(row[column]));
            }
            facts.merge(key, row[value], (a, b) -> a instanceof BigDecimal && b instanceof BigDecimal ? ((BigDecimal) a).add((BigDecimal) b) : b);
        }
    }

    public MdxResult executeMdxQuery(String mdxSql, List[] dimMemberRelation) {
        Mdx mdx = new Mdx(mdxSql);
        mdx.expect("select");
        List<List<String[]>> rows = mdx.axis();
        mdx.expect("on");
        mdx.next();
        mdx.expect(",");
        List<List<String[]>> columns = mdx.axis();
        mdx.expect("on");
        mdx.next();
        mdx.expect("from");
        mdx.next();
        List<String[]> where = new ArrayList<>();
        if (mdx.accept("where")) {
            mdx.expect("(");
            do {
                where.add(mdx.member());
            } while (mdx.accept(","));
            mdx.expect(")");
        }
        List<Cell> cells = new ArrayList<>();
        for (List<String[]> row : rows) {
            for (List<String[]> column : columns) {
                Map<String, String> context = new LinkedHashMap<>();
                List<Member> members = new ArrayList<>();
                for (List<String[]> part : List.of(row, column, where)) {
                    for (String[] member : part) {
                        context.put(member[0], member[1]);
                        members.add(new Member(member[1], dimensions.computeIfAbsent(member[0], Dimension::new)));
                    }
                }
                cells.add(new Cell(members.toArray(new Member[0]), value(context)));
            }
        }
        return new MdxResult(cells);
    }

    /** The value of the cell of these members (by dimension short number). */
    private Object value(Map<String, String> context) {
        if (++depth > 2000) {
            depth = 0;
            throw new StackOverflowError("calculated members refer to each other");
        }
        try {
            List<MetadataAPI.ScopedExpression> expressions = api.getExpressions();
            for (int i = expressions.size() - 1; i >= 0; i--) {
                MetadataAPI.ScopedExpression expression = expressions.get(i);
                if (covers(expression, context)) {
                    return new Mdx(expression.right).expression(this, context);
                }
            }
            for (String dim : foreignKeys.keySet()) {
                List<String> kids = children.get(dim).get(context.get(dim));
                if (kids != null) {
                    BigDecimal sum = null;
                    for (String kid : kids) {
                        Map<String, String> child = new LinkedHashMap<>(context);
                        child.put(dim, kid);
                        Object v = value(child);
                        if (v instanceof BigDecimal) {
                            BigDecimal weighted = ((BigDecimal) v).multiply(BigDecimal.valueOf(weights.get(dim).getOrDefault(kid, 1)));
                            sum = sum == null ? weighted : sum.add(weighted);
                        }
                    }
                    return sum;
                }
            }
            List<String> key = new ArrayList<>();
            for (String dim : foreignKeys.keySet()) {
                key.add(context.get(dim));
            }
            return facts.get(key);
        } finally {
            depth--;
        }
    }

    private boolean covers(MetadataAPI.ScopedExpression expression, Map<String, String> context) {
        Map<String, String> left = new Mdx(expression.left).tuple();
        for (Map.Entry<String, String> entry : left.entrySet()) {
            if (!entry.getValue().equals(context.get(entry.getKey()))) {
                return false;
            }
        }
        if (expression.scope != null && !expression.scope.contains(context)) {
            return false;
        }
        if (api.isCalcDisabled(context)) {
            return false;
        }
        boolean leaf = true;
        for (String dim : foreignKeys.keySet()) {
            leaf &= !children.get(dim).containsKey(context.get(dim));
        }
        return expression.leafFeature == LeafFeature.LEAF ? leaf : expression.leafFeature != LeafFeature.NOTLEAF || !leaf;
    }

    /** MDX text read token by token: the query, a tuple and the expressions the project's rules write. */
    private static final class Mdx {

        private final List<String> tokens = new ArrayList<>();

        private int at;

        Mdx(String text) {
            int i = 0;
            while (i < text.length()) {
                char c = text.charAt(i);
                if (Character.isWhitespace(c)) {
                    i++;
                } else if (c == '`') {
                    int end = text.indexOf('`', i + 1);
                    tokens.add(text.substring(i, end + 1));
                    i = end + 1;
                } else if (c == '-' && i + 1 < text.length() && text.charAt(i + 1) == '>') {
                    tokens.add("->");
                    i += 2;
                } else if (Character.isLetterOrDigit(c) || c == '_' || c == '$') {
                    int end = i;
                    while (end < text.length() && (Character.isLetterOrDigit(text.charAt(end)) || "_$".indexOf(text.charAt(end)) >= 0
                            || text.charAt(end) == '.' && Character.isDigit(c))) {
                        end++;
                    }
                    tokens.add(text.substring(i, end));
                    i = end;
                } else {
                    tokens.add(String.valueOf(c));
                    i++;
                }
            }
        }

        String peek() {
            return at < tokens.size() ? tokens.get(at) : "";
        }

        String next() {
            return tokens.get(at++);
        }

        boolean accept(String token) {
            if (peek().equalsIgnoreCase(token)) {
                at++;
                return true;
            }
            return false;
        }

        void expect(String token) {
            if (!accept(token)) {
                throw new UnsupportedOperationException("MDX: '" + token + "' expected at '" + peek() + "' in " + tokens);
            }
        }

        /** A member: `dim` -> `member`, or `dim`.`level`...`.`member`: its dimension and name. */
        String[] member() {
            String dim = unquote(next());
            if (accept("->")) {
                return new String[] {dim, unquote(next())};
            }
            String member = null;
            while (peek().equals(".") && tokens.size() > at + 1 && tokens.get(at + 1).startsWith("`")) {
                at++;
                member = unquote(next());
            }
            if (member == null || peek().equals(".")) {
                // A name with no backquoted member part, or one followed by a further dotted part
                // such as a member function, throws here, while an MDX engine evaluates such
                // member functions.
                throw new UnsupportedOperationException("MDX: the stand-in computes no function of a member (" + tokens + ")");
            }
            return new String[] {dim, member};
        }

        /** An axis: sets crossed by *, each {member, ...} ({measures.va} is the measure). */
        List<List<String[]>> axis() {
            List<List<String[]>> tuples = new ArrayList<>();
            tuples.add(new ArrayList<>());
            do {
                expect("{");
                List<String[]> set = new ArrayList<>();
                if (!accept("measures")) {
                    do {
                        set.add(member());
                    } while (accept(","));
                } else {
                    expect(".");
                    next();
                }
                expect("}");
                if (!set.isEmpty()) {
                    List<List<String[]>> crossed = new ArrayList<>();
                    for (List<String[]> tuple : tuples) {
                        for (String[] member : set) {
                            List<String[]> t = new ArrayList<>(tuple);
                            t.add(member);
                            crossed.add(t);
                        }
                    }
                    tuples = crossed;
                }
            } while (accept("*"));
            return tuples;
        }

        /** The members of a tuple (or of one member; the measure names none). */
        Map<String, String> tuple() {
            Map<String, String> members = new LinkedHashMap<>();
            if (accept("measures")) {
                return members;
            }
            boolean braced = accept("(");
            do {
                String[] member = member();
                members.put(member[0], member[1]);
            } while (braced && accept(","));
            return members;
        }

        BigDecimal expression(Connection cube, Map<String, String> context) {
            BigDecimal value = term(cube, context);
            while (peek().equals("+") || peek().equals("-")) {
                boolean add = next().equals("+");
                BigDecimal right = term(cube, context);
                value = value == null && right == null ? null
                        : add ? zero(value).add(zero(right)) : zero(value).subtract(zero(right));
            }
            return value;
        }

        private BigDecimal term(Connection cube, Map<String, String> context) {
            BigDecimal value = factor(cube, context);
            while (peek().equals("*") || peek().equals("/")) {
                boolean multiply = next().equals("*");
                BigDecimal right = factor(cube, context);
                value = value == null || right == null ? null
                        : multiply ? value.multiply(right) : right.signum() == 0 ? null : value.divide(right, MathContext.DECIMAL64);
            }
            return value;
        }

        private BigDecimal factor(Connection cube, Map<String, String> context) {
            if (accept("-")) {
                BigDecimal value = factor(cube, context);
                return value == null ? null : value.negate();
            }
            if (Character.isDigit(peek().charAt(0))) {
                return new BigDecimal(next());
            }
            Map<String, String> cell = new LinkedHashMap<>(context);
            if (accept("(")) {
                int start = at;
                BigDecimal value = expression(cube, context);
                if (accept(")")) {
                    return value;
                }
                at = start;
                do {
                    String[] member = member();
                    cell.put(member[0], member[1]);
                } while (accept(","));
                expect(")");
            } else if (accept("measures")) {
                expect(".");
                next();
            } else if (peek().startsWith("`")) {
                String[] member = member();
                cell.put(member[0], member[1]);
            } else {
                // Any other token, such as a function call, throws: the stub evaluates only
                // members, tuples, the measure, numbers, parentheses and + - * /, which is a far
                // smaller part of MDX than an MDX engine computes.
                throw new UnsupportedOperationException("MDX: the stand-in computes no '" + peek() + "' (" + tokens + ")");
            }
            Object value = cube.value(cell);
            return value instanceof BigDecimal ? (BigDecimal) value : value instanceof Number ? new BigDecimal(value.toString()) : null;
        }

        private static BigDecimal zero(BigDecimal value) {
            return value == null ? BigDecimal.ZERO : value;
        }

        private static String unquote(String token) {
            return token.startsWith("`") ? token.substring(1, token.length() - 1) : token;
        }
    }

    public void setId(String id) {
        this.id = id;
    }

    public MetadataAPI getMetadataAPI() {
        return api;
    }

    public void close() {
    }

    public void addLink(Object id, Object connection) {
    }

    public SchemaReader getSchemaReader() {
        return new SchemaReader();
    }

    public String getId() {
        return id;
    }
}
