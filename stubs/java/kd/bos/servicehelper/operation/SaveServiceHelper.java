/*
 * Stand-in for the platform's save service: inserts new objects, updates loaded ones.
 */
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.ORM;

public class SaveServiceHelper {

	public static DynamicObject[] save(DynamicObject[] dataEntities) {
		ORM.create().save(dataEntities);
		return dataEntities;
	}
}
