/*
 * Adds two NOT NULL columns, FORGUNITID as BIGINT and FORGVIEWID as VARCHAR(50), to the TABLE_NAME
 * table on each eligible database route before the upgrade's SQL file runs. beforeExecuteSql walks
 * the routes, skipping null routes and those whose lowercased key is in the workflow route key
 * set, and calls addOrgFields for each remaining route. A failure on one route clears the success
 * flag and is recorded in the returned text, and the loop continues.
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

public class AddJobRecordOrgFieldsServiceImpl extends AbstractJobRecordUpgradeService {

    private static final String FIELD_ORGUNITID = "FORGUNITID";
    private static final String FIELD_ORGVIEWID = "FORGVIEWID";


    /**
     * The guard checks KSQL_USERCOLUMNS by table and column name, so a rerun skips columns that
     * were already added. The defaults 0 and a single space let NOT NULL columns be added to a
     * table that already holds rows.
     */
    private static final String SQL1 = String.format("IF NOT EXISTS (SELECT 1 FROM KSQL_USERCOLUMNS WHERE KSQL_COL_TABNAME = '%s' AND KSQL_COL_NAME ='%s') ALTER TABLE %s ADD (%s BIGINT DEFAULT 0 NOT NULL );", TABLE_NAME, FIELD_ORGUNITID, TABLE_NAME, FIELD_ORGUNITID);
    private static final String SQL2 = String.format("IF NOT EXISTS (SELECT 1 FROM KSQL_USERCOLUMNS WHERE KSQL_COL_TABNAME = '%s' AND KSQL_COL_NAME ='%s') ALTER TABLE %s ADD (%s VARCHAR(50) DEFAULT ' ' NOT NULL );", TABLE_NAME, FIELD_ORGVIEWID, TABLE_NAME, FIELD_ORGVIEWID);

    @Override
    public Map<String, Object> beforeExecuteSql(String ver, String iteration, String dbKey, String sqlFileName) {
        Map<String, Object> resultMap = new HashMap<>();
        Set<String> wfRouteKeys = getWorkflowRouteKeys();
        List<DBRouteInfo> dbRoutes = getAllDBRoutes();
        StringBuilder sb = new StringBuilder("start...");
        boolean success = true;
        for (DBRouteInfo routeInfo : dbRoutes) {
            String key = routeInfo.getInsid();
            List<String> routeKeys = routeInfo.getRouteKeys();
            try {
                DBRoute dbRoute = routeInfo.getDbRoute();
                if (dbRoute == null){
                    log.debug("dbRoute is null!");
                    continue;
                }
                // The route key is lowercased before the lookup, so the set must hold lowercase
                // keys for a route to be skipped.
                if(wfRouteKeys.contains(dbRoute.getRouteKey().toLowerCase())){
                    continue;
                }
                sb.append(key).append(routeKeys).append(" begin! ");
                addOrgFields(routeInfo);
                sb.append(key).append(routeKeys).append(" end! ");
            } catch (Exception e) {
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
     * Both ALTER statements share one new transaction. If either throws, the transaction is marked
     * for rollback and the exception goes back to beforeExecuteSql. A missing table is only
     * logged.
     */
    protected void addOrgFields(DBRouteInfo routeInfo) {
        DBRoute dbRoute = routeInfo.getDbRoute();
        boolean existTable = isExistTable(dbRoute, TABLE_NAME);
        if (existTable) {
            TXHandle h = TX.beginNew();
            try {
                DB.execute(dbRoute, SQL1);
                DB.execute(dbRoute, SQL2);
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
