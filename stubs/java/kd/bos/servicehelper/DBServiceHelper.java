/*
 * Stand-in for the platform's database service: new unique ids.
 */
package kd.bos.servicehelper;

import kd.bos.orm.ORM;

public class DBServiceHelper {

	public static String[] genStringIds(String tableName, int count) {
		return ORM.create().genStringIds(tableName, count);
	}
}
