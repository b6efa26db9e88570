/*
 * Stand-in for the platform's data object: the values of one entity's fields by name, and
 * whether it was loaded from the database (saved by update) or is new (saved by insert).
 */
package kd.bos.dataentity.entity;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class DynamicObject {

	private final String entityName;
	private final Map<String, Object> values = new LinkedHashMap<>();
	private boolean fromDatabase;

	public DynamicObject(String entityName) {
		this.entityName = entityName;
	}

	public String getEntityName() {
		return entityName;
	}

	public Set<String> getFieldNames() {
		return values.keySet();
	}

	public boolean isFromDatabase() {
		return fromDatabase;
	}

	public void setFromDatabase(boolean fromDatabase) {
		this.fromDatabase = fromDatabase;
	}

	public Object get(String name) {
		return values.get(name);
	}

	public void set(String name, Object value) {
		values.put(name, value);
	}

	public String getString(String name) {
		Object value = values.get(name);
		return value == null ? null : value.toString();
	}

	public long getLong(String name) {
		Object value = values.get(name);
		return value == null ? 0L : ((Number) value).longValue();
	}

	public Date getDate(String name) {
		return (Date) values.get(name);
	}

	public LocaleString getLocaleString(String name) {
		return (LocaleString) values.get(name);
	}
}
