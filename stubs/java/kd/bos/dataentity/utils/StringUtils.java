/*
 * Stand-in for the platform's string helpers.
 */
package kd.bos.dataentity.utils;

public class StringUtils {

	public static boolean isBlank(CharSequence text) {
		return text == null || text.toString().trim().isEmpty();
	}
}
