/*
 * Builds debug strings for arbitrary objects with Apache Commons Lang's ToStringBuilder.
 * deepToString checks the runtime type and recurses into collection elements and map keys and
 * values. It formats arrays with Arrays.deepToString and falls back to reflectionToString, which
 * lists fields in short-prefix style.
 */
package kd.epm.eb.common.utils;

import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;

public class ToStringHelper {
    public static <T> String reflectionToString(T t) {
        return ToStringBuilder.reflectionToString(t, ToStringStyle.SHORT_PREFIX_STYLE);
    }

    public static <T> String deepToString(T t) {
        if (t == null) {
            return "null";
        }

        if (t instanceof Collection) {
            ToStringBuilder b = new ToStringBuilder(t, ToStringStyle.NO_CLASS_NAME_STYLE);
            // Each element is rendered recursively first, so nested collections and maps show
            // their contents.
            for (Object o : ((Collection<?>) t)) {
                b.append(deepToString(o));
            }
            return b.toString();
        }

        if (t.getClass().isArray()) {
            // Wrapping lets primitive arrays such as int[], which are not Object[], be printed too.
            String s = Arrays.deepToString(new Object[] {t});
            // Strips the wrapper's outer brackets: an int[] {1, 2} gives "[[1, 2]]" and then "[1,
            // 2]".
            return s.substring(1, s.length() - 1);
        }

        if (t instanceof Map) {
            ToStringBuilder b = new ToStringBuilder(t, ToStringStyle.NO_CLASS_NAME_STYLE);
            for (Map.Entry<?, ?> e : ((Map<?, ?>) t).entrySet()) {
                b.append(deepToString(e.getKey()), deepToString(e.getValue()));
            }
            return b.toString();
        }

        if (t.getClass().isPrimitive() || t instanceof CharSequence) {
            return t.toString();
        }

        return reflectionToString(t);
    }
}
