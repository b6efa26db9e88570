/*
 * Holds one process element's id and display name, fixed at construction and read through getters.
 */
package kd.bos.workflow.bpmn.model;

/**
 * An element of a process model.
 */
public class FlowElement {

	private final String id;
	private final String name;

	public FlowElement(String id, String name) {
		this.id = id;
		this.name = name;
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}
}
