package kd.bos.workflow.engine;

import java.util.List;

import kd.bos.orm.query.QFilter;
import kd.bos.workflow.bpmn.model.deploy.ProcTemplateExportModel;
import kd.bos.workflow.engine.impl.persistence.entity.Entity;

/**
 * The workflow's repository of models and templates.
 */
public interface RepositoryService {

	/**
	 * Writes each template of the model as a wf_proctemplate row; with isCover it replaces the row
	 * of the same number. isCheck false asks for the import alone.
	 */
	void importProcTemplate(ProcTemplateExportModel model, boolean isCover, boolean isCheck);

	List<Entity> findEntitiesByFilters(String entityNumber, QFilter[] filters, String selectFields, String orderBy);
}
