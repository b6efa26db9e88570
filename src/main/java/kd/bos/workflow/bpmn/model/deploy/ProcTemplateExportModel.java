package kd.bos.workflow.bpmn.model.deploy;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.DcBinder;

/**
 * Exported process templates (wf_proctemplate objects), as a template export XML holds them.
 */
public class ProcTemplateExportModel {

	private final List<DynamicObject> templates = new ArrayList<>();

	public static DcBinder getDCBinder() {
		return new DcBinder(ProcTemplateExportModel.class);
	}

	public List<DynamicObject> getTemplates() {
		return templates;
	}
}
