/*
 * Stand-in for the platform's database route: a route key that the settings map to a database.
 */
package kd.bos.db;

public class DBRoute {

	public static final DBRoute workflow = new DBRoute("wf");

	private final String routeKey;

	public DBRoute(String routeKey) {
		this.routeKey = routeKey;
	}

	public String getRouteKey() {
		return routeKey;
	}
}
