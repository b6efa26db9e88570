/*
 * Creates a fixed set of indexes on the t_evt_jobrecord and t_wf_jobrecord tables of every
 * eligible database route, before the upgrade's SQL file runs. beforeExecuteSql walks the routes
 * and, for each one, calls addEvtIndex and then addWfIndex. Each of those checks that its table
 * exists, opens its own new transaction, and issues guarded CREATE INDEX statements only for
 * indexes that exitsIndex reports as absent. A failure on one route is written into the progress
 * text and clears the success flag, but the loop moves on to the next route. Every statement is
 * built once into a static string, so the names and column lists here decide exactly what gets
 * created.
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
 * 作业表 添加索引
 */
public class AddJobRecordLockTimeIndexServiceImpl extends AbstractJobRecordUpgradeService {

    /**
     * Index names for t_evt_jobrecord. Each name is passed to exitsIndex and also used in its
     * statement's guard and CREATE clause, so changing it here changes all three together.
     */
    private static final String IDX_EVT_JOBRECORD_LOCKSTATE = "IDX_EVT_JOBRECORD_LOCKSTATE";
    private static final String IDX_EVT_JOBREC_BUSKEY_STATE = "IDX_EVT_JOBREC_BUSKEY_STATE";
    private static final String IDX_EVT_JOBRECORD_CREATEDATE = "IDX_EVT_JOBRECORD_CREATEDATE";
    private static final String IDX_EVT_JOBRECORD_HANDTYPE = "IDX_EVT_JOBRECORD_HANDTYPE";
    private static final String IDX_EVT_JOBRECORD_ROOTEVTID = "IDX_EVT_JOBRECORD_ROOTEVTID";
    private static final String IDX_EVT_JOBRECORD_ROOTJOBID = "IDX_EVT_JOBRECORD_ROOTJOBID";
    private static final String IDX_EVT_JOBRECORD_ROOTTRACE = "IDX_EVT_JOBRECORD_ROOTTRACE";

    /**
     * The wf index names carry their own prefix. The SQL guard looks up KSQL_INDEXES by index name
     * alone, not by table, so a same-named index on another table would stop a create from
     * running.
     */
    private static final String IDX_WF_JOBRECORD_LOCKSTATE = "IDX_WF_JOBRECORD_LOCKSTATE";
    private static final String IDX_WF_JOBREC_BUSKEY_STATE = "IDX_WF_JOBREC_BUSKEY_STATE";
    private static final String IDX_WF_JOBRECORD_EXECUTION = "IDX_WF_JOBRECORD_EXECUTION";
    private static final String IDX_WF_JOBRECORD_HANDLERTYPE = "IDX_WF_JOBRECORD_HANDLERTYPE";
    private static final String IDX_WF_JOBRECORD_PROCDEF = "IDX_WF_JOBRECORD_PROCDEF";
    private static final String IDX_WF_JOBRECORD_PROCINST = "IDX_WF_JOBRECORD_PROCINST";
    private static final String IDX_WF_JOBRECORD_ROOTJOBID = "IDX_WF_JOBRECORD_ROOTJOBID";

    /**
     * Column lists are pasted verbatim inside the CREATE INDEX parentheses. The comma-separated
     * values make LOCKTIME and BUSINESSKEY composite indexes with FSTATE as the second key, and
     * both lists are used for both tables.
     */
    private static final String LOCKTIME = "FLOCKEXPTIME,FSTATE";
    private static final String BUSINESSKEY = "FBUSINESSKEY,FSTATE";
    private static final String CREATEDATE = "FCREATEDATE";
    private static final String HANDLERTYPE = "FHANDLERTYPE";
    private static final String ROOTEVENTINSTID = "FROOTEVENTINSTID";
    /**
     * FROOTJOBID and ROOTJOBID hold the same column name. The first feeds the evt root-job index
     * and the second feeds the wf one.
     */
    private static final String FROOTJOBID = "FROOTJOBID";
    private static final String FROOTTRACENO = "FROOTTRACENO";
    private static final String EXECUTIONID = "FEXECUTIONID";
    private static final String PROCDEFID = "FPROCDEFID";
    private static final String PROCESSINSTANCEID = "FPROCESSINSTANCEID";
    private static final String ROOTJOBID = "FROOTJOBID";

    private static final String EVTJOBRECORD = "t_evt_jobrecord";
    private static final String WFJOBRECORD = "t_wf_jobrecord";

