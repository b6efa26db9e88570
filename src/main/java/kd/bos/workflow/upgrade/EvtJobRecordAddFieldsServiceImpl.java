/*
 * Adds the FBIZKEY, FSRCTRACEID and FROOTEVENTINSTID columns to t_evt_jobrecord by overriding the
 * addBizTraceNoField hook inherited from AddJobRecordBizTraceNoFieldServiceImpl, so that hook
 * works on the event job table for each route it receives.
 */
package kd.bos.workflow.upgrade;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;

public class EvtJobRecordAddFieldsServiceImpl extends AddJobRecordBizTraceNoFieldServiceImpl {
	protected static final String EVTTABLE_NAME = "t_evt_jobrecord";
	protected static final String FIELD_FBIZKEY = "FBIZKEY";
	protected static final String FIELD_FSRCTRACEID = "FSRCTRACEID";
	protected static final String FIELD_FROOTEVENTINSTID = "FROOTEVENTINSTID";
	/**
	 * Each of the three statements checks KSQL_USERCOLUMNS first and adds its column only when the
	 * column is absent, so an existing column is left unchanged; FBIZKEY is VARCHAR(500) and
	 * FSRCTRACEID is VARCHAR(100), both defaulting to a space, and FROOTEVENTINSTID is bigint
	 * defaulting to 0.
	 */
	private static final String EVT_SQL = String.format(
			"IF NOT EXISTS (SELECT 1 FROM KSQL_USERCOLUMNS WHERE KSQL_COL_TABNAME = '%s' AND KSQL_COL_NAME ='%s') ALTER TABLE %s ADD (%s VARCHAR(500) DEFAULT ' ' NOT NULL );"
					+ "IF NOT EXISTS (SELECT 1 FROM KSQL_USERCOLUMNS WHERE KSQL_COL_TABNAME = '%s' AND KSQL_COL_NAME ='%s') ALTER TABLE %s ADD (%s VARCHAR(100) DEFAULT ' ' NOT NULL );"
					+ "IF NOT EXISTS (SELECT 1 FROM KSQL_USERCOLUMNS WHERE KSQL_COL_TABNAME = '%s' AND KSQL_COL_NAME ='%s') ALTER TABLE %s ADD (%s bigint NOT NULL DEFAULT 0 );",
			EVTTABLE_NAME, FIELD_FBIZKEY, EVTTABLE_NAME, FIELD_FBIZKEY, EVTTABLE_NAME, FIELD_FSRCTRACEID, EVTTABLE_NAME,
			FIELD_FSRCTRACEID, EVTTABLE_NAME, FIELD_FROOTEVENTINSTID, EVTTABLE_NAME, FIELD_FROOTEVENTINSTID);

	@Override
	protected void addBizTraceNoField(DBRouteInfo routeInfo) {
		DBRoute dbRoute = routeInfo.getDbRoute();
		// When the table is absent the route is only logged.
		boolean existTable = isExistTable(dbRoute, EVTTABLE_NAME);
		if (existTable) {
			// The statement runs in a new transaction that is marked for rollback and rethrown on
			// error, and ended in finally.
			TXHandle h = TX.beginNew();
			try {
				DB.execute(dbRoute, EVT_SQL);
			} catch (Exception e) {
				h.markRollback();
				throw e;
			} finally {
				h.end();
			}
		} else {
			log.debug(String.format("%s %s 库中不存在 %s！", routeInfo.getInsid(), routeInfo.getRouteKeys(), EVTTABLE_NAME));
		}

	}

}
