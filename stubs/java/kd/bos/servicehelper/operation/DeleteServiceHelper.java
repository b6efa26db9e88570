/*
 * Stand-in for the platform's delete service: deletes entity rows with their multi-language rows.
 */
package kd.bos.servicehelper.operation;

import kd.bos.entity.EntityType;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

public class DeleteServiceHelper {

	public static void delete(String entityName, QFilter[] filters) {
		ORM.create().delete(entityName, filters);
	}

	public static void delete(EntityType entityType, Object[] pks) {
		ORM.create().delete(entityType, pks);
	}
}
