/*
 * Looks up client strings in the updater's message bundle; a missing key comes back wrapped in
 * exclamation marks, so key X yields !X! instead of an exception.
 */
package com.ibm.team.process.service.updater;

import com.ibm.team.repository.service.ClientMessages;

import java.util.MissingResourceException;

public class Messages {
	    
	    private static final String BUNDLE_NAME = "com.ibm.team.process.service.updater.messages"; //$NON-NLS-1$
	    private static final Messages SELF = new Messages();
	
	    private Messages() {}
	
	    public static String getClientString(String key) {
	        try {
	            return ClientMessages.getString(SELF, BUNDLE_NAME, key);
	        } catch (MissingResourceException e) {
	            return new StringBuilder().append('!').append(key).append('!').toString();
	        }
	    }
}
