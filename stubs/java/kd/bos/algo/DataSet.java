/*
 * Stand-in for the platform's data set: the rows of a query, read at once.
 */
package kd.bos.algo;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class DataSet implements AutoCloseable, Iterable<Row> {

	private final List<Row> rows;

	public DataSet(List<Row> rows) {
		this.rows = rows;
	}

	@Override
	public Iterator<Row> iterator() {
		return rows.iterator();
	}

	public boolean isEmpty() {
		return rows.isEmpty();
	}

	/** The rows with a value in field, or with distinct the different values. */
	public int count(String field, boolean distinct) {
		Set<Object> values = new HashSet<>();
		int count = 0;
		for (Row row : rows) {
			Object value = row.get(field);
			if (value != null && (!distinct || values.add(value))) {
				count++;
			}
		}
		return count;
	}

	@Override
	public void close() {
		// the rows are already read
	}
}