    //evt
    private static final String SQLEVT = String.format("IF NOT EXISTS (SELECT 1 FROM KSQL_INDEXES WHERE KSQL_INDNAME = '%s') CREATE INDEX %s ON %s ( %s );", IDX_EVT_JOBRECORD_LOCKSTATE, IDX_EVT_JOBRECORD_LOCKSTATE, EVTJOBRECORD, LOCKTIME);
    /**
     * Every statement follows one template. SQLEVT, for example, expands to IF NOT EXISTS (SELECT
     * 1 FROM KSQL_INDEXES WHERE KSQL_INDNAME = 'IDX_EVT_JOBRECORD_LOCKSTATE') CREATE INDEX
     * IDX_EVT_JOBRECORD_LOCKSTATE ON t_evt_jobrecord ( FLOCKEXPTIME,FSTATE ); so the database
     * checks for the index again even after exitsIndex has reported it absent.
     */
    private static final String SQLEVT1 = String.format("IF NOT EXISTS (SELECT 1 FROM KSQL_INDEXES WHERE KSQL_INDNAME = '%s') CREATE INDEX %s ON %s ( %s );", IDX_EVT_JOBREC_BUSKEY_STATE, IDX_EVT_JOBREC_BUSKEY_STATE, EVTJOBRECORD, BUSINESSKEY);
    private static final String SQLEVT2 = String.format("IF NOT EXISTS (SELECT 1 FROM KSQL_INDEXES WHERE KSQL_INDNAME = '%s') CREATE INDEX %s ON %s ( %s );", IDX_EVT_JOBRECORD_CREATEDATE, IDX_EVT_JOBRECORD_CREATEDATE, EVTJOBRECORD, CREATEDATE);
    private static final String SQLEVT3 = String.format("IF NOT EXISTS (SELECT 1 FROM KSQL_INDEXES WHERE KSQL_INDNAME = '%s') CREATE INDEX %s ON %s ( %s );", IDX_EVT_JOBRECORD_HANDTYPE, IDX_EVT_JOBRECORD_HANDTYPE, EVTJOBRECORD, HANDLERTYPE);
    private static final String SQLEVT4 = String.format("IF NOT EXISTS (SELECT 1 FROM KSQL_INDEXES WHERE KSQL_INDNAME = '%s') CREATE INDEX %s ON %s ( %s );", IDX_EVT_JOBRECORD_ROOTEVTID, IDX_EVT_JOBRECORD_ROOTEVTID, EVTJOBRECORD, ROOTEVENTINSTID);
    private static final String SQLEVT5 = String.format("IF NOT EXISTS (SELECT 1 FROM KSQL_INDEXES WHERE KSQL_INDNAME = '%s') CREATE INDEX %s ON %s ( %s );", IDX_EVT_JOBRECORD_ROOTJOBID, IDX_EVT_JOBRECORD_ROOTJOBID, EVTJOBRECORD, FROOTJOBID);
    private static final String SQLEVT6 = String.format("IF NOT EXISTS (SELECT 1 FROM KSQL_INDEXES WHERE KSQL_INDNAME = '%s') CREATE INDEX %s ON %s ( %s );", IDX_EVT_JOBRECORD_ROOTTRACE, IDX_EVT_JOBRECORD_ROOTTRACE, EVTJOBRECORD, FROOTTRACENO);

