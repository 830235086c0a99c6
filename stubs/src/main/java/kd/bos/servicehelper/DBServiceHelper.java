/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.servicehelper;

import kd.bos.orm.ORM;

/** New ids, from the one id sequence of the object store. */
public class DBServiceHelper {

    public static long genGlobalLongId() {
        return ORM.nextId();
    }

    public static long[] genLongIds(String tableName, int count) {
        long[] ids = new long[count];
        for (int i = 0; i < count; i++) {
            ids[i] = ORM.nextId();
        }
        return ids;
    }

    public static String genStringId() {
        return String.valueOf(ORM.nextId());
    }

    public static String[] genStringIds(int count) {
        return genStringIds(null, count);
    }

    public static String[] genStringIds(String tableName, int count) {
        String[] ids = new String[count];
        for (int i = 0; i < count; i++) {
            ids[i] = genStringId();
        }
        return ids;
    }
}
