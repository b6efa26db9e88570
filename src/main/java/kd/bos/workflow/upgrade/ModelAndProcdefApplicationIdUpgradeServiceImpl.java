/*
 * Fills in the application id for process design rows (t_wf_model) and process definition rows
 * (t_wf_procdef) whose fapplicationid is a single space, taking it from each row's fentrabillid
 * through BizAppServiceHelp. For each table, getApplicationIdUpdateParams reads the blank rows and
 * builds (applicationId, fid) pairs. beforeExecuteSql then runs a batch update in a new
 * transaction and appends a count message to info. Any exception ends the run with success false
 * and the stack trace in the result map, while afterExecuteSql only delegates to
 * UpgradeServiceUtil.
 */
package kd.bos.workflow.upgrade;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;
import kd.bos.workflow.engine.WfUtils;

/**
 * 流程设计、流程管理中应用Id不存在的补齐
 */
public class ModelAndProcdefApplicationIdUpgradeServiceImpl implements IUpgradeService {

	private static Log logger = LogFactory.getLog(ModelAndProcdefApplicationIdUpgradeServiceImpl.class);

	@Override
	public Map<String, Object> beforeExecuteSql(String ver, String iteration, String dbKey, String sqlFileName) {
		Map<String, Object> resultMap = new HashMap<>();
		boolean success = true;
		String log = null;
		StringBuilder info = new StringBuilder();

		try {
			// update
			int modelCount = 0;
			// Rows whose bill id is empty or has no application are left out of the list, so they
			// stay blank and are selected again on a later run.
			List<Object[]> modelParams = getApplicationIdUpdateParams("t_wf_model");
			// The update only changes rows that still hold a single space, so a row already filled
			// is not overwritten.
			String updateModelSql = "update t_wf_model set fapplicationid = ? where fid= ? and fapplicationid = ' ' ";
			// Each table gets its own requiresNew transaction. The model updates are committed
			// when tx closes, before the procdef pass starts, so a later procdef failure does not
			// undo them.
			TXHandle tx = TX.requiresNew();
			try {
				modelCount = WfUtils.executeBatch(updateModelSql, modelParams, 5000);
			} catch (Exception e) {
				tx.markRollback();
				logger.error(WfUtils.getExceptionStacktrace(e));
				// Rethrowing after markRollback lets the outer catch turn the failure into success
				// false, and the procdef pass is then skipped.
				throw e;
			} finally {
				tx.close();
			}

			// The value returned by WfUtils.executeBatch picks the message: zero gives the
			// nothing-to-repair text, any other value is formatted into the count text.
			if (0 == modelCount) {
				info.append(ResManager.loadKDString("流程设计列表中没有需要修复的数据。", "ModelAndProcdefApplicationIdUpgradeServiceImpl_0",
						"bos-wf-servicehelper", new Object[] {}));
			} else {
				info.append(String.format(ResManager.loadKDString("成功修复流程设计列表：“%s”条数据。",
						"ModelAndProcdefApplicationIdUpgradeServiceImpl_1", "bos-wf-servicehelper", new Object[] {}),
						modelCount));
			}

			// update
			int procdefCount = 0;
			List<Object[]> procdefParams = getApplicationIdUpdateParams("t_wf_procdef");
			String updateProcdefSql = "update t_wf_procdef set fapplicationid = ? where fid= ? and fapplicationid = ' ' ";
			TXHandle th = TX.requiresNew();
			try {
				procdefCount = WfUtils.executeBatch(updateProcdefSql, procdefParams, 5000);
			} catch (Exception e) {
				th.markRollback();
				logger.error(WfUtils.getExceptionStacktrace(e));
				throw e;
			} finally {
				th.close();
			}

			if (0 == procdefCount) {
				info.append(ResManager.loadKDString("流程管理列表中没有需要修复的数据。", "ModelAndProcdefApplicationIdUpgradeServiceImpl_2",
						"bos-wf-servicehelper", new Object[] {}));
			} else {
				info.append(String.format(ResManager.loadKDString("成功修复流程管理列表：“%s”条数据。",
						"ModelAndProcdefApplicationIdUpgradeServiceImpl_3", "bos-wf-servicehelper", new Object[] {}),
						procdefCount));
			}

			log = "ModelAndProcdefApplicationIdUpgradeServiceImpl upgrade success!";

		} catch (Exception e) {
			// A failure from either batch is reported through the result map and not propagated,
			// with the stack trace appended after any messages already in info.
			success = false;
			log = "ModelAndProcdefApplicationIdUpgradeServiceImpl upgrade error!";
			info.append(WfUtils.getExceptionStacktrace(e));
			logger.warn("ModelAndProcdefApplicationIdUpgradeServiceImpl upgrade error,reason:" + info);
		}

		UpgradeServiceUtil.wrapResultMap(resultMap, success, log, "", info.toString());
		return resultMap;
	}

	@Override
	public Map<String, Object> afterExecuteSql(String ver, String iteration, String dbKey, String sqlFileName) {
		return UpgradeServiceUtil.afterExecuteSql(null);
	}

	private List<Object[]> getApplicationIdUpdateParams(String tableName) {
		List<Object[]> params = new ArrayList<>();

		// A single space marks a missing application id, and rows holding NULL do not match this
		// filter.
		String sql = "select fid,fentrabillid from " + tableName + " where fapplicationid = ' ' ";
		try (DataSet ds = DB.queryDataSet("ModelAndProcdefApplicationIdUpgradeServiceImpl.beforeExecuteSql",
				DBRoute.workflow, sql);) {
			if (!ds.isEmpty()) {
				Iterator<Row> rows = ds.iterator();
				while (rows.hasNext()) {
					// Each call advances the iterator by exactly one row, so the loop consumes the
					// dataset one row per pass.
					getUpdateParam(params, rows);
				}
			}
		}

		return params;
	}

	/**
	 * Looks up the application that owns the entry bill and adds {applicationId, fid}, in the
	 * order of the update's placeholders, only when both the bill id and the resolved id are
	 * non-empty.
	 */
	private void getUpdateParam(List<Object[]> params, Iterator<Row> rows) {
		Row row = rows.next();
		String entraBillId = row.getString("fentrabillid");
		if (WfUtils.isNotEmpty(entraBillId)) {
			try {
				DynamicObject dynamicObject = BizAppServiceHelp.getBizAppByFormID(entraBillId);
				if (dynamicObject != null) {
					String applicationId = dynamicObject.getString("id");
					if (WfUtils.isNotEmpty(applicationId)) {
						params.add(new Object[] { applicationId, row.get("fid") });
					}
				}

			} catch (Exception e) {
				// A lookup failure only logs and drops this row, so one bad bill does not stop the
				// others.
				logger.error("根据入口单据Id(entraBillId)获取应用Id时出错，原因：" + WfUtils.getExceptionStacktrace(e));
			}
		}
	}
}
