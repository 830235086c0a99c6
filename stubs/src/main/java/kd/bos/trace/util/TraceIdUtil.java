/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.trace.util;

public class TraceIdUtil {

    public static String idToHex(Long traceId) {
        return null;
    }

    public static long hexToId(String traceId) {
        return 0L;
    }
}
