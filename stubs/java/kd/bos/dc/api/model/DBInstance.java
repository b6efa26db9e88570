/*
 * Stand-in for the platform's database instance of one route key. Routes on one database share
 * every field but the route key.
 */
package kd.bos.dc.api.model;

public class DBInstance {

	private final String routeKey;
	private final String dbtype;
	private final String dbip;
	private final int dbport;
	private final String dbInstance;
	private final String dbuser;

	public DBInstance(String routeKey, String dbtype, String dbip, int dbport, String dbInstance, String dbuser) {
		this.routeKey = routeKey;
		this.dbtype = dbtype;
		this.dbip = dbip;
		this.dbport = dbport;
		this.dbInstance = dbInstance;
		this.dbuser = dbuser;
	}

	public String getRouteKey() {
		return routeKey;
	}

	public String getDbtype() {
		return dbtype;
	}

	public String getDbip() {
		return dbip;
	}

	public int getDbport() {
		return dbport;
	}

	public String getDBInsatnce() {
		return dbInstance;
	}

	public String getDbuser() {
		return dbuser;
	}
}
