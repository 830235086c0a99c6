/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.orm.query;

public class QFilterUtil {

    /** The values of an "in" filter's value (a collection, an array or one value), each once. */
    public static Object[] getWithoutDuplicateInValues(Object value) {
        if (value == null) {
            return null;
        }
        java.util.Collection<?> values = value instanceof java.util.Collection ? (java.util.Collection<?>) value
                : value instanceof Object[] ? java.util.Arrays.asList((Object[]) value) : java.util.Collections.singletonList(value);
        return new java.util.LinkedHashSet<>(values).toArray();
    }
}
