/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.trace.util;

public class TraceIdUtil {

    public static String idToHex(Long traceId) {
        return traceId == null ? null : Long.toHexString(traceId);
    }

    public static long hexToId(String traceId) {
        return Long.parseUnsignedLong(traceId, 16);
    }
}
