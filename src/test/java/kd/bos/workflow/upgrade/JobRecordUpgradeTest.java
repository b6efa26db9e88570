/*
 * Checks the job-record upgrade services, which alter the t_wf_jobrecord and t_evt_jobrecord
 * tables before the SQL scripts run. Each test runs one service by name on new H2 databases, then
 * reads column types and index columns from INFORMATION_SCHEMA. The assertions show the changes
 * land on the platform route sys and leave the workflow route wf untouched, that a second run
 * keeps existing data, and that a database lacking the table is passed over while one failing
 * statement is reported without stopping the other databases.
 */
package kd.bos.workflow.upgrade;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.service.upgrade.UpgradeResult;

class JobRecordUpgradeTest extends UpgradeTestSupport {

	/**
	 * How the platform database is named in the service's progress text, as in "start...<name>
	 * begin! <name> end! finish...".
	 */
	private static final String PLATFORM = "h2.localhost.0.platform.sa[sys, bos]";

	/**
	 * The column's data type name, or null when the table or column does not exist on that route;
	 * H2 keeps unquoted names in upper case, so callers pass them that way.
	 */
	private static String columnType(String routeKey, String table, String column) {
		return value(routeKey, "SELECT DATA_TYPE FROM INFORMATION_SCHEMA.COLUMNS WHERE TABLE_NAME = '" + table
				+ "' AND COLUMN_NAME = '" + column + "'");
	}

	/**
	 * The index's column names joined in key order, e.g. "FLOCKEXPTIME,FSTATE"; null when the
	 * index is absent, since LISTAGG over no rows gives null.
	 */
	private static String indexColumns(String routeKey, String index) {
		return value(routeKey, "SELECT LISTAGG(COLUMN_NAME, ',') WITHIN GROUP (ORDER BY ORDINAL_POSITION) "
				+ "FROM INFORMATION_SCHEMA.INDEX_COLUMNS WHERE INDEX_NAME = '" + index + "'");
	}

	@Test
	void bizTraceNoIsAddedOutsideTheWorkflowDatabaseOnce() {
		// A row present beforehand shows what value the new column gives existing rows.
		sql("sys", "INSERT INTO t_wf_jobrecord (fid) VALUES (1)");

		UpgradeResult result = before("addJobRecordBizTraceNoFieldService");

		assertTrue(result.isSuccess());
		assertEquals("start..." + PLATFORM + " begin! " + PLATFORM + " end! finish...", result.getErrorInfo());
		assertEquals("CHARACTER VARYING", columnType("sys", "T_WF_JOBRECORD", "FBIZTRACENO"));
		// The existing row reads a single space in the new column.
		assertEquals(" ", value("sys", "SELECT FBIZTRACENO FROM t_wf_jobrecord"));
		assertNull(columnType("wf", "T_WF_JOBRECORD", "FBIZTRACENO"));

		// The value written here must survive a second run, so the service must not re-add or
		// reset the column.
		sql("sys", "UPDATE t_wf_jobrecord SET FBIZTRACENO = 'T1'");
		assertTrue(before("addJobRecordBizTraceNoFieldService").isSuccess());
		assertEquals("T1", value("sys", "SELECT FBIZTRACENO FROM t_wf_jobrecord"));
	}

	@Test
	void evtJobRecordGainsItsThreeFields() {
		assertTrue(before("evtJobRecordAddFieldsService").isSuccess());

		assertEquals("CHARACTER VARYING", columnType("sys", "T_EVT_JOBRECORD", "FBIZKEY"));
		assertEquals("CHARACTER VARYING", columnType("sys", "T_EVT_JOBRECORD", "FSRCTRACEID"));
		// The root event id column is BIGINT while the other two new columns are varying text.
		assertEquals("BIGINT", columnType("sys", "T_EVT_JOBRECORD", "FROOTEVENTINSTID"));
		assertNull(columnType("wf", "T_EVT_JOBRECORD", "FBIZKEY"));
	}

