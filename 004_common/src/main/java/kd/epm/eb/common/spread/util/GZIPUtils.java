package kd.epm.eb.common.spread.util;

public class GZIPUtils {

    public static Object compress(String _cacheTreeNode) {
        // GAP: body to write
        return null;
    }

    public static String uncompressToString(byte[] values) {
        // GAP: body to write
        return null;
    }

    public static String unZipAndBase64(String processStatusMapStr) {
        // GAP: body to write
        return null;
    }

    public static String zipAndBase64(String value) {
        // GAP: body to write
        return null;
    }

    public static StringBuffer uncompress(byte[] values) {
        // GAP: body to write
        return null;
    }

    public static String uncompressToString(Object value) {
        // GAP: body to write
        return null;
    }
}
