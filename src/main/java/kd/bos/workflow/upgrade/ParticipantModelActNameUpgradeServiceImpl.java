/*
 * Fills in missing activity names in t_wf_participantmodel and in the zh_CN rows of
 * t_wf_participantmodel_l. getParticipantModelUpdateParams reads every participant model row and
 * resolves a name for each row whose factivityname is empty. It uses the process definition, or
 * the design model when there is no definition id. That record supplies a resource id and an entry
 * bill, and the entry bill must exist as an entity. The resource's stored JSON is parsed into a
 * BpmnModel, and the flow element with the task activity id gives the name. Both updates share one
 * requiresNew transaction, and an error marks it for rollback and is rethrown.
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
import kd.bos.orm.query.QFilter;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.workflow.bpmn.model.BpmnModel;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.util.ProcessDefinitionUtil;

/**
 * 兼容补齐流程任务节点模型的节点名称
 */
@Deprecated
public class ParticipantModelActNameUpgradeServiceImpl implements IUpgradeService {

	private static Log logger = LogFactory.getLog(ParticipantModelActNameUpgradeServiceImpl.class);

	@Override
	public Map<String, Object> beforeExecuteSql(String ver, String iteration, String dbKey, String sqlFileName) {
		Map<String, Object> resultMap = new HashMap<>();
		boolean success = true;
		String log = null;
		StringBuilder info = new StringBuilder();

		int partModelCount = 0;

		TXHandle tx = TX.requiresNew();

		try {
			// The same (name, fid) pairs feed both updates, so the base row and its zh_CN language
			// row receive the same name.
			List<Object[]> params = getParticipantModelUpdateParams();

			String updatePartModelSql = "update t_wf_participantmodel set factivityname = ? where fid= ? ";
			// Only this first batch's return value is counted for the message.
			partModelCount = WfUtils.executeBatch(updatePartModelSql, params, 5000);

			// Only the zh_CN row of the multilingual table is written, and other locales keep
			// their values.
			String updatePartModelMultiLangSql = "update t_wf_participantmodel_l set factivityname = ? where fid= ? and flocaleid = 'zh_CN' ";
			WfUtils.executeBatch(updatePartModelMultiLangSql, params, 5000);

		} catch (Exception e) {
			// The exception is rethrown after rollback, so the failure values set here never reach
			// a returned result map.
			tx.markRollback();
			success = false;
			log = "ParticipantModelActNameUpgradeServiceImpl upgrade error!";
			info.append(WfUtils.getExceptionStacktrace(e));
			logger.warn("ParticipantModelActNameUpgradeServiceImpl upgrade error,reason:" + info);
			throw e;
		} finally {
			tx.close();
		}

		String msg;
		// Reached only when both batches completed, and a zero count selects the nothing-to-repair
		// message.
		if (0 == partModelCount) {
			msg = ResManager.loadKDString("参与人模型表中没有需要修复的数据！", "ParticipantModelActNameUpgradeServiceImpl_0",
					"bos-wf-servicehelper", new Object[] {});
		} else {
			msg = ResManager.loadKDString("成功修复参与人模型表：%s条数据！", "ParticipantModelActNameUpgradeServiceImpl_1",
					"bos-wf-servicehelper", new Object[] { partModelCount });
		}
		info.append(msg);

		log = "ParticipantModelActNameUpgradeServiceImpl upgrade success!";

		UpgradeServiceUtil.wrapResultMap(resultMap, success, log, "", info.toString());
		return resultMap;
	}

	@Override
	public Map<String, Object> afterExecuteSql(String ver, String iteration, String dbKey, String sqlFileName) {
		return UpgradeServiceUtil.afterExecuteSql(null);
	}

