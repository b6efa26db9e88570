package kd.bos.workflow.engine;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.lang.Lang;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Helpers of the workflow module.
 */
public class WfUtils {

	public static final DBRoute WFS = new DBRoute("wfs");

	public static String getExceptionStacktrace(Throwable e) {
		StringWriter writer = new StringWriter();
		e.printStackTrace(new PrintWriter(writer));
		return writer.toString();
	}

	/**
	 * Empty: null, a String blank after trim (the tables mark "no value" with one space), a Long
	 * equal to 0 (id columns default to 0), an ILocaleString with no text.
	 */
	public static boolean isEmpty(Object value) {
		if (value == null) {
			return true;
		}
		if (value instanceof String) {
			return ((String) value).trim().isEmpty();
		}
		if (value instanceof Long) {
			return (Long) value == 0L;
		}
		if (value instanceof ILocaleString) {
			ILocaleString localeString = (ILocaleString) value;
			for (Lang lang : Lang.values()) {
				if (!isEmpty(localeString.getItem(lang.toString()))) {
					return false;
				}
			}
			return true;
		}
		return false;
	}

	public static boolean isNotEmpty(Object value) {
		return !isEmpty(value);
	}

	public static boolean isNotEmptyString(Object value) {
		return value instanceof String && isNotEmpty(value);
	}

	public static boolean isEmptyForMap(Map<?, ?> map) {
		return map == null || map.isEmpty();
	}

	public static boolean isNotEmptyForCollection(Collection<?> collection) {
		return collection != null && !collection.isEmpty();
	}

	public static boolean isNotEmptyForArrays(Object[] array) {
		return array != null && array.length > 0;
	}

	public static Date now() {
		return new Date();
	}

	/**
	 * Runs the batch on the workflow route in chunks of batchSize; returns how many parameter rows
	 * it ran, 0 for none.
	 */
	public static int executeBatch(String sql, List<Object[]> params, int batchSize) {
		if (!isNotEmptyForCollection(params)) {
			return 0;
		}
		for (int from = 0; from < params.size(); from += batchSize) {
			DB.executeBatch(DBRoute.workflow, sql, params.subList(from, Math.min(from + batchSize, params.size())));
		}
		return params.size();
	}

	/**
	 * The user's Simplified Chinese name; null for an unknown user.
	 */
	public static String findUserNameForSimplifiedCHINESE(Long userId) {
		DynamicObject user = QueryServiceHelper.queryOne("bos_user", "name", new QFilter[] { new QFilter("id", "=", userId) });
		return user == null ? null : user.getLocaleString("name").getLocaleValue_zh_CN();
	}
}
