package kd.bos.workflow.engine.impl.util;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * Reads a process model's JSON.
 */
public class BpmnModelUtil {

	static final ObjectMapper MAPPER = new ObjectMapper();

	/**
	 * The value at the dotted path (e.g. "properties.allowNextPersonWhenStart") of the model JSON:
	 * true/false as Boolean, text as String, a number as Number; null when absent.
	 */
	public static Object getProcessProperty(String json, String path) {
		JsonNode node;
		try {
			node = MAPPER.readTree(json);
		} catch (JsonProcessingException e) {
			throw new IllegalArgumentException(e.getMessage(), e);
		}
		for (String name : path.split("\\.")) {
			node = node == null ? null : node.get(name);
		}
		if (node == null || node.isNull()) {
			return null;
		}
		if (node.isBoolean()) {
			return node.booleanValue();
		}
		if (node.isNumber()) {
			return node.numberValue();
		}
		return node.isTextual() ? node.textValue() : node.toString();
	}
}
