package kd.bos.bec.engine.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The event engine's cache, an in-process map.
 */
public class EvtCacheHelper {

	private static final String EVT_QUEUE = "evtqueue";
	private static final Map<String, Object> CACHE = new ConcurrentHashMap<>();

	/** The cached event-queue configuration, null when none is cached. */
	public static Object getEvtQueue() {
		return CACHE.get(EVT_QUEUE);
	}

	public static void putEvtQueue(Object evtQueue) {
		CACHE.put(EVT_QUEUE, evtQueue);
	}

	/** Drops the cached event-queue configuration. */
	public static void removeEvtQueue() {
		CACHE.remove(EVT_QUEUE);
	}
}
