/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.util;

import java.io.IOException;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.lang.reflect.Modifier;
import java.math.BigDecimal;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.List;
import java.util.Map;

/**
 * JSON text of values (maps, collections, arrays, text, numbers, booleans, dates, enums, and beans
 * through their getters) and back (cast gives maps, lists, text, numbers, booleans).
 */
public class JSONUtils {

    public static String toString(Object value) throws IOException {
        StringBuilder sb = new StringBuilder();
        write(sb, value, null, 0);
        return sb.toString();
    }

    public static String toJson(Object value, DateFormat dateFormat) {
        StringBuilder sb = new StringBuilder();
        write(sb, value, dateFormat, 0);
        return sb.toString();
    }

    private static void write(StringBuilder sb, Object v, DateFormat df, int depth) {
        // Past 50 levels of nesting, this stub writes null and carries on without an error,
        // whereas Jackson does not cut a value off at a fixed depth of 50.
        if (depth > 50) {
            sb.append("null");
        } else if (v == null) {
            sb.append("null");
        } else if (v instanceof CharSequence || v instanceof Character || v instanceof Enum) {
            quote(sb, v instanceof Enum ? ((Enum<?>) v).name() : v.toString());
        } else if (v instanceof Number || v instanceof Boolean) {
            sb.append(v instanceof BigDecimal ? ((BigDecimal) v).toPlainString() : v.toString());
        } else if (v instanceof Date) {
            if (df == null) {
                sb.append(((Date) v).getTime());
            } else {
                quote(sb, df.format((Date) v));
            }
        } else if (v instanceof Map) {
            sb.append('{');
            boolean first = true;
            for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
                if (!first) {
                    sb.append(',');
                }
                first = false;
                quote(sb, String.valueOf(e.getKey()));
                sb.append(':');
                write(sb, e.getValue(), df, depth + 1);
            }
            sb.append('}');
        } else if (v instanceof Collection || v.getClass().isArray()) {
            List<Object> items = new ArrayList<>();
            if (v instanceof Collection) {
                items.addAll((Collection<?>) v);
            } else {
                for (int i = 0; i < Array.getLength(v); i++) {
                    items.add(Array.get(v, i));
                }
            }
            sb.append('[');
            for (int i = 0; i < items.size(); i++) {
                if (i > 0) {
                    sb.append(',');
                }
                write(sb, items.get(i), df, depth + 1);
            }
            sb.append(']');
        } else if (v instanceof kd.bos.dataentity.entity.DynamicObject) {
            // a data entity: its property values by name (a referenced entity nested the same way)
            kd.bos.dataentity.entity.DynamicObject data = (kd.bos.dataentity.entity.DynamicObject) v;
            Map<String, Object> values = new LinkedHashMap<>();
            for (String name : data.keySet()) {
                values.put(name, data.get(name));
            }
            write(sb, values, df, depth + 1);
        } else if (v.getClass().getName().startsWith("java.")) {
            quote(sb, v.toString());
        } else {
            Map<String, Object> props = new LinkedHashMap<>();
            // a class of a type hierarchy its base names (Jackson's type annotations): its type's name first, as the host writes it
            String[] typeName = typeName(v.getClass());
            if (typeName != null) {
                props.put(typeName[0], typeName[1]);
            }
            // Beans are written from every instance field, private ones included, read directly
            // instead of through getters; Jackson by default uses getters and public fields, so a
            // private field with no getter shows here but not there.
            for (Field f : fields(v.getClass())) {
                try {
                    f.setAccessible(true);
                    props.put(f.getName(), f.get(v));
                } catch (ReflectiveOperationException | RuntimeException e) {
                    // a field that cannot be read is left out
                }
            }
            write(sb, props, df, depth + 1);
        }
    }

    /** The type property and the type's name of a class whose base declares its subtypes by name (@JsonTypeInfo with
     * @JsonSubTypes), or null. */
    private static String[] typeName(Class<?> type) {
        for (Class<?> c = type; c != null && c != Object.class; c = c.getSuperclass()) {
            Object info = annotation(c, "com.fasterxml.jackson.annotation.JsonTypeInfo");
            Object subTypes = annotation(c, "com.fasterxml.jackson.annotation.JsonSubTypes");
            if (info != null && subTypes != null) {
                String property = String.valueOf(call(info, "property"));
                for (Object sub : (Object[]) call(subTypes, "value")) {
                    if (call(sub, "value") == type) {
                        return new String[] {property.isEmpty() ? "@type" : property, String.valueOf(call(sub, "name"))};
                    }
                }
                return null;
            }
        }
        return null;
    }

    /** The subtype a base class names for the type name a JSON object carries, else the class itself. */
    private static Class<?> subType(Class<?> type, Map<String, Object> m) {
        Object info = annotation(type, "com.fasterxml.jackson.annotation.JsonTypeInfo");
        Object subTypes = annotation(type, "com.fasterxml.jackson.annotation.JsonSubTypes");
        if (info == null || subTypes == null) {
            return type;
        }
        String property = String.valueOf(call(info, "property"));
        Object name = m.get(property.isEmpty() ? "@type" : property);
        for (Object sub : (Object[]) call(subTypes, "value")) {
            if (name != null && name.equals(call(sub, "name"))) {
                return (Class<?>) call(sub, "value");
            }
        }
        return type;
    }

    private static Object annotation(Class<?> type, String name) {
        for (java.lang.annotation.Annotation a : type.getDeclaredAnnotations()) {
            if (a.annotationType().getName().equals(name)) {
                return a;
            }
        }
        return null;
    }

    private static Object call(Object annotation, String member) {
        try {
            return annotation.getClass().getMethod(member).invoke(annotation);
        } catch (ReflectiveOperationException e) {
            return null;
        }
    }

    private static List<Field> fields(Class<?> type) {
        List<Field> list = new ArrayList<>();
        for (Class<?> c = type; c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                int m = f.getModifiers();
                if (!Modifier.isStatic(m) && !Modifier.isTransient(m) && !f.isSynthetic()) {
                    list.add(f);
                }
            }
        }
        return list;
    }

    private static void quote(StringBuilder sb, String s) {
        sb.append('"');
        for (char c : s.toCharArray()) {
            switch (c) {
                case '"': sb.append("\\\""); break;
                case '\\': sb.append("\\\\"); break;
                case '\n': sb.append("\\n"); break;
                case '\r': sb.append("\\r"); break;
                case '\t': sb.append("\\t"); break;
                default:
                    if (c < 0x20) {
                        sb.append(String.format("\\u%04x", (int) c));
                    } else {
                        sb.append(c);
                    }
            }
        }
        sb.append('"');
    }

    public static <T> T cast(String json, Class<T> clazz) throws IOException {
        return fromJson(json, clazz);
    }

    /** Reads JSON into the given type: maps, lists, sets, arrays, text, numbers, booleans, enums, beans (by field). */
    @SuppressWarnings("unchecked")
    public static <T> T fromJson(String json, Type type) throws IOException {
        if (json == null) {
            return null;
        }
        try {
            return (T) bind(new Reader(json).value(), type);
        } catch (ReflectiveOperationException | RuntimeException e) {
            throw new IOException("cannot read " + type + " from JSON: " + e.getMessage(), e);
        }
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static Object bind(Object v, Type type) throws ReflectiveOperationException {
        if (v == null || type == null || type == Object.class) {
            return v;
        }
        Class<?> raw = type instanceof Class ? (Class<?>) type
                : type instanceof ParameterizedType ? (Class<?>) ((ParameterizedType) type).getRawType() : Object.class;
        Type[] args = type instanceof ParameterizedType ? ((ParameterizedType) type).getActualTypeArguments() : new Type[0];
        if (raw.isInstance(v) && !(v instanceof Map) && !(v instanceof List)) {
            return v;
        }
        if (raw == String.class) {
            return String.valueOf(v);
        }
        if (v instanceof Number || v instanceof String || v instanceof Boolean) {
            String t = String.valueOf(v);
            if (raw == Long.class || raw == long.class) {
                return new BigDecimal(t).longValue();
            } else if (raw == Integer.class || raw == int.class) {
                return new BigDecimal(t).intValue();
            } else if (raw == BigDecimal.class) {
                return new BigDecimal(t);
            } else if (raw == Double.class || raw == double.class) {
                return Double.valueOf(t);
            } else if (raw == Boolean.class || raw == boolean.class) {
                return Boolean.valueOf(t);
            } else if (raw == Date.class && v instanceof Number) {
                return new Date(((Number) v).longValue());
            } else if (raw.isEnum()) {
                return Enum.valueOf((Class) raw, t);
            }
            return v;
        }
        if (v instanceof List) {
            Type item = args.length > 0 ? args[0] : raw.isArray() ? raw.getComponentType() : Object.class;
            List<Object> items = new ArrayList<>();
            for (Object o : (List<?>) v) {
                items.add(bind(o, item));
            }
            if (raw.isArray()) {
                Object arr = Array.newInstance(raw.getComponentType(), items.size());
                for (int i = 0; i < items.size(); i++) {
                    Array.set(arr, i, items.get(i));
                }
                return arr;
            }
            if (Set.class.isAssignableFrom(raw)) {
                return raw.isInterface() ? new LinkedHashSet<>(items) : fill((Collection) raw.getDeclaredConstructor().newInstance(), items);
            }
            return raw.isInterface() || raw.isAssignableFrom(ArrayList.class) ? items : fill((Collection) raw.getDeclaredConstructor().newInstance(), items);
        }
        if (v instanceof Map) {
            Map<String, Object> m = (Map<String, Object>) v;
            if (Map.class.isAssignableFrom(raw)) {
                Map<Object, Object> out = raw.isInterface() ? new LinkedHashMap<>() : (Map<Object, Object>) raw.getDeclaredConstructor().newInstance();
                Type vt = args.length > 1 ? args[1] : Object.class;
                for (Map.Entry<String, Object> e : m.entrySet()) {
                    out.put(e.getKey(), bind(e.getValue(), vt));
                }
                return out;
            }
            raw = subType(raw, m);
            Object bean = newBean(raw);
            for (Field f : fields(raw)) {
                if (m.containsKey(f.getName())) {
                    f.setAccessible(true);
                    f.set(bean, bind(m.get(f.getName()), f.getGenericType()));
                }
            }
            return bean;
        }
        return v;
    }

    /** A bean to fill by field: through its no-argument constructor, else the shortest one with empty arguments. */
    private static Object newBean(Class<?> raw) throws ReflectiveOperationException {
        java.lang.reflect.Constructor<?> ctor = null;
        for (java.lang.reflect.Constructor<?> c : raw.getDeclaredConstructors()) {
            if (ctor == null || c.getParameterCount() < ctor.getParameterCount()) {
                ctor = c;
            }
        }
        if (ctor == null) {
            throw new NoSuchMethodException(raw.getName() + ".<init>()");
        }
        Object[] args = new Object[ctor.getParameterCount()];
        Class<?>[] types = ctor.getParameterTypes();
        for (int i = 0; i < args.length; i++) {
            args[i] = types[i].isPrimitive() ? Array.get(Array.newInstance(types[i], 1), 0) : null;
        }
        ctor.setAccessible(true);
        return ctor.newInstance(args);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static Collection fill(Collection c, List<Object> items) {
        c.addAll(items);
        return c;
    }

    private static final class Reader {
        private final String s;
        private int i;

        Reader(String s) {
            this.s = s;
        }

        private void ws() {
            while (i < s.length() && Character.isWhitespace(s.charAt(i))) {
                i++;
            }
        }

        Object value() throws IOException {
            ws();
            if (i >= s.length()) {
                throw new IOException("unexpected end of JSON");
            }
            char c = s.charAt(i);
            if (c == '{') {
                i++;
                Map<String, Object> m = new LinkedHashMap<>();
                ws();
                if (s.charAt(i) == '}') {
                    i++;
                    return m;
                }
                while (true) {
                    ws();
                    String k = (String) value();
                    ws();
                    // The next character is skipped as the colon without being checked, so
                    // malformed text is misread silently here, where Jackson rejects it with a
                    // parse error.
                    i++; // ':'
                    m.put(k, value());
                    ws();
                    // Any character other than a closing brace is taken as the comma, so a missing
                    // or wrong separator goes unnoticed in this stub, unlike Jackson, which
                    // throws.
                    if (s.charAt(i++) == '}') {
                        return m;
                    }
                }
            }
            if (c == '[') {
                i++;
                List<Object> l = new ArrayList<>();
                ws();
                if (s.charAt(i) == ']') {
                    i++;
                    return l;
                }
                while (true) {
                    l.add(value());
                    ws();
                    // As with objects, any character but a closing bracket counts as the comma
                    // between items, with no check that it is one.
                    if (s.charAt(i++) == ']') {
                        return l;
                    }
                }
            }
            if (c == '"') {
                StringBuilder sb = new StringBuilder();
                i++;
                while (s.charAt(i) != '"') {
                    char ch = s.charAt(i++);
                    if (ch == '\\') {
                        char e = s.charAt(i++);
                        switch (e) {
                            case 'n': sb.append('\n'); break;
                            case 'r': sb.append('\r'); break;
                            case 't': sb.append('\t'); break;
                            case 'u': sb.append((char) Integer.parseInt(s.substring(i, i + 4), 16)); i += 4; break;
                            default: sb.append(e);
                        }
                    } else {
                        sb.append(ch);
                    }
                }
                i++;
                return sb.toString();
            }
            int start = i;
            while (i < s.length() && ",}] \t\r\n".indexOf(s.charAt(i)) < 0) {
                i++;
            }
            String t = s.substring(start, i);
            switch (t) {
                case "null": return null;
                case "true": return Boolean.TRUE;
                case "false": return Boolean.FALSE;
                default:
                    try {
                        BigDecimal d = new BigDecimal(t);
                        if (d.scale() <= 0 && d.abs().compareTo(BigDecimal.valueOf(Integer.MAX_VALUE)) <= 0) {
                            return d.intValue();
                        }
                        return d.scale() <= 0 ? (Object) d.longValue() : d;
                    } catch (NumberFormatException e) {
                        throw new IOException("bad JSON value: " + t);
                    }
            }
        }
    }
}
