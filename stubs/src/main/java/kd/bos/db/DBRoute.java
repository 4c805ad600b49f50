// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.db;

/** A database route; every route of the stand-in reaches the one embedded database. */
public class DBRoute {
    public static final DBRoute meta = new DBRoute("meta");
    public static final DBRoute base = new DBRoute("sys");
    public static final DBRoute basedata = new DBRoute("basedata");
    public static final DBRoute log = new DBRoute("log");
    private final String routeKey;

    public DBRoute(String routeKey) { this.routeKey = routeKey; }

    public static DBRoute of(String routeKey) { return new DBRoute(routeKey); }

    public String getRouteKey() { return routeKey; }

    @Override
    public String toString() { return routeKey; }
}
