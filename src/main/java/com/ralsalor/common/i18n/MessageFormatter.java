package com.ralsalor.common.i18n;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Formats the messages of the resource bundles.
 */
public class MessageFormatter {

	/** When set, message bundles are looked up through this class loader. */
	public static ClassLoader projectClassLoader;

	/**
	 * Formats the bundle's message for key with params. A key the bundle does not hold is used as
	 * the message itself.
	 */
	public static String format(String bundleName, String key, Object... params) {
		if (key == null) {
			return null;
		}
		ClassLoader loader = (projectClassLoader != null) ? projectClassLoader : MessageFormatter.class.getClassLoader();
		String pattern = key;
		try {
			pattern = ResourceBundle.getBundle(bundleName, Locale.getDefault(), loader).getString(key);
		} catch (MissingResourceException e) {
			// the key is the message
		}
		return (params == null || params.length == 0) ? pattern : MessageFormat.format(pattern, params);
	}
}
