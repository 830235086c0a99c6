/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.orm.query;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;

/**
 * A query condition: property, compare operator (QCP) and value, with further conditions joined by
 * and / or (kept in order, evaluated left to right). test(DynamicObject) tells whether an object meets it.
 */
public class QFilter implements Serializable {

    private static final long serialVersionUID = 1L;

    public static final String AND = "AND";
    public static final String OR = "OR";
    public static final String equals = QCP.equals;
    public static final String in = QCP.in;

    private String property;
    private String cp;
    private Object value;
    /** set for a constant condition such as "1 = 1" */
    private Boolean constant;
    private List<QFilterNest> nests = new ArrayList<>();

    public QFilter() {
        this.constant = Boolean.TRUE;
    }

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp == null ? null : cp.trim();
        this.value = value;
    }

    public QFilter(String property, Object cp, Object value) {
        this(property, cp == null ? null : String.valueOf(cp), value);
    }

    // ---- joining ----

    public QFilter and(QFilter filter) {
        if (filter != null) {
            nests.add(new QFilterNest(AND, filter));
        }
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter and(String property, Object cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter filter) {
        if (filter != null) {
            nests.add(new QFilterNest(OR, filter));
        }
        return this;
    }

    public QFilter or(String property, String cp, Object value) {
        return or(new QFilter(property, cp, value));
    }

    public QFilter or(String property, Object cp, Object value) {
        return or(new QFilter(property, cp, value));
    }

    public QFilter[] toArray() {
        return new QFilter[]{this};
    }

    public QFilter copy() {
        QFilter c = new QFilter(property, cp, value);
        c.constant = constant;
        for (QFilterNest n : nests) {
            c.nests.add(new QFilterNest(n.getOp(), n.getFilter().copy()));
        }
        return c;
    }

    /** The same condition (the tree is kept as built). */
    public QFilter recombine() {
        return this;
    }

    // ---- parts ----

    public String getProperty() {
        return property;
    }

    public String getCP() {
        return cp;
    }

    public Object getValue() {
        return value;
    }

    public void __setProperty(String property) {
        this.property = property;
    }

    public void __setCP(String cp) {
        this.cp = cp;
    }

    public void __setValue(Object value) {
        this.value = value;
    }

    /** The joined conditions; with recursive, also those joined to them. */
    public List<QFilterNest> getNests(boolean recursive) {
        if (!recursive) {
            return nests;
        }
        List<QFilterNest> all = new ArrayList<>();
        for (QFilterNest n : nests) {
            all.add(n);
            all.addAll(n.getFilter().getNests(true));
        }
        return all;
    }

    public static class QFilterNest implements Serializable {

        private static final long serialVersionUID = 1L;

        private final String op;
        private final QFilter filter;

        public QFilterNest(String op, QFilter filter) {
            this.op = op;
            this.filter = filter;
        }

        public QFilter getFilter() {
            return filter;
        }

        public String getOp() {
            return op;
        }

        public boolean isAnd() {
            return AND.equals(op);
        }

        @Override
        public String toString() {
            return op + " " + filter;
        }
    }

    // ---- parsing: QFilter.of("model = ? and number in (?)", params) ----

    public static QFilter of(String expr, Object... params) {
        return new Parser(expr, params == null ? new Object[]{null} : params).parse();
    }

    private static final class Parser {
        private final List<String> tokens = new ArrayList<>();
        private final Object[] params;
        private int pos;
        private int param;

        Parser(String text, Object[] params) {
            this.params = params;
            int i = 0;
            while (i < text.length()) {
                char c = text.charAt(i);
                if (Character.isWhitespace(c)) {
                    i++;
                } else if (c == '\'') {
                    int j = text.indexOf('\'', i + 1);
                    tokens.add(text.substring(i, j + 1));
                    i = j + 1;
                } else if ("(),?".indexOf(c) >= 0) {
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
                    while (j < text.length() && !Character.isWhitespace(text.charAt(j)) && "(),?'=!<>".indexOf(text.charAt(j)) < 0) {
                        j++;
                    }
                    tokens.add(text.substring(i, j));
                    i = j;
                }
            }
        }

        private String peek() {
            return pos < tokens.size() ? tokens.get(pos) : null;
        }

        private boolean accept(String w) {
            if (w.equalsIgnoreCase(peek())) {
                pos++;
                return true;
            }
            return false;
        }

        QFilter parse() {
            if (tokens.isEmpty()) {
                return new QFilter();
            }
            return or();
        }

        private QFilter or() {
            QFilter f = and();
            while (accept("or")) {
                f.or(and());
            }
            return f;
        }

        private QFilter and() {
            QFilter f = primary();
            while (accept("and")) {
                f.and(primary());
            }
            return f;
        }

        private QFilter primary() {
            if (accept("(")) {
                QFilter f = or();
                accept(")");
                QFilter holder = new QFilter();
                holder.and(f);
                return holder;
            }
            String left = tokens.get(pos++);
            Object leftValue = literal(left);
            String op;
            if (accept("is")) {
                op = accept("not") ? QCP.is_notnull : QCP.is_null;
                accept("null");
                return new QFilter(left, op, null);
            }
            if (accept("not")) {
                op = accept("in") ? QCP.not_in : (accept("like") ? QCP.not_like : "not");
            } else if (accept("in")) {
                op = QCP.in;
            } else if (accept("like")) {
                op = QCP.like;
            } else {
                op = tokens.get(pos++);
            }
            Object right;
            if (op.endsWith("in")) {
                List<Object> vals = new ArrayList<>();
                boolean paren = accept("(");
                do {
                    Object v = operand();
                    if (v instanceof Collection) {
                        vals.addAll((Collection<?>) v);
                    } else if (v != null && v.getClass().isArray()) {
                        for (int i = 0; i < Array.getLength(v); i++) {
                            vals.add(Array.get(v, i));
                        }
                    } else {
                        vals.add(v);
                    }
                } while (paren && accept(","));
                if (paren) {
                    accept(")");
                }
                right = vals;
            } else {
                right = operand();
            }
            if (leftValue != NOT_LITERAL) {
                QFilter c = new QFilter();
                c.constant = matchValue(leftValue, op, right);
                return c;
            }
            return new QFilter(left, op, right);
        }

        private Object operand() {
            String t = tokens.get(pos++);
            if ("?".equals(t)) {
                return param < params.length ? params[param++] : null;
            }
            Object v = literal(t);
            return v == NOT_LITERAL ? t : v;
        }
    }

    private static final Object NOT_LITERAL = new Object();

    private static Object literal(String t) {
        if (t.startsWith("'")) {
            return t.substring(1, t.length() - 1);
        }
        if (t.matches("-?\\d+(\\.\\d+)?")) {
            return new BigDecimal(t);
        }
        if ("null".equalsIgnoreCase(t)) {
            return null;
        }
        return NOT_LITERAL;
    }

    // ---- evaluation ----

    private boolean selfMatches(DynamicObject obj) {
        if (constant != null) {
            return constant;
        }
        List<Object> actual = new ArrayList<>();
        if (property.matches("\\d+")) {
            // a number in the field's place is that number (the always-true "1 = 1" a filter starts from)
            actual.add(Long.valueOf(property));
        } else {
            resolve(obj, property, actual);
        }
        if (actual.isEmpty()) {
            actual.add(null);
        }
        for (Object a : actual) {
            if (matchValue(a, cp, value)) {
                return true;
            }
        }
        return false;
    }

    /** The values at a property path: through referenced objects, and through every row of an entry. */
    private static void resolve(Object target, String path, List<Object> out) {
        if (target instanceof Collection) {
            for (Object o : (Collection<?>) target) {
                resolve(o, path, out);
            }
            return;
        }
        if (!(target instanceof DynamicObject)) {
            out.add("id".equals(path) ? target : null);
            return;
        }
        DynamicObject obj = (DynamicObject) target;
        // an entry named alone stands for its rows (their ids), as below
        if (obj.keySet().contains(path) && !(obj.get(path) instanceof Collection)) {
            out.add(obj.get(path));
            return;
        }
        int dot = path.indexOf('.');
        String head = dot < 0 ? path : path.substring(0, dot);
        Object v;
        if (obj.containsProperty(head)) {
            v = obj.get(head);
        } else if (head.endsWith("_id") && obj.containsProperty(head.substring(0, head.length() - 3))) {
            v = obj.get(head.substring(0, head.length() - 3));
            if (v instanceof DynamicObject) {
                v = ((DynamicObject) v).getPkValue();
            }
        } else {
            v = null;
        }
        if (dot < 0) {
            if (v instanceof Collection && !((Collection<?>) v).isEmpty() && ((Collection<?>) v).iterator().next() instanceof DynamicObject) {
                for (Object o : (Collection<?>) v) {
                    out.add(o);
                }
            } else {
                out.add(v);
            }
            return;
        }
        resolve(v, path.substring(dot + 1), out);
    }

    /** The values at this filter's property path in the object (several when the path goes through an entry). */
    public void collectValues(DynamicObject obj, List<Object> out) {
        resolve(obj, property, out);
    }

    /** Whether the object meets this condition and the conditions joined to it. */
    public boolean test(DynamicObject obj) {
        boolean result = selfMatches(obj);
        for (QFilterNest n : nests) {
            boolean r = n.getFilter().test(obj);
            result = n.isAnd() ? result && r : result || r;
        }
        return result;
    }

    /** Whether the object meets every filter given (none: true). */
    public static boolean testAll(DynamicObject obj, QFilter[] filters) {
        if (filters != null) {
            for (QFilter f : filters) {
                if (f != null && !f.test(obj)) {
                    return false;
                }
            }
        }
        return true;
    }

    /** Evaluates each simple condition with the evaluator and joins the results by and / or. */
    public boolean eval(QFilterEvaluator evaluator) {
        boolean result = constant != null ? constant : evaluator.eval(this);
        for (QFilterNest n : nests) {
            boolean r = n.getFilter().eval(evaluator);
            result = n.isAnd() ? result && r : result || r;
        }
        return result;
    }

    private static Object plain(Object v) {
        if (v instanceof DynamicObject) {
            return ((DynamicObject) v).getPkValue();
        }
        if (v instanceof ILocaleString) {
            return ((ILocaleString) v).getLocaleValue();
        }
        if (v instanceof Character) {
            return String.valueOf(v);
        }
        if (v instanceof Enum) {
            return ((Enum<?>) v).name();
        }
        return v;
    }

    private static List<Object> list(Object v) {
        if (v instanceof Collection) {
            return new ArrayList<>((Collection<?>) v);
        }
        if (v != null && v.getClass().isArray()) {
            List<Object> l = new ArrayList<>();
            for (int i = 0; i < Array.getLength(v); i++) {
                l.add(Array.get(v, i));
            }
            return l;
        }
        return Collections.singletonList(v);
    }

    /** Loose equality: numbers by value, numbers and text by text, booleans as 1/0, dates by time. */
    public static boolean equalValues(Object a, Object b) {
        a = plain(a);
        b = plain(b);
        if (a == null || b == null) {
            // a number field never set reads as 0, as the host's number columns default to 0
            Object other = a == null ? b : a;
            return a == b || other instanceof Number && new BigDecimal(String.valueOf(other)).signum() == 0;
        }
        if (a instanceof Boolean || b instanceof Boolean) {
            return bool(a) == bool(b);
        }
        if (a instanceof Number && b instanceof Number) {
            return new BigDecimal(String.valueOf(a)).compareTo(new BigDecimal(String.valueOf(b))) == 0;
        }
        if (a instanceof Date && b instanceof Date) {
            return ((Date) a).getTime() == ((Date) b).getTime();
        }
        if (a instanceof Number || b instanceof Number) {
            try {
                return new BigDecimal(String.valueOf(a).trim()).compareTo(new BigDecimal(String.valueOf(b).trim())) == 0;
            } catch (NumberFormatException e) {
                return false;
            }
        }
        return String.valueOf(a).equals(String.valueOf(b));
    }

    private static boolean bool(Object v) {
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        String s = String.valueOf(v);
        return "1".equals(s) || "true".equalsIgnoreCase(s);
    }

    /** Ordering: nulls first, numbers by value, dates by time, else text. */
    public static int compareValues(Object a, Object b) {
        a = plain(a);
        b = plain(b);
        if (a == null || b == null) {
            return a == b ? 0 : (a == null ? -1 : 1);
        }
        if (a instanceof Date && b instanceof Date) {
            return ((Date) a).compareTo((Date) b);
        }
        if (a instanceof Number || b instanceof Number) {
            try {
                return new BigDecimal(String.valueOf(a).trim()).compareTo(new BigDecimal(String.valueOf(b).trim()));
            } catch (NumberFormatException e) {
                // fall back to text
            }
        }
        if (a instanceof Boolean && b instanceof Boolean) {
            return ((Boolean) a).compareTo((Boolean) b);
        }
        return String.valueOf(a).compareTo(String.valueOf(b));
    }

    private static boolean like(Object actual, Object pattern) {
        if (actual == null || pattern == null) {
            return false;
        }
        StringBuilder re = new StringBuilder();
        for (char c : String.valueOf(pattern).toCharArray()) {
            if (c == '%') {
                re.append(".*");
            } else if (c == '_') {
                re.append('.');
            } else {
                re.append(Pattern.quote(String.valueOf(c)));
            }
        }
        return Pattern.compile(re.toString(), Pattern.DOTALL).matcher(String.valueOf(plain(actual))).matches();
    }

    /** Whether an actual value meets "cp expected". */
    public static boolean matchValue(Object actual, String cp, Object expected) {
        String op = cp == null ? "=" : cp.trim().toLowerCase();
        switch (op) {
            case "=":
            case "==":
                return equalValues(actual, expected);
            case "!=":
            case "<>":
                return !equalValues(actual, expected);
            case ">":
                return actual != null && compareValues(actual, expected) > 0;
            case ">=":
                return actual != null && compareValues(actual, expected) >= 0;
            case "<":
                return actual != null && compareValues(actual, expected) < 0;
            case "<=":
                return actual != null && compareValues(actual, expected) <= 0;
            case "in":
                for (Object e : list(expected)) {
                    if (equalValues(actual, e)) {
                        return true;
                    }
                }
                return false;
            case "not in":
                return !matchValue(actual, "in", expected);
            case "like":
                return like(actual, expected);
            case "not like":
                return !like(actual, expected);
            case "ftlike":
                return actual != null && expected != null && String.valueOf(plain(actual)).contains(String.valueOf(expected));
            case "is null":
                return plain(actual) == null || "".equals(plain(actual));
            case "is not null":
                return !(plain(actual) == null || "".equals(plain(actual)));
            default:
                return false;
        }
    }

    // ---- text ----

    public String toSerializedString() {
        try (ByteArrayOutputStream bytes = new ByteArrayOutputStream(); ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(this);
            out.flush();
            return Base64.getEncoder().encodeToString(bytes.toByteArray());
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public static QFilter fromSerializedString(String text) {
        if (text == null || text.isEmpty()) {
            return null;
        }
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(Base64.getDecoder().decode(text)))) {
            return (QFilter) in.readObject();
        } catch (IOException | ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        if (constant != null) {
            sb.append(constant ? "1 = 1" : "1 != 1");
        } else {
            sb.append(property).append(' ').append(cp);
            if (value != null && cp != null && cp.trim().toLowerCase().endsWith("in") && !(value instanceof Map)) {
                // a list of values as the host writes it, the SQL form the callers hand on: in (1, 2), in ('a', 'b')
                sb.append(" (");
                int i = 0;
                for (Object v : list(value)) {
                    sb.append(i++ > 0 ? ", " : "").append(v instanceof String ? "'" + ((String) v).replace("'", "''") + "'" : v);
                }
                sb.append(')');
            } else if (value != null) {
                sb.append(' ').append(value instanceof Map ? value : list(value).size() == 1 && !(value instanceof Collection) ? value : list(value));
            }
        }
        for (QFilterNest n : nests) {
            sb.append(' ').append(n.getOp()).append(" (").append(n.getFilter()).append(')');
        }
        return sb.toString();
    }
}
