/*
 * Looks up localized strings by key in one resource bundle, loaded once when the class
 * initializes.
 */
package com.ibm.team.process.service.command;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class Messages {
	private static final String BUNDLE_NAME = "com.ibm.team.process.service.command.messages";
	private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle.getBundle(BUNDLE_NAME);

	private Messages() {
	}

	public static String getString(String key) {
		try {
			return RESOURCE_BUNDLE.getString(key);
		} catch (MissingResourceException e) {
			// A missing key returns the key marked instead of throwing, e.g. key "x" gives "!x!".
			return '!' + key + '!';
		}
	}
}
