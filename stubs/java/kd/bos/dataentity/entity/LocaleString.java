/*
 * Stand-in for the platform's multi-language text: one text per locale id.
 */
package kd.bos.dataentity.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.lang.Lang;

public class LocaleString implements ILocaleString {

	private final Map<String, String> items = new LinkedHashMap<>();

	public void setItem(String localeId, String value) {
		items.put(localeId, value);
	}

	@Override
	public String getItem(String localeId) {
		return items.get(localeId);
	}

	@Override
	public String getLocaleValue_zh_CN() {
		return items.get(Lang.zh_CN.toString());
	}
}
