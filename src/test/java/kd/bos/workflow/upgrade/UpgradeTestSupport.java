package kd.bos.workflow.upgrade;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.wf.servicehelper.ServiceFactory;

/**
 * Each test gets new in-memory workflow and platform databases; settings a test changes are
 * restored after it.
 */
abstract class UpgradeTestSupport {

	private static final AtomicInteger DATABASES = new AtomicInteger();
	private final List<String> changedSettings = new ArrayList<>();

	@BeforeEach
	void newDatabases() {
		int n = DATABASES.incrementAndGet();
		set("db.workflow.url", "jdbc:h2:mem:workflow" + n + ";DB_CLOSE_DELAY=-1");
		set("db.platform.url", "jdbc:h2:mem:platform" + n + ";DB_CLOSE_DELAY=-1");
	}

	@AfterEach
	void restoreSettings() {
		changedSettings.forEach(System::clearProperty);
	}

	/** Overrides a platform setting or config-centre value for this test. */
	void set(String key, String value) {
		changedSettings.add(key);
		System.setProperty(key, value);
	}

	/** Adds to the account a database of its own, reached by routeKey, made by the scripts. */
	void addDatabase(String routeKey, String scripts) {
		String database = "db" + DATABASES.incrementAndGet();
		set("account.routes", "wf,wfs,wftask,sys,bos," + routeKey);
		set("route." + routeKey, database);
		set("db." + database + ".url", "jdbc:h2:mem:" + database + ";DB_CLOSE_DELAY=-1");
		set("db." + database + ".ddl", scripts);
	}

	static UpgradeResult before(String serviceName) {
		return ((IUpgradeService) ServiceFactory.getService(serviceName)).beforeExecuteSqlWithResult("1.0", "1", "wf", null);
	}

	static UpgradeResult after(String serviceName, String sqlFileName) {
		return ((IUpgradeService) ServiceFactory.getService(serviceName)).afterExecuteSqlWithResult("1.0", "1", "wf", sqlFileName);
	}

	static void sql(String routeKey, String sql, Object... params) {
		DB.execute(new DBRoute(routeKey), sql, params);
	}

	static List<Row> rows(String routeKey, String sql) {
		List<Row> rows = new ArrayList<>();
		try (DataSet ds = DB.queryDataSet("test", new DBRoute(routeKey), sql)) {
			ds.forEach(rows::add);
		}
		return rows;
	}

	/** The first column of the first row as text, null when there is no row. */
	static String value(String routeKey, String sql) {
		return DB.query(new DBRoute(routeKey), sql, null, rs -> rs.next() ? rs.getString(1) : null);
	}
}
