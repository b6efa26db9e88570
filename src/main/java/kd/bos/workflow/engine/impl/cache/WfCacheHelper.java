/*
 * Keeps workflow cache entries in one static concurrent map that every caller in the process
 * shares, keyed by strings such as entity-operation keys.
 */
package kd.bos.workflow.engine.impl.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The workflow's cache, an in-process map.
 */
public class WfCacheHelper {

	private static final Map<String, Object> CACHE = new ConcurrentHashMap<>();

	/** The cache key of one entity operation. */
	public static String getWholeKey(String entityNumber, String operation) {
		// For example, bill_a and submit give the key bill_a_submit.
		return String.format("%s_%s", entityNumber, operation);
	}

	public static Object get(String key) {
		return CACHE.get(key);
	}

	public static void put(String key, Object value) {
		CACHE.put(key, value);
	}

	public static void removeCacheByKeys(String... keys) {
		for (String key : keys) {
			CACHE.remove(key);
		}
	}
}
