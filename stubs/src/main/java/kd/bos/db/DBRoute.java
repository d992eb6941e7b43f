/*
 * Stand-in of the platform's database route: names the database of an application. Every route
 * reaches the one database of the host (host.SqlDb).
 */
package kd.bos.db;

public class DBRoute {

    private final String routeKey;

    public DBRoute(String routeKey) {
        this.routeKey = routeKey;
    }

    public String getRouteKey() {
        return routeKey;
    }
}
