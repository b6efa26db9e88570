/*
 * Stand-in for the platform's query filter: a property compared with a value ("=", "in", ...).
 */
package kd.bos.orm.query;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import kd.bos.entity.EntityType;

public class QFilter {

	private final String property;
	private final String cp;
	private final Object value;

	public QFilter(String property, String cp, Object value) {
		this.property = property;
		this.cp = cp;
		this.value = value;
	}

	/** The filter as a condition on the entity's table; its values are added to params. */
	public String toSql(EntityType type, List<Object> params) {
		String column = type.getColumn(property);
		if ("in".equalsIgnoreCase(cp)) {
			Collection<?> values = value instanceof Collection ? (Collection<?>) value : Arrays.asList((Object[]) value);
			if (values.isEmpty()) {
				return "1 = 0";
			}
			params.addAll(values);
			return column + " IN (" + String.join(",", Collections.nCopies(values.size(), "?")) + ")";
		}
		params.add(value);
		return column + " " + cp + " ?";
	}
}
