/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.db;

public class DBRoute {
    public static Object meta;

    public DBRoute() {
    }

    public DBRoute(String value) {
    }

    public static DBRoute of(String value) {
        return null;
    }
}
