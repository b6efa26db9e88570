/*
 * Deploys a preset process template after an upgrade SQL file runs. It takes the newest
 * wf_deploysql record for the file name and reads its Base64 content. The content comes from
 * filecontent, or from detail rows joined in FSEQ order when that field is empty. The content is
 * deserialized to XML and parsed into a template export model. The first template is marked preset
 * and enabled, imported, and then has its dates and users restored. Execution time, outcome and
 * error are saved on the deploy record, and the detail rows read are deleted only on success.
 */
package kd.bos.workflow.upgrade;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.DcxmlSerializer;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.workflow.bpmn.model.deploy.ProcTemplateExportModel;
import kd.bos.workflow.engine.RepositoryService;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.persistence.entity.Entity;
import kd.bos.workflow.service.WorkflowService;
import kd.bos.wf.servicehelper.ServiceFactory;

public class WorkflowPresetProcTemplateServiceImpl implements IUpgradeService {

    protected Log log = LogFactory.getLog(this.getClass());

    @Override
    public UpgradeResult afterExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        String fields = "id, filecontent, issuccess, executiontime, errorinfo";
        QFilter[] filters = new QFilter[] {
                new QFilter("filename", "=", sqlFileName)
        };
        // The "id desc" order makes index 0 the record with the highest id for this file name.
        DynamicObject[] deployInfos = BusinessDataServiceHelper.load("wf_deploysql", fields, filters, "id desc");
        // Without a deploy record the method fails early, so nothing is saved or deleted.
        if (deployInfos.length < 1) {
            UpgradeResult result = new UpgradeResult();
            result.setSuccess(false);
            result.setErrorInfo(String.format("The deployInfo of %s can not found.", sqlFileName));
            return result;
        }

        return deployProcTemplate(deployInfos[0]);
    }

    protected UpgradeResult deployProcTemplate(DynamicObject deployInfo) {
        UpgradeResult result = new UpgradeResult();
        // Collects the ids of detail rows whose content was read, so they can be deleted after a
        // successful deploy.
        List<Long> entryIds = new ArrayList<>(16);

        try {
            // Execution time is set first, so it is saved even when deployment fails.
            deployInfo.set("executiontime", WfUtils.now());

            String content = deployInfo.getString("filecontent");
            if (WfUtils.isEmpty(content)) {
                StringBuilder datas = new StringBuilder();
                // The id is formatted straight into the SQL text. ORDER BY FSEQ keeps the Base64
                // chunks in their stored order before concatenation.
                String sql = String.format("SELECT FENTRYID,FCONTENT FROM T_WF_DEPLOYSQLDETAIL WHERE FID = %s ORDER BY FSEQ ASC;",
                        deployInfo.get("id"));
                try (DataSet ds = DB.queryDataSet("wf.deploysql.querySqlContent", WfUtils.WFS, sql)) {
                    Iterator<Row> iter = ds.iterator();
                    while (iter.hasNext()) {
                        Row row = iter.next();
                        datas.append(row.getString("FCONTENT"));
                        entryIds.add(row.getLong("FENTRYID"));
                    }
                }
                content = datas.toString();
            }

            // The concatenated content is Base64-decoded and deserialized into a String holding
            // the template XML.
            String procTplXml = (String)SerializationUtils.deSerializeFromBase64(content);

            DcxmlSerializer serializer = new DcxmlSerializer(ProcTemplateExportModel.getDCBinder());
            serializer.setColloctionIgnorePKValue(true);

            ProcTemplateExportModel model = (ProcTemplateExportModel)serializer.deserializeFromString(procTplXml, null);
            // 模板设置为预设并启用
            DynamicObject template = model.getTemplates().get(0);
            // Only the first template in the model is changed; any others are imported as they
            // are.
            template.set("preset", true);
            template.set("status", "enable");

            importProcTemplate(model, template);

            result.setSuccess(true);
            deployInfo.set("issuccess", true);
        } catch (Exception e) {
            String errorInfo = WfUtils.getExceptionStacktrace(e);
            deployInfo.set("errorinfo", errorInfo);
            result.setSuccess(false);
            result.setErrorInfo(errorInfo);
            // Clearing the ids after a failure means no detail rows are passed for deletion below.
            entryIds.clear();
        }

        // The deploy record is saved on both paths, carrying either issuccess or errorinfo.
        SaveServiceHelper.save(new DynamicObject[] {deployInfo});

        // 删除已读取的脚本明细分录
        MainEntityType entityType = EntityMetadataCache.getDataEntityType("wf_deploysql");
        EntityType entryEntityType = entityType.getAllEntities().get("entryentity");
        // entryIds is empty after a failure, or when filecontent already held the whole script.
        DeleteServiceHelper.delete(entryEntityType, entryIds.toArray());

        return result;
    }

    private void importProcTemplate(ProcTemplateExportModel model, DynamicObject template) {
        String templateNumber = template.getString("number");
        WorkflowService service = ServiceFactory.getService(WorkflowService.class);
        QFilter[] filters = new QFilter[] {
                new QFilter("number", "=", templateNumber)
        };
        // If a template with the same number already exists, the import is told to cover it.
        boolean isCover = QueryServiceHelper.exists("wf_proctemplate", filters);

        RepositoryService repositoryService = service.getRepositoryService();
        repositoryService.importProcTemplate(model, isCover, false);

        // 更新模板创建时间、修改时间、创建者、修改者
        try {
            // The template with the latest MODIFYDATE for this number is taken as the one just
            // imported.
            List<Entity> entities = repositoryService.findEntitiesByFilters("wf_proctemplate", filters, "id", "MODIFYDATE DESC");
            if (!entities.isEmpty()) {
                // Copies the creation and modification dates and creator and modifier ids from the
                // exported template onto the stored row.
                String sql = "UPDATE T_WF_PROCTPL SET FCREATEDATE = ?, FMODIFYDATE = ?, FCREATORID = ?, FMODIFIERID = ? WHERE FID = ?;";
                Object[] params = new Object[] {template.getDate("createDate"), template.getDate("modifyDate"),
                        template.getLong("creatorid_id"), template.getLong("modifierid_id"), entities.get(0).getId()};
                DB.execute(DBRoute.workflow, sql, params);
            }
        } catch (Exception e) {
            // A failure here is only logged. The import stands and the caller still reports
            // success.
            log.info(String.format("update template info failed. %s", WfUtils.getExceptionStacktrace(e)));
        }
    }

}
