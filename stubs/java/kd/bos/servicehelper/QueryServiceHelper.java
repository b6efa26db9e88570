/*
 * Stand-in for the platform's query service: queries entity rows through the ORM stand-in.
 */
package kd.bos.servicehelper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

public class QueryServiceHelper {

	/** The first matching row, or null. */
	public static DynamicObject queryOne(String entityName, String selectFields, QFilter[] filters) {
		DynamicObject[] objects = ORM.create().load(entityName, selectFields, filters, null);
		return objects.length == 0 ? null : objects[0];
	}

	public static boolean exists(String entityName, QFilter[] filters) {
		return queryOne(entityName, "id", filters) != null;
	}
}
