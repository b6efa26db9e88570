/*
 * Stand-in for the platform's settings: the account, its databases by route key and the
 * entity-to-table map, read from platform.properties; a system property of the same name
 * overrides a value.
 */
package kd.bos.context;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

public final class Settings {

	private static final Properties FILE = new Properties();

	static {
		try (InputStream in = Settings.class.getResourceAsStream("/platform.properties")) {
			FILE.load(in);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	private Settings() {
	}

	public static String get(String key) {
		return System.getProperty(key, FILE.getProperty(key));
	}

	public static String get(String key, String defaultValue) {
		String value = get(key);
		return value == null ? defaultValue : value;
	}

	/** A comma-separated value as a list; an unset key gives an empty list. */
	public static List<String> list(String key) {
		String value = get(key);
		if (value == null || value.trim().isEmpty()) {
			return Collections.emptyList();
		}
		return Arrays.asList(value.trim().split("\\s*,\\s*"));
	}
}
