/*
 * Serves localized strings from one bundle: server strings come from a bundle loaded at class
 * initialization, and client strings come through ClientMessages. A missing key on either path
 * yields the key wrapped in exclamation marks, for example "!title!", instead of an exception.
 */
package com.ibm.team.process.internal.service.web;

import com.ibm.team.repository.service.ClientMessages;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class Messages {

    private static final String BUNDLE_NAME = "com.ibm.team.process.internal.service.web.messages"; //$NON-NLS-1$
	private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle.getBundle(BUNDLE_NAME);
	/**
	 * ClientMessages is passed this instance as its first argument.
	 */
	private static final Messages SELF = new Messages(); // Dummy instance to get the client resource bundle
	
	private Messages() {
	}

	public static String getClientString(String key) {
		try {
			return ClientMessages.getString(SELF, BUNDLE_NAME, key);
		} catch (MissingResourceException e) {
			return new StringBuilder(String.valueOf('!')).append(key).append('!').toString();
		}
	}
	
	public static String getServerString(String key) {
		try {
			return RESOURCE_BUNDLE.getString(key);
		} catch (MissingResourceException e) {
			return new StringBuilder(String.valueOf('!')).append(key).append('!').toString();
		}
	}
}
