package com.ibm.autopd.internal.shared.nls;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Translated log and user messages of the autopd classes.
 */
public class Messages {
	private static final String BUNDLE_NAME = "com.ibm.autopd.internal.shared.nls.messages";

	/** Returns the message text as stored, without filling in arguments. */
	public static String getString(String key) {
		try {
			return ResourceBundle.getBundle(BUNDLE_NAME).getString(key);
		} catch (MissingResourceException e) {
			// A missing key shows as "!key!" (key abc gives "!abc!") instead of failing.
			return '!' + key + '!';
		}
	}

	/** Returns the message with {0}, {1}, ... replaced by the arguments. */
	public static String getString(String key, Object... args) {
		// MessageFormat fills the arguments, so a single quote in the text must be doubled to
		// show.
		return MessageFormat.format(getString(key), args);
	}
}
