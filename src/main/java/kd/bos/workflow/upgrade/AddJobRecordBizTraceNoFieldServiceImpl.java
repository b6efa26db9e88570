/*
 * Adds the FBIZTRACENO column to t_wf_jobrecord on each database of the account that is not a
 * workflow route. beforeExecuteSql walks the deduplicated routes from the base class and calls
 * addBizTraceNoField for each one. A failure on one route is recorded in the trace and the loop
 * goes on to the next. The returned map reports success false if any route failed and carries the
 * progress trace.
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
 * 给t_wf_jobrecord表添加业务追踪号字段
 */
public class AddJobRecordBizTraceNoFieldServiceImpl extends AbstractJobRecordUpgradeService {

	private static final String FIELD_BIZTRACENO = "FBIZTRACENO";
	/**
	 * The KSQL_USERCOLUMNS check makes a rerun harmless once the column exists. The single-space
	 * default lets NOT NULL hold for rows already in the table.
	 */
	private static final String SQL = String.format(
			"IF NOT EXISTS (SELECT 1 FROM KSQL_USERCOLUMNS WHERE KSQL_COL_TABNAME = '%s' "
			+ "AND KSQL_COL_NAME ='%s') ALTER TABLE %s ADD (%s VARCHAR(255) DEFAULT ' ' NOT NULL );",
			TABLE_NAME, FIELD_BIZTRACENO, TABLE_NAME, FIELD_BIZTRACENO);

	@Override
	public Map<String, Object> beforeExecuteSql(String ver, String iteration, String dbKey, String sqlFileName) {
		
		Map<String, Object> resultMap = new HashMap<>();//返回对象
		Set<String> wfRouteKeys = getWorkflowRouteKeys();//流程路由
		List<DBRouteInfo> dbRoutes = getAllDBRoutes();//所有路由
		StringBuilder sb = new StringBuilder("start...");
		boolean success = true;
		for(DBRouteInfo routeInfo : dbRoutes) {
			String key = routeInfo.getInsid();
			List<String> routeKeys = routeInfo.getRouteKeys();
			try {
				DBRoute dbRoute = routeInfo.getDbRoute();
				if(null == dbRoute) {
					log.debug("dbRoute is null!");
					continue;//下一个数据库
				}
				// Only the key the DBRoute was built from is compared, so a database first reached
				// through "wf" is skipped even if other keys share it.
				if(wfRouteKeys.contains(dbRoute.getRouteKey().toLowerCase())) {
					//流程路由全部忽略
					continue;
				}
				sb.append(key).append(routeKeys).append(" begin! ");
				addBizTraceNoField(routeInfo);
				sb.append(key).append(routeKeys).append(" end! ");
			} catch (Exception e) {
				success = false;
				String err = WfUtils.getExceptionStacktrace(e);
				sb.append(key).append(routeKeys).append(" alter failed! ").append(err);
				log.debug(String.format("%s alter failed! %s", routeKeys, err));
			}
		}
		sb.append("finish...");
		// The progress trace is returned in the errorInfo slot whether or not any route failed.
		wrapResultMap(resultMap, success, "", "", sb.toString());

        return resultMap;
	}
	
	/**
	 * Each route gets its own new transaction, which is marked for rollback and the error rethrown
	 * so beforeExecuteSql can record that route as failed. A missing table is only logged and
	 * counts as success.
	 */
	protected void addBizTraceNoField(DBRouteInfo routeInfo) {
		DBRoute dbRoute = routeInfo.getDbRoute();
		boolean existTable = isExistTable(dbRoute, TABLE_NAME);
		if(existTable) {
			// 字段
			TXHandle h = TX.beginNew();
			try {
				DB.execute(dbRoute, SQL, new Object[0]);
			} catch (Exception e) {
				h.markRollback();
				throw e;
			} finally {
				h.end();
			}
		} else {
			log.debug(String.format("%s %s 库中不存在 %s！", routeInfo.getInsid(), routeInfo.getRouteKeys(), TABLE_NAME));
		}
	}
}
