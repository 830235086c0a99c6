package kd.epm.eb.business.quote.utils;

public class VersionCopyQuoteUtils {

    public static Object get() {
        // GAP: body to write
        return null;
    }
}
