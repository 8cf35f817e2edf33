/*
 * Looks up keys in one fixed bundle for the default locale and can format the result with
 * MessageFormat arguments.
 */
package com.ibm.esupport.client.product.rational.custom.shared.internal.util;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Reads the messages of the rational custom Ant tasks from their bundle.
 */
public class MessageUtil {
	private static final String BUNDLE_NAME = "com.ibm.esupport.client.product.rational.custom.shared.internal.util.messages";

	public static String getMessage(String key) {
		try {
			return ResourceBundle.getBundle(BUNDLE_NAME).getString(key);
		} catch (MissingResourceException e) {
			// A missing key, or a missing bundle, gives the key between exclamation marks, for
			// example "!foo!".
			return '!' + key + '!';
		}
	}

	public static String getMessage(String key, Object[] args) {
		return MessageFormat.format(getMessage(key), args);
	}
}
