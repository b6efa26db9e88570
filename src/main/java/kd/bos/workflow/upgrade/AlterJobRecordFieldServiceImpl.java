/*
 * Converts the FHANDLERCFG column of t_wf_jobrecord to NCLOB on every database route that is
 * neither a workflow route nor shares a database with one. beforeExecuteSql walks the routes from
 * getAllDBRoutes, filters them against the workflow route keys, and calls alterTableField for each
 * remaining route while writing progress and errors into one text log. alterTableField rebuilds
 * the column through a temporary column, running six statements in one new transaction. A failure
 * on one route marks the whole result unsuccessful but does not stop the loop over the other
 * routes.
 */
package kd.bos.workflow.upgrade;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.workflow.engine.WfUtils;

/**
 * 将非工作流库中job表的HandlerCfg字段改为NCLOB类型
 */
public class AlterJobRecordFieldServiceImpl extends AbstractJobRecordUpgradeService {
	/**
	 * The six statements must run in this order: copy the data to a temporary NCLOB column, drop
	 * FHANDLERCFG and re-add it as NCLOB, copy the data back, then drop the temporary column; any
	 * other order would lose the column's values.
	 */
	private static final String ALTER_SQL_1 = "ALTER TABLE t_wf_jobrecord ADD FHANDLERCFGTEMP NCLOB; ";// 添加临时FHANDLERCFG字段
	private static final String ALTER_SQL_2 = "UPDATE t_wf_jobrecord SET FHANDLERCFGTEMP = FHANDLERCFG;";// 备份原来的HandlerCfg字段数据到临时字段
	private static final String ALTER_SQL_3 = "ALTER TABLE t_wf_jobrecord DROP COLUMN FHANDLERCFG; ";// 删除原来的HandlerCfg字段
	private static final String ALTER_SQL_4 = "ALTER TABLE t_wf_jobrecord ADD FHANDLERCFG NCLOB; ";// 添加FHANDLERCFG字段
	private static final String ALTER_SQL_5 = "UPDATE t_wf_jobrecord SET FHANDLERCFG = FHANDLERCFGTEMP; ";// 恢复数据到HandlerCfg字段
	private static final String ALTER_SQL_6 = "ALTER TABLE t_wf_jobrecord DROP COLUMN FHANDLERCFGTEMP; ";// 删除临时字段

	@Override
	public Map<String, Object> beforeExecuteSql(String ver, String iteration, String dbKey, String sqlFileName) {
		Map<String, Object> resultMap = new HashMap<String, Object>();
		Set<String> wfRouteKeys = getWorkflowRouteKeys();
		List<DBRouteInfo> dbRoutes = getAllDBRoutes();
		StringBuilder sb = new StringBuilder("start...");
		boolean success = true;
		// Each route is handled on its own, and an exception on one is caught below so the
		// remaining routes are still processed.
		for (DBRouteInfo routeInfo : dbRoutes) {
			String key = routeInfo.getInsid();
			List<String> routeKeys = routeInfo.getRouteKeys();
			try {
				DBRoute dbRoute = routeInfo.getDbRoute();
				if (dbRoute == null) {
					log.debug("dbRoute is null!");
					continue;
				}
				// The lowercase key is what gets matched against the workflow route keys and
				// passed to the same-database check.
				String route = dbRoute.getRouteKey().toLowerCase();
				// 跳过工作流DB
				if (wfRouteKeys.contains(route)) {
					continue;
				}
				// 跳过和工作流同库的db
				if (isSameDatabaseWithWorkflow(wfRouteKeys, route)) {
					continue;
				}
				sb.append(key).append(routeKeys).append(" begin! ");
				alterTableField(routeInfo);
				sb.append(key).append(routeKeys).append(" end! ");
			} catch (Exception e) {
				// One failed route turns the overall result to unsuccessful, and its stack trace
				// is appended to the log text after its route keys.
				success = false;
				String err = WfUtils.getExceptionStacktrace(e);
				sb.append(key).append(routeKeys).append(" alter failed! ").append(err);
				log.debug(String.format("%s alter failed! %s", routeKeys, err));
			}
		}
		sb.append("finish...");
		wrapResultMap(resultMap, success, "", "", sb.toString());
		return resultMap;
	}

	/**
	 * Returns true at the first workflow route that shares a database with route; an empty key set
	 * yields false.
	 */
	private boolean isSameDatabaseWithWorkflow(Set<String> wfRouteKeys, String route) {
		for (String wfRoute : wfRouteKeys) {
			if (DB.isUseTheSameDatabase(new String[] { route, wfRoute })) {
				log.debug(String.format("%s and %s in the same database", route, wfRoute));
				return true;
			}
		}
		return false;
	}

	private void alterTableField(DBRouteInfo routeInfo) {
		DBRoute dbRoute = routeInfo.getDbRoute();
		// When the table is absent the route is only logged and nothing is altered.
		boolean existTable = isExistTable(dbRoute, TABLE_NAME);
		if (existTable) {
			// All six statements share one new transaction; on an exception it is marked for
			// rollback, ended in finally, and the exception is rethrown to the per-route handler
			// in beforeExecuteSql.
			TXHandle h = TX.beginNew();
			try {
				DB.execute(dbRoute, ALTER_SQL_1);// 添加临时字段
				DB.execute(dbRoute, ALTER_SQL_2);// 复制数据到临时字段
				DB.execute(dbRoute, ALTER_SQL_3);// 删除原字段
				DB.execute(dbRoute, ALTER_SQL_4);// 添加新字段
				DB.execute(dbRoute, ALTER_SQL_5);// 复制数据到新添加字段
				DB.execute(dbRoute, ALTER_SQL_6);// 删除临时字段
			} catch (Exception e) {
				h.markRollback();
				throw e;
			} finally {
				h.end();
			}
		} else
			log.debug(String.format("%s %s 库中不存在 %s！", routeInfo.getInsid(), routeInfo.getRouteKeys(), TABLE_NAME));
	}

}
