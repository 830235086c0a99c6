package kd.epm.eb.ebSpread.util;

public class GZIPUtils {

    public static StringBuffer uncompress(byte[] values) {
        // GAP: body to write
        return null;
    }

    public static byte[] compress(String value) {
        // GAP: body to write
        return null;
    }
}
