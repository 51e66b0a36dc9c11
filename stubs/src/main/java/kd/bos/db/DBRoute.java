// Stand-in for the platform's DBRoute: names a database route; every route reaches the one in-memory H2 database.
package kd.bos.db;

public class DBRoute {
    public static final DBRoute meta = new DBRoute("meta");
    public static final DBRoute base = new DBRoute("sys");

    private final String routeKey;

    public DBRoute(String routeKey) {
        this.routeKey = routeKey;
    }

    public static DBRoute of(String routeKey) {
        return new DBRoute(routeKey);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof DBRoute && java.util.Objects.equals(routeKey, ((DBRoute) o).routeKey);
    }

    @Override
    public int hashCode() {
        return java.util.Objects.hashCode(routeKey);
    }

    @Override
    public String toString() {
        return routeKey;
    }
}
