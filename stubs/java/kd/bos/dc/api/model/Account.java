/*
 * Stand-in for the platform's account model: its databases, one DBInstance per route key.
 */
package kd.bos.dc.api.model;

import java.util.List;

public class Account {

	private final List<DBInstance> dbInstanceList;

	public Account(List<DBInstance> dbInstanceList) {
		this.dbInstanceList = dbInstanceList;
	}

	public List<DBInstance> getDBInstanceList() {
		return dbInstanceList;
	}
}
