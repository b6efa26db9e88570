/*
 * Fills in rows of t_wf_processconfig whose fentitynumber is a single space, copying fields from
 * the matching process definition and its stored content. beforeExecuteSql reads each such
 * definition together with its resource content and turns every row into a map keyed by the
 * constants below. It then derives the flag values and writes all rows in one batch update keyed
 * by fprocdefid. Any exception is caught and reported through the result map with success false,
 * and afterExecuteSql always reports success.
 */
package kd.bos.workflow.upgrade;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.SqlParameter;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.workflow.engine.impl.util.BpmnModelUtil;

public class ProcessConfigUpgradeServiceImpl implements IUpgradeService {

	private static Log logger = LogFactory.getLog(ProcessConfigUpgradeServiceImpl.class);
	/**
	 * Keys of the per-row map built by the result set handler. SUCCESS is also the errorInfo text
	 * of a successful run.
	 */
	private static final String PROCDEFID = "procdefid";
	private static final String CONTENT = "content";
	private static final String ENABLE = "enable";
	private static final String ENTRABILL = "entrabill";
	private static final String OPERATION = "operation";
	private static final String CREATEDATE = "createdate";
	private static final String MODIFYDATE = "modifydate";
	private static final String SUCCESS = "success";

	@Override
	public Map<String, Object> beforeExecuteSql(String ver, String iteration, String dbKey, String sqlFileName) {
		Map<String, Object> resultMap = new HashMap<>();
		try {
			// The left join keeps definitions that have no resource row, and their FCONTENT is
			// then null, so the next-person flag stays 0.
			String sql = "SELECT res.FCONTENT as FCONTENT,procdef.FID as fprocdefid,procdef.FENABLE as FENABLE,procdef.FENTRABILL as FENTRABILL,procdef.FOPERATION as FOPERATION,procdef.FCREATEDATE as FCREATEDATE,procdef.FMODIFYDATE as FMODIFYDATE FROM t_wf_procdef procdef left join t_wf_gebytearray res on procdef.FRESOURCEID=res.fid where procdef.fid in (select fprocdefid from t_wf_processconfig where Fentitynumber = ' ')";
			// 读取未补齐实体编码的流程配置对应的流程定义数据
			ResultSetHandler<List<Map<String, Object>>> action = new ResultSetHandler<List<Map<String, Object>>>() {
				@Override
				public List<Map<String, Object>> handle(ResultSet rs) throws SQLException {
					List<Map<String, Object>> configDatas = new ArrayList<>(7);
					while (rs.next()) {
						Map<String, Object> configData = new HashMap<>();
						// JDBC getLong returns 0 for a SQL NULL, so procdefid is never null in the
						// map, and getTimestamp returns a java.sql.Timestamp, which keeps the time of
						// day and which the later Date casts accept.
						configData.put(PROCDEFID, rs.getLong("fprocdefid"));
						configData.put(CONTENT, rs.getString("FCONTENT"));
						configData.put(ENABLE, rs.getString("FENABLE"));
						configData.put(ENTRABILL, rs.getString("FENTRABILL"));
						configData.put(OPERATION, rs.getString("FOPERATION"));
						configData.put(CREATEDATE, rs.getTimestamp("FCREATEDATE"));
						configData.put(MODIFYDATE, rs.getTimestamp("FMODIFYDATE"));
						configDatas.add(configData);
					}
					return configDatas;
				}
			};
			// A null parameter array is passed because the query has no placeholders.
			List<Map<String, Object>> configDatas = DB.query(DBRoute.workflow, sql, null, action);
			if (configDatas != null && configDatas.size() > 0) {
				List<Object[]> sqlParameters = new ArrayList<>(configDatas.size());
				String updateConfigSql = "UPDATE t_wf_processconfig SET fentitynumber=?,foperation=?,fisallownextperson=?,fenable=?,fcreatedate=?,fmodifydate=? WHERE fprocdefid=?";
				for (Map<String, Object> configData : configDatas) {
					// Derives fisallownextperson. allowNextPersonWhenMatch under
					// allowNextPersonSettingModel is read first, allowNextPersonWhenStart is read
					// only when that is absent, and only Boolean TRUE gives "1". For example, when
					// the first property is false and the second is true, the result is "0",
					// because the first value is present.
					String allowNextPersonWhenStartFieldVal = "0";
					if (configData.get(CONTENT) != null) {
						String content = (String) configData.get(CONTENT);
						Object allowNextPersonObj = BpmnModelUtil.getProcessProperty(content,
								"properties.allowNextPersonSettingModel.allowNextPersonWhenMatch");
						if (null == allowNextPersonObj) {
							allowNextPersonObj = BpmnModelUtil.getProcessProperty(content,
									"properties.allowNextPersonWhenStart");
						}
						if (Boolean.TRUE.equals(allowNextPersonObj)) {
							allowNextPersonWhenStartFieldVal = "1";
						}
					}
					String enableFieldVal = "0";
					if (configData.get(ENABLE) != null) {
						String enable = (String) configData.get(ENABLE);
						// The match ignores case, so "ENABLE" and "enable" both give "1", while
						// any other value or null gives "0".
						if ("enable".equalsIgnoreCase(enable)) {
							enableFieldVal = "1";
						}
					}
					Long procDefIdFieldVal = null;
					if (configData.get(PROCDEFID) != null) {
						procDefIdFieldVal = (Long) configData.get(PROCDEFID);
					}
					// A null entry bill is written as a single space, the same marker the select
					// filters on, so such a row is selected again on the next run.
					String entityNumberFieldVal = " ";
					if (configData.get(ENTRABILL) != null) {
						entityNumberFieldVal = (String) configData.get(ENTRABILL);
					}
					String operationFieldVal = " ";
					if (configData.get(OPERATION) != null) {
						operationFieldVal = (String) configData.get(OPERATION);
					}
					Date createDateFieldVal = null;
					if (configData.get(CREATEDATE) != null) {
						createDateFieldVal = (Date) configData.get(CREATEDATE);
					}
					Date modifyDateFieldVal = null;
					if (configData.get(MODIFYDATE) != null) {
						modifyDateFieldVal = (Date) configData.get(MODIFYDATE);
					}
					// Keep this array in the same order as the update's placeholders: the SET
					// columns followed by fprocdefid.
					SqlParameter[] params = new SqlParameter[] {
							new SqlParameter(":fentitynumber", java.sql.Types.VARCHAR, entityNumberFieldVal),
							new SqlParameter(":foperation", java.sql.Types.VARCHAR, operationFieldVal),
							new SqlParameter(":fisallownextperson", java.sql.Types.CHAR, allowNextPersonWhenStartFieldVal),
							new SqlParameter(":fenable", java.sql.Types.CHAR, enableFieldVal),
							new SqlParameter(":fcreatedate", java.sql.Types.TIMESTAMP, createDateFieldVal),
							new SqlParameter(":fmodifydate", java.sql.Types.TIMESTAMP, modifyDateFieldVal),
							new SqlParameter(":fprocdefid", java.sql.Types.BIGINT, procDefIdFieldVal)
					};
					sqlParameters.add(params);
				}
				// All rows are sent in a single batch call on the workflow route.
				DB.executeBatch(DBRoute.workflow, updateConfigSql, sqlParameters);
			}
			wrapResultMap(resultMap, true, "", "", SUCCESS);

		} catch (Exception e) {
			// When the exception has no message, the stack trace text is used instead, and the
			// same text fills both log and errorInfo.
			String errMsg = e.getMessage();
			if (StringUtils.isBlank(errMsg)) {
				errMsg = Arrays.toString(e.getStackTrace());
			}
			logger.info("ProcessConfigUpgradeServiceImpl--- upgrade is error:" + errMsg);
			wrapResultMap(resultMap, false, errMsg, "", errMsg);
		}
		return resultMap;
	}

	/**
	 * Writes the four keys of the upgrade result map and returns the same map instance.
	 */
	private Map<String, Object> wrapResultMap(Map<String, Object> resultMap, boolean success, String log, String el, String errorInfo) {
		resultMap.put("success", success);
		resultMap.put("log", log);
		resultMap.put("el", el);
		resultMap.put("errorInfo", errorInfo);
		return resultMap;
	}

	@Override
	public Map<String, Object> afterExecuteSql(String ver, String iteration, String dbKey, String sqlFileName) {
		// No work runs after the SQL, so success is reported unconditionally.
		Map<String, Object> resultMap = new HashMap<>();
		wrapResultMap(resultMap, true, "", "", SUCCESS);
		return resultMap;
	}
}
