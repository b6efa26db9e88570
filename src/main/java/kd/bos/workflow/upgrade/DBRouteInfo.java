/*
 * Holds one database instance's route details: its instance id, database type, the DBRoute used to
 * run statements, and a list of route keys that map onto it.
 */
package kd.bos.workflow.upgrade;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.bos.db.DBRoute;

/**
 * 数据库路由信息
 */
public class DBRouteInfo implements Serializable {

	private static final long serialVersionUID = -7559300889364665845L;

	private String insid;// 库实例号
	private String dbtype;// 数据库类型
	/**
	 * There is no setter; the list starts empty and callers add keys through the list that
	 * getRouteKeys returns.
	 */
	private List<String> routeKeys = new ArrayList<String>();// 路由键，可对应多个路由键
	private DBRoute dbRoute;// 数据库路由

	/**
	 * The constructor leaves the route key list empty.
	 */
	public DBRouteInfo(String insid, String dbtype, DBRoute dbRoute) {
		this.insid = insid;
		this.dbtype = dbtype;
		this.dbRoute = dbRoute;
	}

	public String getInsid() {
		return insid;
	}

	public void setInsid(String insid) {
		this.insid = insid;
	}

	public String getDbtype() {
		return dbtype;
	}

	public void setDbtype(String dbtype) {
		this.dbtype = dbtype;
	}

	public List<String> getRouteKeys() {
		return routeKeys;
	}

	public DBRoute getDbRoute() {
		return dbRoute;
	}

	public void setDbRoute(DBRoute dbRoute) {
		this.dbRoute = dbRoute;
	}

}
