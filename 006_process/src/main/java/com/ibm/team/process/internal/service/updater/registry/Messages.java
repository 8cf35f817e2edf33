/*
 * Looks up localized strings from one properties bundle in three ways: for clients, for the
 * server, and for a process area.
 */
package com.ibm.team.process.internal.service.updater.registry;

import com.ibm.team.process.common.IProcessAreaHandle;
import com.ibm.team.process.service.ProcessAreaMessages;
import com.ibm.team.repository.service.ClientMessages;
import com.ibm.team.repository.service.IRepositoryItemService;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class Messages {

	private static final String BUNDLE_NAME = "com.ibm.team.process.internal.service.updater.registry.messages"; //$NON-NLS-1$

	/**
	 * Loaded once when the class initializes; if the bundle cannot be found, class initialization
	 * fails.
	 */
	private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle
			.getBundle(BUNDLE_NAME);

	private static final Messages SELF = new Messages();

	private Messages() {
	}

	public static String getClientString(String key) {
		try {
			return ClientMessages.getString(SELF, BUNDLE_NAME, key);
		} catch (MissingResourceException e) {
			// A missing key returns the key wrapped in exclamation marks, so "FOO" becomes
			// "!FOO!", and no exception is thrown.
			return '!' + key + '!';
		}
	}

	public static String getServerString(String key) {
		try {
			// Uses the bundle loaded above for the default locale.
			return RESOURCE_BUNDLE.getString(key);
		} catch (MissingResourceException e) {
			return '!' + key + '!';
		}
	}
	
	/**
	 * Unlike the two methods above, this one does not catch MissingResourceException.
	 */
	public static String getProcessAreaString(String key, IProcessAreaHandle areaHandle, IRepositoryItemService itemService) {
	    return ProcessAreaMessages.getString(SELF, BUNDLE_NAME, key, areaHandle, itemService);
	}

}
