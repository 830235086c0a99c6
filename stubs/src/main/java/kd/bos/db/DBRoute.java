/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.db;

/** The name of a database route; all routes lead to the one in-memory database here. */
public class DBRoute {

    public static final DBRoute meta = new DBRoute("meta");
    public static final DBRoute basedata = new DBRoute("sys");
    public static final DBRoute base = new DBRoute("sys");
    public static final DBRoute log = new DBRoute("log");

    private final String routeKey;

    public DBRoute() {
        this("epm");
    }

    public DBRoute(String routeKey) {
        this.routeKey = routeKey;
    }

    public static DBRoute of(String routeKey) {
        return new DBRoute(routeKey);
    }

    public String getRouteKey() {
        return routeKey;
    }

    @Override
    public String toString() {
        return routeKey;
    }
}
