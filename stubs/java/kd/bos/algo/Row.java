/*
 * Stand-in for the platform's data set row: values by column name, in any case.
 */
package kd.bos.algo;

import java.util.Map;

public class Row {

	private final Map<String, Object> values;

	/** values keyed by lower-case column name */
	public Row(Map<String, Object> values) {
		this.values = values;
	}

	public Object get(String field) {
		return values.get(field.toLowerCase());
	}

	public String getString(String field) {
		Object value = get(field);
		return value == null ? null : value.toString();
	}

	public Long getLong(String field) {
		Object value = get(field);
		return value == null ? null : Long.valueOf(((Number) value).longValue());
	}

	public Integer getInteger(String field) {
		Object value = get(field);
		return value == null ? null : Integer.valueOf(((Number) value).intValue());
	}
}
