/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.message.service.pa.util;

public class StringUtil {

    public static boolean isNotEmpty(String row) {
        return row != null && !row.isEmpty();
    }
}
