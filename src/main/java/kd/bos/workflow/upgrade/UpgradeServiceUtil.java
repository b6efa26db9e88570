/*
 * Fills the four-key result maps (success, log, el, errorInfo) that the upgrade services return.
 */
package kd.bos.workflow.upgrade;

import java.util.HashMap;
import java.util.Map;

import kd.bos.workflow.engine.WfUtils;

public class UpgradeServiceUtil {

	/**
	 * Mutates the given map in place and returns that same instance.
	 */
	public static Map<String, Object> wrapResultMap(Map<String, Object> resultMap, boolean success, String log, String el, String info) {
    	resultMap.put("success", success);
    	resultMap.put("log", log);
    	resultMap.put("el", el);
    	resultMap.put("errorInfo", info);
    	return resultMap;
	}
	
	public static Map<String, Object> afterExecuteSql(Map<String, Object> resultMap) {
		// A null or empty input is replaced by a new map; the result always reports success with
		// info "success".
		Map<String, Object> result = WfUtils.isEmptyForMap(resultMap) ? new HashMap<String, Object>() : resultMap;
		wrapResultMap(result, true, "", "", "success");
		return result;
	}
}
