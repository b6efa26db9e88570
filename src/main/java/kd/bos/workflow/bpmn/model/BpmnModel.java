package kd.bos.workflow.bpmn.model;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A process model: its flow elements by id.
 */
public class BpmnModel {

	private final Map<String, FlowElement> flowElements = new LinkedHashMap<>();

	public void addFlowElement(FlowElement flowElement) {
		flowElements.put(flowElement.getId(), flowElement);
	}

	/** The element with this id, or null. */
	public FlowElement getFlowElement(String id) {
		return flowElements.get(id);
	}
}