    //wf
    private static final String SQLWF = String.format("IF NOT EXISTS (SELECT 1 FROM KSQL_INDEXES WHERE KSQL_INDNAME = '%s') CREATE INDEX %s ON %s ( %s );", IDX_WF_JOBRECORD_LOCKSTATE, IDX_WF_JOBRECORD_LOCKSTATE, WFJOBRECORD, LOCKTIME);
    /**
     * The wf statements use the same template against t_wf_jobrecord. Only the wf table gets the
     * execution, process definition and process instance column indexes.
     */
    private static final String SQLWF1 = String.format("IF NOT EXISTS (SELECT 1 FROM KSQL_INDEXES WHERE KSQL_INDNAME = '%s') CREATE INDEX %s ON %s ( %s );", IDX_WF_JOBREC_BUSKEY_STATE, IDX_WF_JOBREC_BUSKEY_STATE, WFJOBRECORD, BUSINESSKEY);
    private static final String SQLWF2 = String.format("IF NOT EXISTS (SELECT 1 FROM KSQL_INDEXES WHERE KSQL_INDNAME = '%s') CREATE INDEX %s ON %s ( %s );", IDX_WF_JOBRECORD_EXECUTION, IDX_WF_JOBRECORD_EXECUTION, WFJOBRECORD, EXECUTIONID);
    private static final String SQLWF3 = String.format("IF NOT EXISTS (SELECT 1 FROM KSQL_INDEXES WHERE KSQL_INDNAME = '%s') CREATE INDEX %s ON %s ( %s );", IDX_WF_JOBRECORD_HANDLERTYPE, IDX_WF_JOBRECORD_HANDLERTYPE, WFJOBRECORD, HANDLERTYPE);
    private static final String SQLWF4 = String.format("IF NOT EXISTS (SELECT 1 FROM KSQL_INDEXES WHERE KSQL_INDNAME = '%s') CREATE INDEX %s ON %s ( %s );", IDX_WF_JOBRECORD_PROCDEF, IDX_WF_JOBRECORD_PROCDEF, WFJOBRECORD, PROCDEFID);
    private static final String SQLWF5 = String.format("IF NOT EXISTS (SELECT 1 FROM KSQL_INDEXES WHERE KSQL_INDNAME = '%s') CREATE INDEX %s ON %s ( %s );", IDX_WF_JOBRECORD_PROCINST, IDX_WF_JOBRECORD_PROCINST, WFJOBRECORD, PROCESSINSTANCEID);
    private static final String SQLWF6 = String.format("IF NOT EXISTS (SELECT 1 FROM KSQL_INDEXES WHERE KSQL_INDNAME = '%s') CREATE INDEX %s ON %s ( %s );", IDX_WF_JOBRECORD_ROOTJOBID, IDX_WF_JOBRECORD_ROOTJOBID, WFJOBRECORD, ROOTJOBID);

    /**
     * Drops an index named IDX_EVT_JOBRECORD_ROOTEV if it exists. addEvtIndex runs this before any
     * create step. That name differs from IDX_EVT_JOBRECORD_ROOTEVTID, which is created later on
     * FROOTEVENTINSTID.
     */
    private static final String SQLEVTFIX = "IF EXISTS (SELECT 1 FROM KSQL_INDEXES WHERE KSQL_INDNAME = 'IDX_EVT_JOBRECORD_ROOTEV') DROP INDEX T_EVT_JOBRECORD.IDX_EVT_JOBRECORD_ROOTEV;";


