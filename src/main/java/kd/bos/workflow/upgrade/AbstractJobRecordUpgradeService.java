/*
 * Shared base for upgrade steps that change t_wf_jobrecord across the databases of the current
 * request's account. getAllDBRoutes groups the account's database instances by physical connection
 * so each database is visited once. getWorkflowRouteKeys names the routes subclasses skip, and the
 * existence checks let a subclass decide whether to touch a route. Results go back as a map built
 * by wrapResultMap.
 */
package kd.bos.workflow.upgrade;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.dc.api.model.Account;
import kd.bos.dc.api.model.DBInstance;
import kd.bos.dc.utils.AccountUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.workflow.engine.WfUtils;

public abstract class AbstractJobRecordUpgradeService implements IUpgradeService {
	
	protected Log log = LogFactory.getLog(getClass());
	
	protected static final String TABLE_NAME = "t_wf_jobrecord";

	/**
	 * The post-SQL hook always reports success; subclasses do their real work before the SQL runs.
	 */
	public Map<String, Object> afterExecuteSql(String ver, String iteration, String dbKey, String sqlFileName) {
		Map<String, Object> resultMap = new HashMap<>();
		wrapResultMap(resultMap, true, "", "", "success");
		return resultMap;
	}
	
	/**
	 * Inside this method the parameter named log hides the log field.
	 */
	protected Map<String, Object> wrapResultMap(Map<String, Object> resultMap, boolean success, String log, String el, String errorInfo){
		resultMap.put("success", success);
		resultMap.put("log", log);
		resultMap.put("el", el);
		resultMap.put("errorInfo", errorInfo);
		return resultMap;
	}
	
	/**
	 * Keys are lowercase; callers lowercase a route key before testing it against this set.
	 */
	protected Set<String> getWorkflowRouteKeys() {
		Set<String> wfRouteKeys = new HashSet<>();
		wfRouteKeys.add("wftask");
		wfRouteKeys.add("wfs");
		wfRouteKeys.add("wf");
		return wfRouteKeys;
	}
	
	/**
	 * The returned list keeps the order in which each distinct connection was first seen among the
	 * account's instances.
	 */
	protected List<DBRouteInfo> getAllDBRoutes(){
		List<DBRouteInfo> dbRoutes = new ArrayList<>();
		Map<String, DBRouteInfo> routeMap = new HashMap<>();
		Account account = AccountUtils.getAccountById(RequestContext.get().getAccountId());
		List<DBInstance> dbs = account.getDBInstanceList();
		DBRouteInfo routeInfo = null;
		for(DBInstance dbInstance : dbs){
			String routeKey = dbInstance.getRouteKey();
			// Instances that share type, address, port, instance and user get the same insid and
			// collapse into one DBRouteInfo.
			String insid = String.format("%s.%s.%s.%s.%s", dbInstance.getDbtype(), dbInstance.getDbip(), dbInstance.getDbport(), dbInstance.getDBInsatnce(), dbInstance.getDbuser());
			routeInfo = routeMap.get(insid);
			if(routeInfo == null) {
				// The DBRoute is built from the first route key seen for this connection; later
				// instances on the same connection only add their keys.
				routeInfo = new DBRouteInfo(insid, dbInstance.getDbtype(), new DBRoute(routeKey));
				routeMap.put(insid, routeInfo);
				dbRoutes.add(routeInfo);
			}
			// Runs for the first instance as well, so the key list includes the key the DBRoute
			// was built from.
			routeInfo.getRouteKeys().add(routeKey);
		}
		return dbRoutes;
	}
	
	/**
	 * Failures are logged with their stack trace and rethrown, so the caller still receives the
	 * original exception.
	 */
	protected boolean isExistTable(DBRoute dbRoute, String tableName) {
		boolean existTable =false;
		try {
			existTable = DB.exitsTable(dbRoute, tableName);
		} catch (Exception e) {
			log.error(WfUtils.getExceptionStacktrace(e));
			throw e;
		}
		return existTable;
	}
	
	/**
	 * Returns a three-way code: 0 when the index is absent, 1 when it exists, 2 when the check
	 * itself failed; that failure is logged, not rethrown.
	 */
	protected int exitsIndex(DBRoute dbRoute, String tableName, String indexName) {
		int existIndex = 0;
		try {
			if(DB.exitsIndex(dbRoute, tableName, indexName)){
				existIndex = 1;
			}
		} catch (Exception e) {
			existIndex=2;
			log.error(WfUtils.getExceptionStacktrace(e));
		}
		return existIndex;
	}
}