	@Test
	void jobRecordGainsTheOrgFields() {
		assertTrue(before("addJobRecordOrgFieldsService").isSuccess());

		assertEquals("BIGINT", columnType("sys", "T_WF_JOBRECORD", "FORGUNITID"));
		assertEquals("CHARACTER VARYING", columnType("sys", "T_WF_JOBRECORD", "FORGVIEWID"));
		assertNull(columnType("wf", "T_WF_JOBRECORD", "FORGUNITID"));
	}

	@Test
	void businessKeyIndexIsCreated() {
		assertTrue(before("addJobRecordBusinessKeyIndexService").isSuccess());

		assertEquals("FBUSINESSKEY", indexColumns("sys", "IDX_WF_JOBREC_BUSKEY"));
		assertNull(indexColumns("wf", "IDX_WF_JOBREC_BUSKEY"));
	}

	@Test
	void lockTimeIndexesReplaceTheOldRootIndexAndLeaveAnExistingOne() {
		// Adds FROOTEVENTINSTID first, since both the old root index created below and the new
		// IDX_EVT_JOBRECORD_ROOTEVTID are on it.
		before("evtJobRecordAddFieldsService");
		// An old index the service is expected to drop.
		sql("sys", "CREATE INDEX IDX_EVT_JOBRECORD_ROOTEV ON t_evt_jobrecord (FROOTEVENTINSTID)");
		// An index already present under a name the service also uses, on a different column; it
		// must stay as it is.
		sql("sys", "CREATE INDEX IDX_WF_JOBRECORD_LOCKSTATE ON t_wf_jobrecord (FCREATEDATE)");

		assertTrue(before("addJobRecordLockTimeIndexService").isSuccess());

		// The old root index is gone and each expected index lists its columns in order, while the
		// pre-existing LOCKSTATE index still holds FCREATEDATE rather than being rebuilt.
		assertNull(indexColumns("sys", "IDX_EVT_JOBRECORD_ROOTEV"));
		assertEquals("FLOCKEXPTIME,FSTATE", indexColumns("sys", "IDX_EVT_JOBRECORD_LOCKSTATE"));
		assertEquals("FBUSINESSKEY,FSTATE", indexColumns("sys", "IDX_EVT_JOBREC_BUSKEY_STATE"));
		assertEquals("FCREATEDATE", indexColumns("sys", "IDX_EVT_JOBRECORD_CREATEDATE"));
		assertEquals("FHANDLERTYPE", indexColumns("sys", "IDX_EVT_JOBRECORD_HANDTYPE"));
		assertEquals("FROOTEVENTINSTID", indexColumns("sys", "IDX_EVT_JOBRECORD_ROOTEVTID"));
		assertEquals("FROOTJOBID", indexColumns("sys", "IDX_EVT_JOBRECORD_ROOTJOBID"));
		assertEquals("FROOTTRACENO", indexColumns("sys", "IDX_EVT_JOBRECORD_ROOTTRACE"));
		assertEquals("FCREATEDATE", indexColumns("sys", "IDX_WF_JOBRECORD_LOCKSTATE"));
		assertEquals("FBUSINESSKEY,FSTATE", indexColumns("sys", "IDX_WF_JOBREC_BUSKEY_STATE"));
		assertEquals("FEXECUTIONID", indexColumns("sys", "IDX_WF_JOBRECORD_EXECUTION"));
		assertEquals("FHANDLERTYPE", indexColumns("sys", "IDX_WF_JOBRECORD_HANDLERTYPE"));
		assertEquals("FPROCDEFID", indexColumns("sys", "IDX_WF_JOBRECORD_PROCDEF"));
		assertEquals("FPROCESSINSTANCEID", indexColumns("sys", "IDX_WF_JOBRECORD_PROCINST"));
		assertEquals("FROOTJOBID", indexColumns("sys", "IDX_WF_JOBRECORD_ROOTJOBID"));
		assertNull(indexColumns("wf", "IDX_WF_JOBRECORD_ROOTJOBID"));
	}

