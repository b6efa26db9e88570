/*
 * Stand-in for the platform's main entity metadata: an entity with its entry entities by key.
 */
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.db.DBRoute;

public class MainEntityType extends EntityType {

	private final Map<String, EntityType> allEntities = new LinkedHashMap<>();

	public MainEntityType(String name, DBRoute dbRoute, String table, Set<String> localeFields) {
		super(name, dbRoute, table, "fid", localeFields);
	}

	public Map<String, EntityType> getAllEntities() {
		return allEntities;
	}
}
