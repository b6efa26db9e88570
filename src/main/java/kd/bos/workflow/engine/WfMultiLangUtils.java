package kd.bos.workflow.engine;

import kd.bos.lang.Lang;

/**
 * Multi-language helpers of the workflow module.
 */
public class WfMultiLangUtils {

	/** The languages the account supports: every language of the platform. */
	public static Lang[] getSupportLangs() {
		return Lang.values();
	}
}