	@Test
	void handlerCfgBecomesNclobKeepingEachValue() {
		// One JSON value and one null, to check both survive the type change.
		sql("sys", "INSERT INTO t_wf_jobrecord (fid, FHANDLERCFG) VALUES (1, '{\"a\":1}'), (2, NULL)");

		assertTrue(before("alterJobRecordFieldService").isSuccess());

		// On the platform route the column becomes a character large object while the workflow
		// route keeps the varying type.
		assertEquals("CHARACTER LARGE OBJECT", columnType("sys", "T_WF_JOBRECORD", "FHANDLERCFG"));
		assertEquals("{\"a\":1}", value("sys", "SELECT FHANDLERCFG FROM t_wf_jobrecord WHERE fid = 1"));
		assertNull(value("sys", "SELECT FHANDLERCFG FROM t_wf_jobrecord WHERE fid = 2"));
		assertEquals("CHARACTER VARYING", columnType("wf", "T_WF_JOBRECORD", "FHANDLERCFG"));
	}

	@Test
	void handlerCfgIsLeftOnADatabaseSharedWithAWorkflowRoute() {
		set("account.routes", "app,wf,wfs,wftask,sys,bos");
		set("route.app", "workflow");

		UpgradeResult result = before("alterJobRecordFieldService");

		assertTrue(result.isSuccess());
		// With app pointed at the workflow database, the progress text names no group of app with
		// the workflow routes and that database's column keeps its type.
		assertFalse(result.getErrorInfo().contains("[app, wf, wfs, wftask]"));
		assertEquals("CHARACTER VARYING", columnType("wf", "T_WF_JOBRECORD", "FHANDLERCFG"));
		assertEquals("CHARACTER LARGE OBJECT", columnType("sys", "T_WF_JOBRECORD", "FHANDLERCFG"));
	}

	@Test
	void databaseWithoutTheTableIsPassedOver() {
		// An extra database with no DDL scripts, so it has no t_wf_jobrecord table.
		addDatabase("other", "");

		UpgradeResult result = before("addJobRecordBizTraceNoFieldService");

		assertTrue(result.isSuccess());
		// The extra route shows up as a bracketed group that begins and ends with nothing changed.
		assertTrue(result.getErrorInfo().contains("[other] begin! h2.localhost.0."), result.getErrorInfo());
		assertTrue(result.getErrorInfo().endsWith("[other] end! finish..."), result.getErrorInfo());
		assertNull(columnType("other", "T_WF_JOBRECORD", "FBIZTRACENO"));
	}

	@Test
	void failingDatabaseIsReportedAndTheOthersStillRun() {
		// This extra database is built from the job-record script, so it has the tables and the
		// service can succeed on it.
		addDatabase("other", "sql/wf_jobrecord.sql");
		before("evtJobRecordAddFieldsService");
		// Dropping the column makes creating the root event index on the platform database fail.
		sql("sys", "ALTER TABLE t_evt_jobrecord DROP COLUMN FROOTEVENTINSTID");

		UpgradeResult result = before("addJobRecordLockTimeIndexService");

		// One failing database makes the whole result unsuccessful, yet the message names that
		// database and the missing column, and the other database still finishes with its index
		// created.
		assertFalse(result.isSuccess());
		assertTrue(result.getErrorInfo().contains(PLATFORM + " alter failed! "), result.getErrorInfo());
		assertTrue(result.getErrorInfo().contains("FROOTEVENTINSTID"), result.getErrorInfo());
		assertTrue(result.getErrorInfo().endsWith("[other] end! finish..."), result.getErrorInfo());
		assertEquals("FROOTJOBID", indexColumns("other", "IDX_WF_JOBRECORD_ROOTJOBID"));
	}
}
