/*
 * Resolves service objects by name. A static map ties each name to an implementation class name,
 * and a lookup hands that class name to TypesContainer, which gives back one shared instance per
 * class. The map is filled once in the static block and can be changed at runtime through
 * putService. Both getService overloads read that same map. The Class-based lookup uses only the
 * type's simple name, so a type resolves only when some key equals that simple name exactly.
 */
package kd.bos.wf.servicehelper;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.resource.ResManager;

public class ServiceFactory {

    /**
     * Registry from service name to fully qualified class name. Keys are case-sensitive, so
     * "WorkflowService" and "UpdateMsgTemplateNumberService", which start in uppercase, must be
     * requested exactly as written.
     */
    private static Map<String, String> serviceMap;

    static {
        // Only class names are stored, so no implementation class is touched until a lookup asks
        // for it by name.
        serviceMap = new HashMap<>();
        serviceMap.put("presetProcTemplateService", "kd.bos.workflow.upgrade.WorkflowPresetProcTemplateServiceImpl");
        serviceMap.put("processConfigUpgradeService", "kd.bos.workflow.upgrade.ProcessConfigUpgradeServiceImpl");
        serviceMap.put("alterJobRecordFieldService", "kd.bos.workflow.upgrade.AlterJobRecordFieldServiceImpl");
        serviceMap.put("addJobRecordBizTraceNoFieldService", "kd.bos.workflow.upgrade.AddJobRecordBizTraceNoFieldServiceImpl");
        serviceMap.put("evtJobRecordAddFieldsService", "kd.bos.workflow.upgrade.EvtJobRecordAddFieldsServiceImpl");
        serviceMap.put("repairTaskHandleLogUpgradeService", "kd.bos.workflow.upgrade.RepairTaskHandleLogUpgradeServiceImpl");
        serviceMap.put("processInstanceUpgradeService", "kd.bos.workflow.upgrade.ProcessInstanceUpgradeServiceImpl");
        serviceMap.put("repairParticipantNameUpgradeService", "kd.bos.workflow.upgrade.RepairParticipantNameUpgradeServiceImpl");
        serviceMap.put("migrateDBData2WfFromSysService", "kd.bos.workflow.message.service.impl.MigrateDBData2WfFromSysImpl");
        serviceMap.put("modelAndProcdefApplicationIdUpgradeService", "kd.bos.workflow.upgrade.ModelAndProcdefApplicationIdUpgradeServiceImpl");
        serviceMap.put("updateMsgTemplateDataService", "kd.bos.workflow.message.service.impl.UpdateMsgTemplateDataImpl");
        serviceMap.put("clearEntityOperationCacheService", "kd.bos.workflow.upgrade.ClearEntityOperationCacheServiceImpl");
        serviceMap.put("UpdateMsgTemplateNumberService", "kd.bos.workflow.message.service.impl.UpdateMsgTemplateNumberImpl");
        serviceMap.put("clearMsgCacheService", "kd.bos.workflow.message.service.impl.ClearMsgCacheImpl");
        serviceMap.put("updateMessageTableIndex", "kd.bos.workflow.message.service.impl.UpdateMessageTableIndexImpl");
        serviceMap.put("addJobRecordBusinessKeyIndexService", "kd.bos.workflow.upgrade.AddJobRecordBusinessKeyIndexServiceImpl");
        serviceMap.put("insertConfCenterSmsPropertyImpl", "kd.bos.workflow.message.service.impl.InsertConfCenterSmsPropertyImpl");
        serviceMap.put("archiveResultNotifyService", "kd.bos.message.archive.archiveplugin.ArchiveResultNotifyServiceImpl");
        serviceMap.put("clearMessageQuantitySummaryService", "kd.bos.workflow.message.service.impl.ClearMessageQuantitySummaryServiceImpl");
        serviceMap.put("addJobRecordOrgFieldsService", "kd.bos.workflow.upgrade.AddJobRecordOrgFieldsServiceImpl");
        serviceMap.put("updateMsgChannelService", "kd.bos.workflow.message.service.impl.UpdateMsgChannelImpl");
        serviceMap.put("addJobRecordLockTimeIndexService", "kd.bos.workflow.upgrade.AddJobRecordLockTimeIndexServiceImpl");
        serviceMap.put("billSummaryAddMulContentService", "kd.bos.workflow.upgrade.BillSummaryAddMulContentServiceImpl");
        serviceMap.put("evtQueueUpgradeService", "kd.bos.workflow.upgrade.EvtQueueUpgradeServiceImpl");
        serviceMap.put("addCirculateMessageTypeService", "kd.bos.workflow.upgrade.AddCirculateMessageTypeServiceImpl");
        serviceMap.put("messsgeTypeConfigService", "kd.bos.workflow.upgrade.MessageTypeConfigServiceImpl");
        serviceMap.put("WorkflowService", "kd.bos.workflow.service.impl.WorkflowServiceImpl");

    }

    /**
     * The type is reduced to its simple name, so a type named WorkflowService resolves through the
     * "WorkflowService" entry. The cast to T is unchecked, so a registered implementation that is
     * not a T fails with ClassCastException where the caller uses the result, not here.
     */
    public static <T> T getService(Class<T> clazz) {
        return (T) getService(clazz.getSimpleName());
    }

    /**
     * Adds a mapping or replaces an existing one, including the defaults from the static block.
     * Every later lookup of that name sees the change.
     */
    public static void putService(String serviceName, String serviceImpl) {
        serviceMap.put(serviceName, serviceImpl);
    }

    /**
     * An unknown name fails fast with a RuntimeException whose localized message puts the
     * requested name in place of %s. A null name also ends up here, because HashMap accepts a null
     * key and returns null for it.
     */
    public static Object getService(String serviceName) {
        String className = serviceMap.get(serviceName);
        if (className == null) {
            throw new RuntimeException(
                    String.format(ResManager.loadKDString("%s对应的服务实现未找到。", "ServiceFactory_0", "bos-wf-servicehelper", new Object[0]),
                            serviceName));
        }
        // Returns the container's single instance for this class name, so repeated lookups of the
        // same name share one object.
        return TypesContainer.getOrRegisterSingletonInstance(className);
    }
}