    /**
     * The returned map is filled by wrapResultMap with one success flag for all routes together
     * and the accumulated progress text.
     */
    @Override
    public Map<String, Object> beforeExecuteSql(String ver, String iteration, String dbKey, String sqlFileName) {
        Map<String, Object> resultMap = new HashMap<>();
        // Any route whose lowercased key is in this set is skipped entirely and gets none of these
        // indexes.
        Set<String> wfRouteKeys = getWorkflowRouteKeys();
        List<DBRouteInfo> dbRoutes = getAllDBRoutes();
        StringBuilder sb = new StringBuilder("start...");
        boolean success = true;
        for (DBRouteInfo routeInfo : dbRoutes) {
            String key = routeInfo.getInsid();
            List<String> routeKeys = routeInfo.getRouteKeys();
            try {
                DBRoute dbRoute = routeInfo.getDbRoute();
                // A route without a DBRoute is skipped with only a debug log and does not count as
                // a failure.
                if (dbRoute == null) {
                    log.debug("dbRoute is null!");
                    continue;
                }
                // The route key is lowercased before the lookup, so the set must hold lowercase
                // entries for a route to match.
                if (wfRouteKeys.contains(dbRoute.getRouteKey().toLowerCase())) {
                    continue;
                }
                // Begin and end markers bracket each route in the progress text. A begin with no
                // matching end shows the route where an exception stopped the work.
                sb.append(key).append(routeKeys).append(" begin! ");
                // addEvtIndex runs first. If it throws, addWfIndex is not reached for this route.
                // Each call ends its own transaction before returning.
                addEvtIndex(routeInfo);
                addWfIndex(routeInfo);
                sb.append(key).append(routeKeys).append(" end! ");
            } catch (Exception e) {
                // An exception on one route makes success false for the whole run, but the loop
                // continues so later routes are still processed. The full stack trace goes into
                // the returned text.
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

    /***
     * evt
     * @param routeInfo
     */
    protected void addEvtIndex(DBRouteInfo routeInfo) {
        // A missing table is a normal skip, not an error: the method logs and returns before any
        // transaction is opened.
        DBRoute dbRoute = routeInfo.getDbRoute();
        boolean existTable = isExistTable(dbRoute, EVTJOBRECORD);
        if (!existTable) {
            log.debug(String.format("%1$s %2$s 库中不存在 %3$s。", routeInfo.getInsid(), routeInfo.getRouteKeys(), EVTJOBRECORD));
            return;
        }
        // One new transaction wraps the drop and all seven creates. The catch marks it for
        // rollback and rethrows so beforeExecuteSql records the failure, and finally always ends
        // the handle.
        TXHandle h = TX.beginNew();
        try {
            // The drop runs only when exitsIndex returns exactly 1, while each create below runs
            // only on exactly 0. Any other return value from a create check is treated as already
            // present and only logged.
            if (exitsIndex(dbRoute, EVTJOBRECORD, "IDX_EVT_JOBRECORD_ROOTEV") == 1) {
                DB.execute(dbRoute, SQLEVTFIX);
            }
            // Each of the seven blocks repeats check-then-create. Adding an index means adding a
            // name constant, a SQL constant and another block in this sequence.
            if (exitsIndex(dbRoute, EVTJOBRECORD, IDX_EVT_JOBRECORD_LOCKSTATE) == 0) {
                DB.execute(dbRoute, SQLEVT);
            } else {
                log.debug(String.format("%1$s %2$s 库中 %3$s 表 已存在索引%4$s。", routeInfo.getInsid(), routeInfo.getRouteKeys(), EVTJOBRECORD, IDX_EVT_JOBRECORD_LOCKSTATE));
            }
            if (exitsIndex(dbRoute, EVTJOBRECORD, IDX_EVT_JOBREC_BUSKEY_STATE) == 0) {
                DB.execute(dbRoute, SQLEVT1);
            } else {
                log.debug(String.format("%1$s %2$s 库中 %3$s 表 已存在索引%4$s。", routeInfo.getInsid(), routeInfo.getRouteKeys(), EVTJOBRECORD, IDX_EVT_JOBREC_BUSKEY_STATE));
            }
            if (exitsIndex(dbRoute, EVTJOBRECORD, IDX_EVT_JOBRECORD_CREATEDATE) == 0) {
                DB.execute(dbRoute, SQLEVT2);
            } else {
                log.debug(String.format("%1$s %2$s 库中 %3$s 表 已存在索引%4$s。", routeInfo.getInsid(), routeInfo.getRouteKeys(), EVTJOBRECORD, IDX_EVT_JOBRECORD_CREATEDATE));
            }
            if (exitsIndex(dbRoute, EVTJOBRECORD, IDX_EVT_JOBRECORD_HANDTYPE) == 0) {
                DB.execute(dbRoute, SQLEVT3);
            } else {
                log.debug(String.format("%1$s %2$s 库中 %3$s 表 已存在索引%4$s。", routeInfo.getInsid(), routeInfo.getRouteKeys(), EVTJOBRECORD, IDX_EVT_JOBRECORD_HANDTYPE));
            }
            if (exitsIndex(dbRoute, EVTJOBRECORD, IDX_EVT_JOBRECORD_ROOTEVTID) == 0) {
                DB.execute(dbRoute, SQLEVT4);
            } else {
                log.debug(String.format("%1$s %2$s 库中 %3$s 表 已存在索引%4$s。", routeInfo.getInsid(), routeInfo.getRouteKeys(), EVTJOBRECORD, IDX_EVT_JOBRECORD_ROOTEVTID));
            }
            if (exitsIndex(dbRoute, EVTJOBRECORD, IDX_EVT_JOBRECORD_ROOTJOBID) == 0) {
                DB.execute(dbRoute, SQLEVT5);
            } else {
                log.debug(String.format("%1$s %2$s 库中 %3$s 表 已存在索引%4$s。", routeInfo.getInsid(), routeInfo.getRouteKeys(), EVTJOBRECORD, IDX_EVT_JOBRECORD_ROOTJOBID));
            }
            if (exitsIndex(dbRoute, EVTJOBRECORD, IDX_EVT_JOBRECORD_ROOTTRACE) == 0) {
                DB.execute(dbRoute, SQLEVT6);
            } else {
                log.debug(String.format("%1$s %2$s 库中 %3$s 表 已存在索引%4$s。", routeInfo.getInsid(), routeInfo.getRouteKeys(), EVTJOBRECORD, IDX_EVT_JOBRECORD_ROOTTRACE));
            }
        } catch (Exception e) {
            h.markRollback();
            throw e;
        } finally {
            h.end();
        }
    }

    /***
     *
     * wf
     * @param routeInfo
     */
    protected void addWfIndex(DBRouteInfo routeInfo) {
        // Mirrors addEvtIndex for t_wf_jobrecord but has no drop step. A missing table is logged
        // and the method returns without opening a transaction.
        DBRoute dbRoute = routeInfo.getDbRoute();
        boolean existTable = isExistTable(dbRoute, WFJOBRECORD);
        if (!existTable) {
            log.debug(String.format("%1$s %2$s 库中不存在 %3$s。", routeInfo.getInsid(), routeInfo.getRouteKeys(), WFJOBRECORD));
            return;
        }
        // All seven guarded creates share this new transaction. A failure marks it for rollback
        // and the exception goes back to beforeExecuteSql.
        TXHandle h = TX.beginNew();
        try {
            // Only a return of 0 from exitsIndex triggers the CREATE. Any other value is logged as
            // an existing index.
            if (exitsIndex(dbRoute, WFJOBRECORD, IDX_WF_JOBRECORD_LOCKSTATE) == 0) {
                DB.execute(dbRoute, SQLWF);
            } else {
                log.debug(String.format("%1$s %2$s 库中 %3$s 表 已存在索引%4$s。", routeInfo.getInsid(), routeInfo.getRouteKeys(), WFJOBRECORD, IDX_WF_JOBRECORD_LOCKSTATE));
            }
            if (exitsIndex(dbRoute, WFJOBRECORD, IDX_WF_JOBREC_BUSKEY_STATE) == 0) {
                DB.execute(dbRoute, SQLWF1);
            } else {
                log.debug(String.format("%1$s %2$s 库中 %3$s 表 已存在索引%4$s。", routeInfo.getInsid(), routeInfo.getRouteKeys(), WFJOBRECORD, IDX_WF_JOBREC_BUSKEY_STATE));
            }
            if (exitsIndex(dbRoute, WFJOBRECORD, IDX_WF_JOBRECORD_EXECUTION) == 0) {
                DB.execute(dbRoute, SQLWF2);
            } else {
                log.debug(String.format("%1$s %2$s 库中 %3$s 表 已存在索引%4$s。", routeInfo.getInsid(), routeInfo.getRouteKeys(), WFJOBRECORD, IDX_WF_JOBRECORD_EXECUTION));
            }
            if (exitsIndex(dbRoute, WFJOBRECORD, IDX_WF_JOBRECORD_HANDLERTYPE) == 0) {
                DB.execute(dbRoute, SQLWF3);
            } else {
                log.debug(String.format("%1$s %2$s 库中 %3$s 表 已存在索引%4$s。", routeInfo.getInsid(), routeInfo.getRouteKeys(), WFJOBRECORD, IDX_WF_JOBRECORD_HANDLERTYPE));
            }
            if (exitsIndex(dbRoute, WFJOBRECORD, IDX_WF_JOBRECORD_PROCDEF) == 0) {
                DB.execute(dbRoute, SQLWF4);
            } else {
                log.debug(String.format("%1$s %2$s 库中 %3$s 表 已存在索引%4$s。", routeInfo.getInsid(), routeInfo.getRouteKeys(), WFJOBRECORD, IDX_WF_JOBRECORD_PROCDEF));
            }
            if (exitsIndex(dbRoute, WFJOBRECORD, IDX_WF_JOBRECORD_PROCINST) == 0) {
                DB.execute(dbRoute, SQLWF5);
            } else {
                log.debug(String.format("%1$s %2$s 库中 %3$s 表 已存在索引%4$s。", routeInfo.getInsid(), routeInfo.getRouteKeys(), WFJOBRECORD, IDX_WF_JOBRECORD_PROCINST));
            }
            if (exitsIndex(dbRoute, WFJOBRECORD, IDX_WF_JOBRECORD_ROOTJOBID) == 0) {
                DB.execute(dbRoute, SQLWF6);
            } else {
                log.debug(String.format("%1$s %2$s 库中 %3$s 表 已存在索引%4$s。", routeInfo.getInsid(), routeInfo.getRouteKeys(), WFJOBRECORD, IDX_WF_JOBRECORD_ROOTJOBID));
            }
        } catch (Exception e) {
            h.markRollback();
            throw e;
        } finally {
            h.end();
        }
    }


}