	private List<Object[]> getParticipantModelUpdateParams() {
		// Stays null when the table has no rows, because a list is created only once the dataset
		// is non-empty.
		List<Object[]> paramsList = null;

		String sql = "select fid,fprocdefid,fmodelid,ftaskactivityid,factivityname from t_wf_participantmodel";
		try (DataSet ds = DB.queryDataSet("ParticipantModelActNameUpgradeServiceImpl.getParticipantModelUpdateParams",
				DBRoute.workflow, sql);) {
			if (!ds.isEmpty()) {
				paramsList = new ArrayList<>();

				Iterator<Row> rows = ds.iterator();
				Object[] params = null;
				while (rows.hasNext()) {
					Row row = rows.next();

					Long partModelId = row.getLong("fid");
					Long procDefId = row.getLong("fprocdefid");
					Long modelId = row.getLong("fmodelid");
					String activityId = row.getString("ftaskactivityid");
					String activityName = row.getString("factivityname");

					// Rows that already have a name are skipped, so a rerun touches only rows that
					// are still empty.
					if (WfUtils.isEmpty(activityName)) {
						String flowElementName = "";

						// A process definition id takes precedence, and the model id is used only
						// when the definition id is empty. If the resolved name is empty, the row
						// is left out.
						if (!WfUtils.isEmpty(procDefId)) {
							flowElementName = getActivityNameByProcDefId(procDefId, activityId);
						} else if (!WfUtils.isEmpty(modelId)) {
							flowElementName = getActivityNameByModelId(modelId, activityId);
						}

						if (!WfUtils.isEmpty(flowElementName)) {
							params = new Object[] { flowElementName, partModelId };
							paramsList.add(params);
						}
					}
				}
			}
		}

		return paramsList;
	}

	/**
	 * 在流程管理列表查询节点的名称
	 */
	private String getActivityNameByProcDefId(Long procDefId, String activityId) {
		QFilter[] filters = { new QFilter("id", "=", procDefId) };
		DynamicObject procDef = QueryServiceHelper.queryOne("wf_processdefinition",
				"resourceid,entrabill", filters);
		// Returns null when the definition is missing or when no entity record has its entrabill.
		// Otherwise the name is looked up through the definition's resourceid.
		if (procDef == null) {
			return null;
		}
		String entityNumber = procDef.getString("entrabill");
		if (!validateEntityNumber(entityNumber)) {
			logger.debug(String.format("%s not exist.", entityNumber));
			return null;
		}
		Long resourceId = procDef.getLong("resourceid");

		return getActivityNameByResourceId(activityId, resourceId);
	}

	/**
	 * 在流程设计列表查询节点的名称
	 */
	private String getActivityNameByModelId(Long modelId, String activityId) {
		QFilter[] filters = { new QFilter("id", "=", modelId) };
		DynamicObject model = QueryServiceHelper.queryOne("wf_model",
				"bpmnxmlid,entrabill", filters);
		// Same checks as for the definition, but bpmnxmlid serves as the resource id here.
		if (model == null) {
			return null;
		}
		String entityNumber = model.getString("entrabill");
		if (!validateEntityNumber(entityNumber)) {
			logger.debug(String.format("%s not exist.", entityNumber));
			return null;
		}
		Long resourceId = model.getLong("bpmnxmlid");

		return getActivityNameByResourceId(activityId, resourceId);
	}

	/**
	 * 验证元数据EntityNumber是否存在
	 */
	private boolean validateEntityNumber(String entityNumber) {
		// True when at least one bos_entityobject record has this number.
		return QueryServiceHelper.exists("bos_entityobject", new QFilter[] { new QFilter("number", "=", entityNumber) });
	}

	/**
	 * 查询流程图存储的节点名称
	 */
	private String getActivityNameByResourceId(String activityId, Long resourceId) {
		// Each missing step yields null, which the caller treats as no name: no id, no resource
		// row, empty data, an unparsed model, or no element for activityId.
		if (WfUtils.isEmpty(resourceId)) {
			return null;
		}

		QFilter[] filters = { new QFilter("id", "=", resourceId) };
		DynamicObject resource = QueryServiceHelper.queryOne("wf_resource", "data", filters);
		if (resource == null) {
			return null;
		}

		String modelJson = resource.getString("data");
		if (WfUtils.isEmpty(modelJson)) {
			return null;
		}

		BpmnModel bpmnModel = ProcessDefinitionUtil.getBpmnModel(modelJson);
		if (bpmnModel == null) {
			return null;
		}
		// activityId is the participant row's ftaskactivityid, matched against element ids in the
		// parsed model.
		FlowElement flowElement = bpmnModel.getFlowElement(activityId);
		if (flowElement != null) {
			return flowElement.getName();
		} else {
			return null;
		}
	}
}
