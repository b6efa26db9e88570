package kd.bos.workflow.engine;

/**
 * Configuration of the workflow module; system properties stand for the config centre.
 */
public class WfConfigurationUtil {

	public static String getConfigCenterVal(String key) {
		return System.getProperty(key);
	}
}
