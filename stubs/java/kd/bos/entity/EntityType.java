/*
 * Stand-in for the platform's entity metadata: the entity's route and table, its primary key
 * column and its multi-language fields (kept in <table>_l by flocaleid). A field's column is
 * "f" + the field (a base-data "x_id" is "x"), unless the settings name another
 * (entity.<name>.column.<field>); "id" is the primary key.
 */
package kd.bos.entity;

import java.util.Locale;
import java.util.Set;

import kd.bos.context.Settings;
import kd.bos.db.DBRoute;

public class EntityType {

	private final String name;
	private final DBRoute dbRoute;
	private final String table;
	private final String primaryKey;
	private final Set<String> localeFields;

	public EntityType(String name, DBRoute dbRoute, String table, String primaryKey, Set<String> localeFields) {
		this.name = name;
		this.dbRoute = dbRoute;
		this.table = table;
		this.primaryKey = primaryKey;
		this.localeFields = localeFields;
	}

	public DBRoute getDBRoute() {
		return dbRoute;
	}

	public String getAlias() {
		return table;
	}

	public String getPrimaryKey() {
		return primaryKey;
	}

	public boolean isLocaleField(String field) {
		return localeFields.contains(field);
	}

	public boolean hasLocaleFields() {
		return !localeFields.isEmpty();
	}

	public String getColumn(String field) {
		if ("id".equalsIgnoreCase(field)) {
			return primaryKey;
		}
		String column = Settings.get("entity." + name + ".column." + field);
		if (column == null) {
			column = "f" + (field.endsWith("_id") ? field.substring(0, field.length() - 3) : field);
		}
		return column.toLowerCase(Locale.ROOT);
	}
}
