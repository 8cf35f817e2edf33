/*
 * Looks up localized strings from one resource bundle in three ways: client strings through
 * ClientMessages, server strings straight from the bundle loaded once when the class loads, and
 * process-area strings through ProcessAreaMessages. The client and server lookups catch a missing
 * key and return it marked instead of throwing.
 */
package com.ibm.team.process.internal.service.admin.resources;

import com.ibm.team.process.common.IProcessAreaHandle;
import com.ibm.team.process.service.ProcessAreaMessages;
import com.ibm.team.repository.service.ClientMessages;
import com.ibm.team.repository.service.IRepositoryItemService;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class Messages {
	private static final String BUNDLE_NAME = "com.ibm.team.process.internal.service.admin.resources.messages"; //$NON-NLS-1$

	private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle.getBundle(BUNDLE_NAME);
	
	/**
	 * Single instance passed as the owner argument to ClientMessages and ProcessAreaMessages.
	 */
	private static final Messages SELF = new Messages();

	private Messages() {
	}

	public static String getClientString(String key) {
		try {
			return ClientMessages.getString(SELF, BUNDLE_NAME, key);
		} catch (MissingResourceException e) {
			// A missing key comes back wrapped in exclamation marks, e.g. "Foo" gives "!Foo!".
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

	public static String getProcessAreaString(String key, IProcessAreaHandle processAreaHandle, IRepositoryItemService itemService) {
		return ProcessAreaMessages.getString(SELF, 
				BUNDLE_NAME, key, 
				processAreaHandle, itemService);
	}
}
