/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.servicehelper;

public class DBServiceHelper {

    public static String genStringId() {
        return null;
    }

    public static Long genGlobalLongId() {
        return null;
    }

    public static String[] genStringIds(int count) {
        return null;
    }

    public static long[] genLongIds(String logTable, int value) {
        return null;
    }

    public static String[] genStringIds(String tableNameL, int value) {
        return null;
    }
}
