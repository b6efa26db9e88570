/*
 * Fills in missing bill numbers on process instances. It reads history process instances whose
 * fbillno is a single space, joined to their history tasks, and keeps each pair that has a
 * non-empty task bill number. The same (bill number, instance id) pairs then update t_wf_execution
 * by fprocinstid and t_wf_hiprocinst by fid. Each update runs in its own new transaction. Counts
 * or the stack trace are gathered into one info text for the result map.
 */
package kd.bos.workflow.upgrade;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.workflow.engine.WfUtils;

/**
 * 对于流程实例表中字段fbillno为空的数据，将任务表中的单据编号填充到该字段中。
 */
public class ProcessInstanceUpgradeServiceImpl implements IUpgradeService {
	
private static Log logger = LogFactory.getLog(ProcessInstanceUpgradeServiceImpl.class);
	
	@Override
	public Map<String, Object> beforeExecuteSql(String ver, String iteration, String dbKey, String sqlFileName) {
		Map<String, Object> resultMap = new HashMap<>();
    	boolean success = true;
    	String log = null;
    	StringBuffer info = new StringBuffer();
    	
    	try {
    		
    		int executionCount = 0;
    		// One parameter list feeds both updates, because t_wf_execution.fprocinstid and
    		// t_wf_hiprocinst.fid hold the same instance id. Each entry is ordered bill number
    		// first, then id, to match the two placeholders.
    		List<Object[]> params = getProcessInstanceUpdateParams();
    		String updateExecutionSql = "update t_wf_execution set fbillno = ? where fprocinstid= ? ";
    		// If the batch fails, the transaction is marked for rollback and the exception is
    		// rethrown to the outer catch. The history-table update below is then never attempted.
    		TXHandle tx = TX.requiresNew();
            try {
            	executionCount = WfUtils.executeBatch(updateExecutionSql, params, 5000);
            } catch (Exception e) {
            	tx.markRollback();
            	logger.warn(WfUtils.getExceptionStacktrace(e));
                throw e;
            } finally {
                tx.close();
            }
            
            // Each table gets its own message, so info ends up holding two sentences on success.
            if (0 == executionCount) {
            	info.append(ResManager.loadKDString("流程实例表中没有需要修复的数据。", "ProcessInstanceUpgradeServiceImpl_1", "bos-wf-servicehelper", new Object[0]));
            } else {
            	info.append(String.format(ResManager.loadKDString("成功修复流程实例表：%s条数据。", "ProcessInstanceUpgradeServiceImpl_2", "bos-wf-servicehelper", new Object[0]), executionCount));
            }
            
            int hiprocinstCount = 0;
            String updateHiprocinstSql = "update t_wf_hiprocinst set fbillno = ? where fid= ? ";
            // This is a separate transaction from the one above, which is already closed. A
            // failure here rolls back only the history-table update.
            TXHandle th = TX.requiresNew();
            try {
            	hiprocinstCount = WfUtils.executeBatch(updateHiprocinstSql, params, 5000);
            } catch (Exception e) {
            	th.markRollback();
            	logger.warn(WfUtils.getExceptionStacktrace(e));
                throw e;
            } finally {
                th.close();
            }
            
            if (0 == hiprocinstCount) {
            	info.append(ResManager.loadKDString("历史流程实例表中没有需要修复的数据。", "ProcessInstanceUpgradeServiceImpl_3", "bos-wf-servicehelper", new Object[0]));
            } else {
            	info.append(String.format(ResManager.loadKDString("成功修复历史流程实例表：%s条数据。", "ProcessInstanceUpgradeServiceImpl_4", "bos-wf-servicehelper", new Object[0]), hiprocinstCount));
            }
            log = "ProcessInstanceUpgradeServiceImpl upgrade success!";
    	} catch (Exception e) {
    		// Anything already appended stays in info. For example, if the second batch fails,
    		// info holds the first table's message followed by the stack trace.
    		success = false;
    		log = "ProcessInstanceUpgradeServiceImpl upgrade error!";
    		info.append(WfUtils.getExceptionStacktrace(e));
    		logger.warn("ProcessInstanceUpgradeServiceImpl upgrade error,reason:" + info);
    	}
    	// Info goes under the errorInfo key on success as well as on failure.
    	UpgradeServiceUtil.wrapResultMap(resultMap, success, log, "", info.toString());
    	return resultMap;
	}
	
	@Override
	public Map<String, Object> afterExecuteSql(String ver, String iteration, String dbKey, String sqlFileName) {
		// A null map makes the helper build a fresh one that always reports success.
		return UpgradeServiceUtil.afterExecuteSql(null);
	}
	
	private List<Object[]> getProcessInstanceUpdateParams() {
	    
	    List<Object[]> paramsList = null;
    	// The left join returns a null task bill number for instances without history tasks. Such
    	// rows are dropped below. Distinct still keeps several rows per fid when its tasks carry
    	// different bill numbers.
    	String sql = "select distinct hip.fid,hitask.fbillno from t_wf_hiprocinst hip left join t_wf_hitaskinst hitask on hip.fid = hitask.fprocinstid where hip.fbillno = ' ' ";
    	
    	try(DataSet ds = DB.queryDataSet("ProcessInstanceUpgradeServiceImpl.beforeExecuteSql", DBRoute.workflow, sql);){
    		// With no matching rows the method returns null rather than an empty list.
    		if (!ds.isEmpty()) {
    			paramsList = new ArrayList<>();
    			Iterator<Row> rows = ds.iterator();
    			Row row = null;
    			Object[] params = null;
    			while(rows.hasNext()) {
    				row = rows.next();
    				// Only rows whose task bill number is non-empty become update parameters.
    				if(WfUtils.isNotEmpty(row.getString("fbillno"))) {
    					params = new Object[] {row.get("fbillno"), row.get("fid")};
    	    			paramsList.add(params);
    				}
    			}
    		}
    	}
    	
    	return paramsList;
    }
}
