/*
 * Removes the workflow cache entries for every entity-and-operation pair found in the process
 * definitions. beforeExecuteSql collects the keys through getAllEntityOperations, which reads
 * FENTITYNUMBER and FOPERATION from t_wf_procdefinfo and turns each pair into a cache key with
 * WfCacheHelper.getWholeKey, then removes all of them in one call. afterExecuteSql only reports
 * success. Both methods return a map with success, log, el and errorInfo entries.
 */
package kd.bos.workflow.upgrade;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.workflow.engine.impl.cache.WfCacheHelper;

/**
 * 清理流程定义中所有实体操作对应的流程缓存
 */
public class ClearEntityOperationCacheServiceImpl implements IUpgradeService {
    private Log log = LogFactory.getLog(this.getClass());
    @Override
    public Map<String, Object> beforeExecuteSql(String ver, String iteration, String dbKey, String sqlFileName) {
        Map<String, Object> resultMap = new HashMap<String, Object>();
        StringBuilder sb = new StringBuilder("start...");
        boolean success = true;
        // An exception while reading or clearing is only logged as a warning, and the result map
        // is built the same way afterwards.
        try {

            Set<String> entityOps = getAllEntityOperations();
            // The cache call is skipped when there are no process definitions.
            if (entityOps != null && !entityOps.isEmpty()) {
                WfCacheHelper.removeCacheByKeys(entityOps.toArray(new String[entityOps.size()]));
            }
            // "finish..." is appended only when no exception occurred, so the returned text shows
            // whether clearing completed.
            sb.append("finish...");
        } catch (Exception e) {
            log.warn("error clear cache when upgrade.");
        }
        wrapResultMap(resultMap, success, "", "", sb.toString());
        return resultMap;
    }

    private Set<String> getAllEntityOperations() {
        // The set collapses duplicate keys when several definitions share the same entity and
        // operation.
        Set<String> set = new HashSet<String>(16);
        String sql = "select FENTITYNUMBER,FOPERATION from t_wf_procdefinfo";
        try (DataSet ds = DB.queryDataSet("ClearEntityOperationCache.beforeExecuteSql", DBRoute.workflow, sql);) {
            if (!ds.isEmpty()) {
                Iterator<Row> rows = ds.iterator();
                while (rows.hasNext()) {
                    Row row = rows.next();
                    set.add(WfCacheHelper.getWholeKey(row.getString("FENTITYNUMBER"), row.getString("FOPERATION")));
                }
            }
        }
        return set;
    }

    @Override
    public Map<String, Object> afterExecuteSql(String ver, String iteration, String dbKey, String sqlFileName) {
        Map<String, Object> resultMap = new HashMap<String, Object>();
        wrapResultMap(resultMap, true, "", "", "success");
        return resultMap;
    }

    /**
     * Writes the four result entries into the given map and returns that same map; the last
     * argument is stored under errorInfo, so beforeExecuteSql's "start...finish..." text ends up
     * there.
     */
    private Map<String, Object> wrapResultMap(Map<String, Object> resultMap, boolean success, String log, String el, String errorInfo) {
        resultMap.put("success", success);
        resultMap.put("log", log);
        resultMap.put("el", el);
        resultMap.put("errorInfo", errorInfo);
        return resultMap;
    }
}
