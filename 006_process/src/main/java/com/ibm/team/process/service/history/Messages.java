/*
 * Looks up localized strings under one bundle name, either through ClientMessages or through a
 * ResourceBundle loaded once at class initialization; both lookups return a marked key instead of
 * throwing when it is missing.
 */
package com.ibm.team.process.service.history;

import com.ibm.team.repository.service.ClientMessages;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class Messages {

	private static final String BUNDLE_NAME = "com.ibm.team.process.service.history.messages"; //$NON-NLS-1$

	private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle
			.getBundle(BUNDLE_NAME);

	private Messages() {
	}
	
	private static final Messages SELF = new Messages();

	public static String getClientString(String key) {
		try {
			return ClientMessages.getString(SELF, BUNDLE_NAME, key);
		} catch (MissingResourceException e) {
			// A missing key such as "foo" comes back as "!foo!".
			return '!' + key + '!';
		}		
	}
	
	public static String getServerString(String key) {
		try {
			return RESOURCE_BUNDLE.getString(key);
		} catch (MissingResourceException e) {
			return '!' + key + '!';
		}
	}
}
