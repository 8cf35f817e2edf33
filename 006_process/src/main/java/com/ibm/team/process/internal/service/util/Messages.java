/*
 * Looks up user-facing strings by key in this package's messages bundle.
 */
package com.ibm.team.process.internal.service.util;

import com.ibm.team.repository.service.ClientMessages;

import java.util.MissingResourceException;

@SuppressWarnings("nls")
public class Messages {

	private static final String BUNDLE_NAME = "com.ibm.team.process.internal.service.util.messages";

	private static final Messages SELF = new Messages();

	private Messages() {
	}

	public static String getClientString(String key) {
		try {
			return ClientMessages
					.getString(SELF, BUNDLE_NAME, key);
		} catch (MissingResourceException e) {
			// A missing key returns the key wrapped in exclamation marks, for example
			// "!ApplicationVisibilityUtil_0!", rather than throwing.
			return '!' + key + '!';
		}
	}

}
