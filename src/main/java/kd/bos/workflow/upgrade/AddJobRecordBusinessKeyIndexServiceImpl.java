/*
 * Creates the IDX_WF_JOBREC_BUSKEY index on FBUSINESSKEY of t_wf_jobrecord on each database of the
 * account that is not a workflow route. beforeExecuteSql loops over the base class's deduplicated
 * routes and calls addBusinessKeyIndex for each one. Per-route exceptions are caught, appended to
 * the trace and mark the overall result as failed without stopping the loop. The map returned
 * holds that flag and the trace.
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
 * 给t_wf_jobrecord表添加索引——业务主键
 */
public class AddJobRecordBusinessKeyIndexServiceImpl extends AbstractJobRecordUpgradeService {

	private static final String IDX_WF_JOBREC_BUSKEY = "IDX_WF_JOBREC_BUSKEY";
	private static final String FBUSINESSKEY = "FBUSINESSKEY";
	/**
	 * The guard looks the index up by name alone, not by table, so any existing index with this
	 * name on that database stops the creation. A rerun therefore changes nothing.
	 */
	private static final String SQL = String.format(
			"IF NOT EXISTS (SELECT 1 FROM KSQL_INDEXES WHERE KSQL_INDNAME = '%s') "
			+ "CREATE INDEX %s ON %s ( %s );", 
			IDX_WF_JOBREC_BUSKEY, IDX_WF_JOBREC_BUSKEY, TABLE_NAME, FBUSINESSKEY);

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
				// Lowercasing matches the all-lowercase set, so a route key such as "WF" is also
				// skipped.
				if(wfRouteKeys.contains(dbRoute.getRouteKey().toLowerCase())) {
					//流程路由全部忽略
					continue;
				}
				sb.append(key).append(routeKeys).append(" begin! ");
				addBusinessKeyIndex(routeInfo);
				sb.append(key).append(routeKeys).append(" end! ");
			} catch (Exception e) {
				success = false;
				String err = WfUtils.getExceptionStacktrace(e);
				sb.append(key).append(routeKeys).append(" alter failed! ").append(err);
				log.debug(String.format("%s alter failed! %s", routeKeys, err));
			}
		}
		sb.append("finish...");
		// Success stays true only if every visited route finished without an exception; skipped
		// routes do not affect it.
		wrapResultMap(resultMap, success, "", "", sb.toString());

        return resultMap;
	}
	
	/**
	 * The table check comes first, so a database without t_wf_jobrecord is logged and left alone.
	 * The DDL runs in a fresh transaction that is marked for rollback and rethrown on error.
	 */
	protected void addBusinessKeyIndex(DBRouteInfo routeInfo) {
		DBRoute dbRoute = routeInfo.getDbRoute();
		boolean existTable = isExistTable(dbRoute, TABLE_NAME);
		if(existTable) {
			// 索引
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
