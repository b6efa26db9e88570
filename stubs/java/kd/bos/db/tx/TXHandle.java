/*
 * Stand-in for the platform's transaction handle: one connection per database without
 * autocommit; close or end commits them, or rolls them back after markRollback.
 */
package kd.bos.db.tx;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.Map;

public class TXHandle implements AutoCloseable {

	/** Opens a connection to one database. */
	public interface Opener {
		Connection open() throws SQLException;
	}

	private final Deque<TXHandle> stack;
	private final Map<String, Connection> connections = new LinkedHashMap<>();
	private boolean rollback;

	TXHandle(Deque<TXHandle> stack) {
		this.stack = stack;
	}

	/** This transaction's connection to the database at url, opened on first use. */
	public Connection getConnection(String url, Opener opener) throws SQLException {
		Connection connection = connections.get(url);
		if (connection == null) {
			connection = opener.open();
			connection.setAutoCommit(false);
			connections.put(url, connection);
		}
		return connection;
	}

	public void markRollback() {
		rollback = true;
	}

	@Override
	public void close() {
		stack.remove(this);
		RuntimeException failure = null;
		for (Connection connection : connections.values()) {
			try (Connection c = connection) {
				if (rollback) {
					c.rollback();
				} else {
					c.commit();
				}
			} catch (SQLException e) {
				failure = new IllegalStateException(e.getMessage(), e);
			}
		}
		connections.clear();
		if (failure != null) {
			throw failure;
		}
	}

	public void end() {
		close();
	}
}
