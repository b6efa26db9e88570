/*
 * Stand-in for the platform's resource manager: it has no translations, so a text is its
 * Simplified Chinese source.
 */
package kd.bos.dataentity.resource;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.lang.Lang;

public class ResManager {

	public static String loadKDString(String text, String key, String project, Object... args) {
		return args == null || args.length == 0 ? text : String.format(text, args);
	}

	public static LocaleString getLocaleString(String text, String key, String project) {
		LocaleString localeString = new LocaleString();
		localeString.setItem(Lang.zh_CN.toString(), text);
		return localeString;
	}
}
