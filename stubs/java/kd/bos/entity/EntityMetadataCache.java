/*
 * Stand-in for the platform's metadata cache: an entity's metadata from the settings
 * entity.<name> = route,table; entity.<name>.ml = its multi-language fields;
 * entity.<name>.entries = key:table of each entry entity (primary key fentryid, parent fid).
 */
package kd.bos.entity;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import kd.bos.context.Settings;
import kd.bos.db.DBRoute;

public class EntityMetadataCache {

	public static MainEntityType getDataEntityType(String entityName) {
		List<String> mapping = Settings.list("entity." + entityName);
		if (mapping.size() != 2) {
			throw new IllegalArgumentException("No table is set for entity " + entityName);
		}
		DBRoute route = new DBRoute(mapping.get(0));
		MainEntityType type = new MainEntityType(entityName, route, mapping.get(1),
				new HashSet<>(Settings.list("entity." + entityName + ".ml")));
		for (String entry : Settings.list("entity." + entityName + ".entries")) {
			String[] keyAndTable = entry.split(":");
			type.getAllEntities().put(keyAndTable[0], new EntityType(entityName + "." + keyAndTable[0], route,
					keyAndTable[1], "fentryid", Collections.emptySet()));
		}
		return type;
	}
}
