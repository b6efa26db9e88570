/*
 * Stand-in for the platform's ORM: loads, saves and deletes the rows of the entities that the
 * settings map to tables (kd.bos.entity.EntityMetadataCache), and makes new ids.
 */
package kd.bos.orm;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.db.DB;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.orm.query.QFilter;

public class ORM {

	public static ORM create() {
		return new ORM();
	}

	public String[] genStringIds(String entityName, int count) {
		String[] ids = new String[count];
		for (int i = 0; i < count; i++) {
			ids[i] = String.valueOf(DB.genGlobalLongId());
		}
		return ids;
	}

	/** The rows that match all filters, with the comma-separated fields; orderBy may be null. */
	public DynamicObject[] load(String entityName, String fields, QFilter[] filters, String orderBy) {
		EntityType type = EntityMetadataCache.getDataEntityType(entityName);
		List<String> names = new ArrayList<>();
		StringBuilder sql = new StringBuilder("SELECT ").append(type.getPrimaryKey());
		for (String field : fields.trim().split("\\s*,\\s*")) {
			names.add(field);
			if (!type.isLocaleField(field)) {
				sql.append(", ").append(type.getColumn(field));
			}
		}
		List<Object> params = new ArrayList<>();
		sql.append(" FROM ").append(type.getAlias()).append(where(type, filters, params));
		if (orderBy != null) {
			List<String> order = new ArrayList<>();
			for (String item : orderBy.trim().split("\\s*,\\s*")) {
				String[] words = item.split("\\s+", 2);
				order.add(type.getColumn(words[0]) + (words.length > 1 ? " " + words[1] : ""));
			}
			sql.append(" ORDER BY ").append(String.join(", ", order));
		}
		List<DynamicObject> objects = new ArrayList<>();
		for (Map<String, Object> row : DB.query(type.getDBRoute(), sql.toString(), params.toArray(), DB::readRows)) {
			DynamicObject object = new DynamicObject(entityName);
			Object id = row.get(type.getPrimaryKey());
			for (String name : names) {
				object.set(name, type.isLocaleField(name) ? loadLocaleString(type, name, id) : row.get(type.getColumn(name)));
			}
			object.setFromDatabase(true);
			objects.add(object);
		}
		return objects.toArray(new DynamicObject[0]);
	}

	/** Inserts the new objects (with a new id when they have none) and updates the loaded ones. */
	public void save(DynamicObject[] objects) {
		for (DynamicObject object : objects) {
			EntityType type = EntityMetadataCache.getDataEntityType(object.getEntityName());
			List<String> columns = new ArrayList<>();
			List<Object> params = new ArrayList<>();
			for (String field : object.getFieldNames()) {
				if (!"id".equals(field)) {
					columns.add(type.getColumn(field));
					params.add(object.get(field));
				}
			}
			if (object.get("id") == null) {
				object.set("id", DB.genGlobalLongId());
			}
			params.add(object.get("id"));
			String sql = object.isFromDatabase()
					? "UPDATE " + type.getAlias() + " SET " + String.join(" = ?, ", columns) + " = ? WHERE " + type.getPrimaryKey() + " = ?"
					: "INSERT INTO " + type.getAlias() + " (" + String.join(", ", columns) + ", " + type.getPrimaryKey() + ") VALUES ("
							+ String.join(", ", Collections.nCopies(params.size(), "?")) + ")";
			DB.execute(type.getDBRoute(), sql, params.toArray());
			object.setFromDatabase(true);
		}
	}

	/** Deletes the rows that match all filters, with their multi-language rows. */
	public void delete(String entityName, QFilter[] filters) {
		EntityType type = EntityMetadataCache.getDataEntityType(entityName);
		List<Object> params = new ArrayList<>();
		delete(type, where(type, filters, params), params);
	}

	/** Deletes the rows with these primary keys, with their multi-language rows. */
	public void delete(EntityType type, Object[] pks) {
		if (pks.length > 0) {
			List<Object> params = new ArrayList<>();
			delete(type, where(type, new QFilter[] { new QFilter("id", "in", Arrays.asList(pks)) }, params), params);
		}
	}

	private void delete(EntityType type, String where, List<Object> params) {
		if (type.hasLocaleFields()) {
			DB.execute(type.getDBRoute(), "DELETE FROM " + type.getAlias() + "_l WHERE " + type.getPrimaryKey() + " IN (SELECT "
					+ type.getPrimaryKey() + " FROM " + type.getAlias() + where + ")", params.toArray());
		}
		DB.execute(type.getDBRoute(), "DELETE FROM " + type.getAlias() + where, params.toArray());
	}

	private LocaleString loadLocaleString(EntityType type, String field, Object id) {
		String sql = "SELECT flocaleid, " + type.getColumn(field) + " FROM " + type.getAlias() + "_l WHERE fid = ?";
		LocaleString localeString = new LocaleString();
		for (Map<String, Object> row : DB.query(type.getDBRoute(), sql, new Object[] { id }, DB::readRows)) {
			localeString.setItem((String) row.get("flocaleid"), (String) row.get(type.getColumn(field)));
		}
		return localeString;
	}

	private String where(EntityType type, QFilter[] filters, List<Object> params) {
		List<String> conditions = new ArrayList<>();
		for (QFilter filter : filters == null ? new QFilter[0] : filters) {
			conditions.add(filter.toSql(type, params));
		}
		return conditions.isEmpty() ? "" : " WHERE " + String.join(" AND ", conditions);
	}
}
