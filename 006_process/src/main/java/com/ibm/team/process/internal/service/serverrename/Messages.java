/*
 * Looks up client-facing strings by key in a resource bundle through ClientMessages, using one
 * private instance as the lookup anchor.
 */
package com.ibm.team.process.internal.service.serverrename;

import com.ibm.team.repository.service.ClientMessages;

import java.util.MissingResourceException;

public class Messages {	
	
	private static final String BUNDLE_NAME = "com.ibm.team.process.internal.service.serverrename.messages"; //$NON-NLS-1$

	private static final Messages SELF = new Messages();

	private Messages() {}
	
	public static String getClientString(String key) {
		try {
			return ClientMessages.getString(SELF, BUNDLE_NAME, key); 
		} catch (MissingResourceException e) {
			// A missing key comes back between exclamation marks, so "x" yields "!x!".
			return new StringBuilder(String.valueOf('!')).append(key).append('!').toString();
		}
	}
	
	
}
