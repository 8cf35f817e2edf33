package com.ibm.autopd.utils;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Translates keys through a named resource bundle. A key that the bundle lacks, or a null bundle,
 * gives the key itself, so plain text passes through unchanged.
 */
public class LanguageSupport {
	private static final String CORE_BUNDLE = "autopdcore";

	public static String getTranslatedStr(String key) {
		return getTranslatedStr(key, CORE_BUNDLE);
	}

	public static String getTranslatedStr(String key, String bundle) {
		return getTranslatedStr(key, bundle, Locale.getDefault());
	}

	/**
	 * A null key comes back as null. A missing bundle also throws MissingResourceException, so it
	 * gives the key too.
	 */
	public static String getTranslatedStr(String key, String bundle, Locale locale) {
		if (key == null || bundle == null)
			return key;
		try {
			return ResourceBundle.getBundle(bundle, locale).getString(key);
		} catch (MissingResourceException e) {
			return key;
		}
	}

	/**
	 * The untranslated key also goes through MessageFormat, so quotes or braces in it are treated
	 * as pattern syntax.
	 */
	public static String getTranslatedStrByMessageFormat(String key, String bundle, Object[] args) {
		return MessageFormat.format(getTranslatedStr(key, bundle), args);
	}
}
