/*
 * Stand-in for the platform's database access: JDBC on the database of a route (settings
 * route.<key> names the database, db.<name>.url its JDBC URL, db.<name>.ddl the scripts run on it
 * at its first use). Inside a transaction a statement uses the transaction's connection. The
 * platform's SQL dialect is run on H2: "IF [NOT] EXISTS (SELECT 1 FROM KSQL_USERCOLUMNS |
 * KSQL_INDEXES ...) statement", several statements joined by ';', and DROP INDEX table.index.
 */
package kd.bos.db;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.Settings;
import kd.bos.dataentity.SqlParameter;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;

public class DB {

	private static final Pattern CONDITIONAL = Pattern.compile("(?is)^IF\\s+(NOT\\s+)?EXISTS\\s*\\(([^()]*)\\)\\s*(.*)$");
	private static final Pattern DROP_INDEX = Pattern.compile("(?i)DROP\\s+INDEX\\s+\\w+\\.(\\w+)");
	private static final Pattern LITERAL = Pattern.compile("'[^']*'");
	private static final String USER_COLUMNS = "(SELECT TABLE_NAME KSQL_COL_TABNAME, COLUMN_NAME KSQL_COL_NAME "
			+ "FROM INFORMATION_SCHEMA.COLUMNS WHERE TABLE_SCHEMA = SCHEMA())";
	private static final String INDEXES = "(SELECT INDEX_NAME KSQL_INDNAME, TABLE_NAME KSQL_IND_TABNAME "
			+ "FROM INFORMATION_SCHEMA.INDEXES WHERE TABLE_SCHEMA = SCHEMA())";

	private static final Set<String> PREPARED_URLS = ConcurrentHashMap.newKeySet();
	private static final AtomicLong LAST_ID = new AtomicLong();

	private interface Work<T> {
		T run(Connection connection) throws SQLException;
	}

	public static String getDatabaseName(String routeKey) {
		String database = Settings.get("route." + routeKey.toLowerCase(Locale.ROOT));
		if (database == null) {
			throw new IllegalArgumentException("No database is set for route " + routeKey);
		}
		return database;
	}

	public static String getDatabaseUrl(String routeKey) {
		return Settings.get("db." + getDatabaseName(routeKey) + ".url");
	}

	public static boolean execute(DBRoute route, String sql) {
		return execute(route, sql, new Object[0]);
	}

	public static boolean execute(DBRoute route, String sql, Object[] params) {
		return withConnection(route, connection -> {
			List<String> statements = split(sql);
			for (String statement : statements) {
				runStatement(connection, statement, statements.size() == 1 ? params : null);
			}
			return true;
		});
	}

	public static int[] executeBatch(DBRoute route, String sql, List<Object[]> paramsList) {
		return withConnection(route, connection -> {
			try (PreparedStatement ps = connection.prepareStatement(sql)) {
				for (Object[] params : paramsList) {
					bind(ps, params);
					ps.addBatch();
				}
				return ps.executeBatch();
			}
		});
	}

	public static <T> T query(DBRoute route, String sql, Object[] params, ResultSetHandler<T> handler) {
		return withConnection(route, connection -> {
			try (PreparedStatement ps = connection.prepareStatement(sql)) {
				bind(ps, params);
				try (ResultSet rs = ps.executeQuery()) {
					return handler.handle(rs);
				}
			}
		});
	}

	public static DataSet queryDataSet(String algoKey, DBRoute route, String sql) {
		return queryDataSet(algoKey, route, sql, null);
	}

	public static DataSet queryDataSet(String algoKey, DBRoute route, String sql, Object[] params) {
		return new DataSet(query(route, sql, params, rs -> {
			List<Row> rows = new ArrayList<>();
			for (Map<String, Object> values : readRows(rs)) {
				rows.add(new Row(values));
			}
			return rows;
		}));
	}

	/** The rows of a result set, each keyed by lower-case column label; a CLOB is read as text. */
	public static List<Map<String, Object>> readRows(ResultSet rs) throws SQLException {
		List<Map<String, Object>> rows = new ArrayList<>();
		ResultSetMetaData meta = rs.getMetaData();
		while (rs.next()) {
			Map<String, Object> values = new LinkedHashMap<>();
			for (int i = 1; i <= meta.getColumnCount(); i++) {
				Object value = rs.getObject(i);
				if (value instanceof Clob) {
					Clob clob = (Clob) value;
					value = clob.getSubString(1, (int) clob.length());
				}
				values.put(meta.getColumnLabel(i).toLowerCase(Locale.ROOT), value);
			}
			rows.add(values);
		}
		return rows;
	}

	public static boolean exitsTable(DBRoute route, String tableName) {
		return withConnection(route, connection -> {
			try (ResultSet rs = connection.getMetaData().getTables(null, null, tableName.toUpperCase(Locale.ROOT),
					new String[] { "TABLE" })) {
				return rs.next();
			}
		});
	}

