/*
 * Registers the event ids configured for the slow and urgent event queues as rows of
 * t_evt_queueconfigdetail after the upgrade SQL runs. afterExecuteSql opens a new transaction and
 * calls repair, which reads the comma-separated id lists from the config center keys
 * bec.engine.slowEventQueue and bec.engine.urgentEventQueue and builds one insert row per id under
 * a fixed fid per list. It then batch-inserts the rows and drops the cached event queues. A
 * failure rolls back the transaction and puts the stack trace in errorInfo.
 */
package kd.bos.workflow.upgrade;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bec.engine.cache.EvtCacheHelper;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.WfUtils;

public class EvtQueueUpgradeServiceImpl implements IUpgradeService {
	private static Log logger = LogFactory.getLog(EvtQueueUpgradeServiceImpl.class);

	@Override
	public Map<String, Object> afterExecuteSql(String ver, String iteration, String dbKey, String sqlFileName) {
		boolean success = true;
		String errorInfo = "success";
		// All inserts share this transaction; on an exception it is marked for rollback, and it is
		// closed in finally in both cases.
		TXHandle h = TX.requiresNew();
		try {
			repair();
		} catch (Exception e) {
			h.markRollback();
			success = false;
			errorInfo = WfUtils.getExceptionStacktrace(e);
			logger.error(String.format("EvtQueueUpgradeService 插件执行失败 ： %s", WfUtils.getExceptionStacktrace(e)));
		} finally {
			h.close();
		}
		Map<String, Object> resultMap = new HashMap<String, Object>();
		wrapResultMap(resultMap, success, "", "", errorInfo);
		return resultMap;
	}

	protected Map<String, Object> wrapResultMap(Map<String, Object> resultMap, boolean success, String log, String el,
			String errorInfo) {
		resultMap.put("success", success);
		resultMap.put("log", log);
		resultMap.put("el", el);
		resultMap.put("errorInfo", errorInfo);
		return resultMap;
	}

	private void repair() {
		List<Object[]> params = new ArrayList<Object[]>();
		Object slowEventQueue = WfConfigurationUtil.getConfigCenterVal("bec.engine.slowEventQueue");
		if (slowEventQueue != null && WfUtils.isNotEmptyString(slowEventQueue)) {
			String slowEventQueueStr = (String) slowEventQueue;
			logger.info(String.format("slowEventQueue: %s", slowEventQueueStr));
			// Each comma-separated part becomes one row, e.g. "101,102" yields two rows with
			// feventid 101 and 102; a part that is not a plain long, such as " 102" with a space,
			// makes Long.valueOf throw and rolls back the whole run.
			List<String> slowIds = Arrays.asList(slowEventQueueStr.split(","));
			if (slowIds != null && slowIds.size() > 0) {
				for (String slowId : slowIds) {
					// Values follow the insert's column order: the slow queue's fixed fid, a new
					// global entry id, fseq 0, the current time, modifier 0, the event id, and
					// source type 0.
					params.add(new Object[] { 1901635425638819840L, DB.genGlobalLongId(), 0, WfUtils.now(), 0L,
							Long.valueOf(slowId), 0 });
				}
			}
		}

		Object quickEventQueue = WfConfigurationUtil.getConfigCenterVal("bec.engine.urgentEventQueue");
		if (quickEventQueue != null && WfUtils.isNotEmptyString(quickEventQueue)) {
			String quickEventQueueStr = (String) quickEventQueue;
			logger.info(String.format("quickEventQueue: %s", quickEventQueueStr));
			List<String> quickIds = Arrays.asList(quickEventQueueStr.split(","));
			if (quickIds != null && quickIds.size() > 0) {
				for (String quickId : quickIds) {
					params.add(new Object[] { 1901635369443534848L, DB.genGlobalLongId(), 0, WfUtils.now(), 0L,
							Long.valueOf(quickId), 0 });
				}
			}
		}

		// When neither config value yields ids, nothing is inserted and the event queue cache is
		// left alone.
		if (params.size() > 0) {
			String sql = "insert into t_evt_queueconfigdetail (fid,fentryid,fseq,fmodifydate,fmodifier,feventid,fsourcetype) "
					+ "values(?,?,?,?,?,?,?)";
			DB.executeBatch(DBRoute.workflow, sql, params);
			EvtCacheHelper.removeEvtQueue();
		}
	}
}
