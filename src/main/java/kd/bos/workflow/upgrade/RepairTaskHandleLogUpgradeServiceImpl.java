/*
 * Repairs task handle-log rows whose FPROCDEFID is 0 by copying process data from the matching
 * history task. That data is the definition id, instance id, business key and bill number. The
 * query and the batch update run inside one new transaction, which is rolled back on any
 * exception. The outcome is reported through the shared result map.
 */
package kd.bos.workflow.upgrade;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.workflow.engine.WfUtils;

/**
 * 修复任务审批日志中缺失的流程信息
 */

public class RepairTaskHandleLogUpgradeServiceImpl implements IUpgradeService {

private static Log logger = LogFactory.getLog(RepairTaskHandleLogUpgradeServiceImpl.class);
	
	@Override
	public Map<String, Object> beforeExecuteSql(String ver, String iteration, String dbKey, String sqlFileName) {
		Map<String, Object> resultMap = new HashMap<>();
    	boolean success = true;
    	String log = null,
    			info = null;
    	
    	// The transaction is opened outside the try so the catch can mark it for rollback and the
    	// finally can close it.
    	TXHandle tx = TX.requiresNew();
    	try {
    		int count = 0;
    		// The inner join leaves out log rows with no matching history task; they keep
    		// FPROCDEFID 0.
    		String sql = "SELECT hitask.FPROCDEFID, hitask.FPROCINSTID, hitask.FBUSINESSKEY, hitask.fbillno, hitask.fid FROM T_WF_TASKHANDLELOG TLOG INNER JOIN t_wf_hitaskinst hitask ON TLOG.FTASKID = hitask.fid "
            		+ "WHERE TLOG.FPROCDEFID=0";
        	try(DataSet ds = DB.queryDataSet("RepairTaskHandleLogUpgradeServiceImpl.beforeExecuteSql", DBRoute.workflow, sql);){
        		List<Object[]> paramsList = null;
        		if (!ds.isEmpty()) {
        			paramsList = new ArrayList<Object[]>();
        			Iterator<Row> rows = ds.iterator();
	    			Row row = null;
	    			Object[] params = null;
	    			while(rows.hasNext()) {
	    				row = rows.next();
	    				// The first four values follow the SET column order. The task id comes
	    				// last for the WHERE clause.
	    				params = new Object[]{row.get("FPROCDEFID"), row.get("FPROCINSTID"), row.get("FBUSINESSKEY"), row.get("fbillno"), row.get("fid")};
		    			paramsList.add(params);
	    			}
        			
        			// The FPROCDEFID=0 condition limits the update to rows still unrepaired.
        			String updateSql = "UPDATE t_wf_taskhandlelog SET FPROCDEFID =?, FPROCINSTID =?, FBUSINESSKEY =?, fbillno =? WHERE\tFTASKID =? AND FPROCDEFID=0 ";
        			count = WfUtils.executeBatch(updateSql, paramsList, 1000);
        		}
        	}
    		
			log = "RepairTaskHandleLogUpgradeServiceImpl--- upgrade is success!";
			
			// Count stays 0 when the query returns no rows, giving the "nothing to repair"
			// message.
			if (0 == count) {
	    		info = ResManager.loadKDString("没有需要修复的数据。", "RepairTaskHandleLogUpgradeServiceImpl_1", "bos-wf-servicehelper", new Object[0]);
	    	} else {
	    		info = String.format(ResManager.loadKDString("成功修复数据%s条。", "RepairTaskHandleLogUpgradeServiceImpl_4", "bos-wf-servicehelper", new Object[0]), count);
	    	}
    	} catch (Exception e) {
    		tx.markRollback();
    		success = false;
    		log = "RepairTaskHandleLogUpgradeServiceImpl--- upgrade is error!";
    		// The exception message is preferred. The stack trace is used only when the message is
    		// blank.
    		info = e.getMessage();
            if (StringUtils.isBlank(info)) {
            	info = Arrays.toString(e.getStackTrace());
            }
            logger.info("RepairTaskHandleLogUpgradeServiceImpl--- upgrade is error:" + info);
        } finally {
            tx.close();
        }
    	
    	UpgradeServiceUtil.wrapResultMap(resultMap, success, log, "", info);
    	return resultMap;
	}

	@Override
	public Map<String, Object> afterExecuteSql(String ver, String iteration, String dbKey, String sqlFileName) {
		return UpgradeServiceUtil.afterExecuteSql(null);
	}
}