	public static boolean exitsIndex(DBRoute route, String tableName, String indexName) {
		return withConnection(route, connection -> {
			try (ResultSet rs = connection.getMetaData().getIndexInfo(null, null, tableName.toUpperCase(Locale.ROOT), false,
					true)) {
				while (rs.next()) {
					if (indexName.equalsIgnoreCase(rs.getString("INDEX_NAME"))) {
						return true;
					}
				}
				return false;
			}
		});
	}

	/** True when all the routes reach one database. */
	public static boolean isUseTheSameDatabase(String[] routeKeys) {
		String url = getDatabaseUrl(routeKeys[0]);
		for (String routeKey : routeKeys) {
			if (!url.equals(getDatabaseUrl(routeKey))) {
				return false;
			}
		}
		return true;
	}

	/** A new id, unique in this process and greater than the ids of earlier runs. */
	public static long genGlobalLongId() {
		return LAST_ID.updateAndGet(last -> Math.max(last + 1, System.currentTimeMillis() * 1000));
	}

	private static <T> T withConnection(DBRoute route, Work<T> work) {
		String database = getDatabaseName(route.getRouteKey());
		String url = Settings.get("db." + database + ".url");
		TXHandle tx = TX.current();
		try {
			if (tx != null) {
				return work.run(tx.getConnection(url, () -> open(database, url)));
			}
			try (Connection connection = open(database, url)) {
				return work.run(connection);
			}
		} catch (SQLException e) {
			throw new IllegalStateException(e.getMessage(), e);
		}
	}

	private static Connection open(String database, String url) throws SQLException {
		Connection connection = DriverManager.getConnection(url, Settings.get("db." + database + ".user", "sa"),
				Settings.get("db." + database + ".password", ""));
		if (PREPARED_URLS.add(url)) {
			for (String script : Settings.list("db." + database + ".ddl")) {
				for (String statement : split(readResource(script))) {
					runStatement(connection, statement, null);
				}
			}
		}
		return connection;
	}

	private static String readResource(String name) {
		try (InputStream in = DB.class.getResourceAsStream("/" + name)) {
			if (in == null) {
				throw new IllegalStateException("No script " + name);
			}
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	private static void runStatement(Connection connection, String statement, Object[] params) throws SQLException {
		Matcher conditional = CONDITIONAL.matcher(statement);
		if (conditional.matches()) {
			if (exists(connection, conditional.group(2)) != (conditional.group(1) == null)) {
				return;
			}
			statement = conditional.group(3);
		}
		statement = DROP_INDEX.matcher(statement).replaceAll("DROP INDEX $1");
		try (PreparedStatement ps = connection.prepareStatement(statement)) {
			bind(ps, params);
			ps.execute();
		}
	}

	/** Runs the condition of the dialect on H2's catalogue; names compare without regard to case. */
	private static boolean exists(Connection connection, String condition) throws SQLException {
		Matcher literal = LITERAL.matcher(condition);
		StringBuilder sql = new StringBuilder();
		while (literal.find()) {
			literal.appendReplacement(sql, Matcher.quoteReplacement(literal.group().toUpperCase(Locale.ROOT)));
		}
		literal.appendTail(sql);
		String query = sql.toString().replaceAll("(?i)\\bKSQL_USERCOLUMNS\\b", USER_COLUMNS)
				.replaceAll("(?i)\\bKSQL_INDEXES\\b", INDEXES);
		try (PreparedStatement ps = connection.prepareStatement(query); ResultSet rs = ps.executeQuery()) {
			return rs.next();
		}
	}

	/** The statements of a text, split at the semicolons outside quotes; blank ones left out. */
	private static List<String> split(String sql) {
		List<String> statements = new ArrayList<>();
		StringBuilder current = new StringBuilder();
		boolean quoted = false;
		for (char c : sql.toCharArray()) {
			if (c == '\'') {
				quoted = !quoted;
			}
			if (c == ';' && !quoted) {
				statements.add(current.toString().trim());
				current.setLength(0);
			} else {
				current.append(c);
			}
		}
		statements.add(current.toString().trim());
		statements.removeIf(String::isEmpty);
		return statements;
	}

	private static void bind(PreparedStatement ps, Object[] params) throws SQLException {
		for (int i = 0; params != null && i < params.length; i++) {
			Object value = params[i];
			if (value instanceof SqlParameter) {
				SqlParameter parameter = (SqlParameter) value;
				if (parameter.getValue() == null) {
					ps.setNull(i + 1, parameter.getDbType());
					continue;
				}
				value = parameter.getValue();
			}
			if (value instanceof Boolean) {
				value = (Boolean) value ? "1" : "0";
			} else if (value instanceof Date) {
				value = new Timestamp(((Date) value).getTime());
			}
			ps.setObject(i + 1, value);
		}
	}
}
