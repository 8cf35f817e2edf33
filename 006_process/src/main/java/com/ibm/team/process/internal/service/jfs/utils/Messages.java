package com.ibm.team.process.internal.service.jfs.utils;

import com.ibm.team.repository.service.ClientMessages;

import java.util.MissingResourceException;

/**
 * Looks up client-visible strings from the messages bundle in this package.
 */
public class Messages {
	private final static String BUNDLE_NAME = "com.ibm.team.process.internal.service.jfs.utils.messages"; //$NON-NLS-1$

	private final static Messages SELF = new Messages();

	private Messages() {}

	/**
	 * Retrieves the client message text from the properties file for the specified <code>key</code>
	 * @param key The message key.
	 * @return The client message text, or the key enclosed in '!' if the key was not found in the properties file. 
	 */
	public static String getClientString(String key) {
		try {
			return ClientMessages.getString(SELF, BUNDLE_NAME, key); 
		} catch (MissingResourceException e) {
			// A missing key yields "!KEY!", for example "!NOT_FOUND!", instead of failing the
			// error response.
			return '!' + key + '!';
		}
	}
}
