/*
 * Implements the repository service over the platform's data services: the template import saves
 * each template in turn, optionally deleting rows of the same number first, and the entity lookup
 * loads rows and wraps each row's id.
 */
package kd.bos.workflow.engine.impl;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.workflow.bpmn.model.deploy.ProcTemplateExportModel;
import kd.bos.workflow.engine.RepositoryService;
import kd.bos.workflow.engine.impl.persistence.entity.Entity;

public class RepositoryServiceImpl implements RepositoryService {

	@Override
	public void importProcTemplate(ProcTemplateExportModel model, boolean isCover, boolean isCheck) {
		for (DynamicObject template : model.getTemplates()) {
			if (isCover) {
				// With isCover, each wf_proctemplate row of the template's number is deleted
				// before the save, so the saved template takes its place; without it rows are only
				// added.
				DeleteServiceHelper.delete("wf_proctemplate",
						new QFilter[] { new QFilter("number", "=", template.getString("number")) });
			}
			SaveServiceHelper.save(new DynamicObject[] { template });
		}
	}

	@Override
	public List<Entity> findEntitiesByFilters(String entityNumber, QFilter[] filters, String selectFields, String orderBy) {
		List<Entity> entities = new ArrayList<>();
		for (DynamicObject object : BusinessDataServiceHelper.load(entityNumber, selectFields, filters, orderBy)) {
			Long id = object.getLong("id");
			// The id is read into a local per row, so each lambda Entity returns its own row's id.
			entities.add(() -> id);
		}
		return entities;
	}
}
