package kd.bos.workflow.engine.impl.util;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;

import kd.bos.workflow.bpmn.model.BpmnModel;
import kd.bos.workflow.bpmn.model.FlowElement;

/**
 * Process definition helpers.
 */
public class ProcessDefinitionUtil {

	/**
	 * The model of a process model's JSON, one flow element per shape of its "childShapes"
	 * ("resourceId", "properties.name"); null when the JSON cannot be read.
	 */
	public static BpmnModel getBpmnModel(String json) {
		JsonNode root;
		try {
			root = BpmnModelUtil.MAPPER.readTree(json);
		} catch (JsonProcessingException e) {
			return null;
		}
		BpmnModel bpmnModel = new BpmnModel();
		for (JsonNode shape : root.path("childShapes")) {
			bpmnModel.addFlowElement(new FlowElement(shape.path("resourceId").asText(),
					shape.path("properties").path("name").textValue()));
		}
		return bpmnModel;
	}
}
