/*
 * Looks up localized strings for the security resources from one resource bundle. The lookup goes
 * through ClientMessages, reads the bundle loaded at class initialization directly, or goes
 * through ProcessAreaMessages for a given process area.
 */
package com.ibm.team.process.internal.service.security.resources;

import com.ibm.team.process.common.IProcessAreaHandle;
import com.ibm.team.process.service.ProcessAreaMessages;
import com.ibm.team.repository.service.ClientMessages;
import com.ibm.team.repository.service.IRepositoryItemService;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class Messages {
	
	private static final String BUNDLE_NAME = "com.ibm.team.process.internal.service.security.resources.messages";//$NON-NLS-1$

	private static final ResourceBundle RESOURCE_BUNDLE= ResourceBundle.getBundle(BUNDLE_NAME);

	private static final Messages SELF = new Messages();

	private Messages() {
	}

	public static String getClientString(final String key) {
		try {
			return ClientMessages.getString(SELF, BUNDLE_NAME, key);
		} catch (MissingResourceException e) {
			// A missing key yields the key between exclamation marks, e.g. !OperationResource.0!,
			// instead of an exception. getServerString does the same; getProcessAreaString has no
			// such fallback.
			return '!' + key + '!';
		}
	}

	public static String getServerString(final String key) {
		try {
			return RESOURCE_BUNDLE.getString(key);
		} catch (MissingResourceException e) {
			return '!' + key + '!';
		}
	}
	
	public static String getProcessAreaString(final String key, final IProcessAreaHandle areaHandle,
			final IRepositoryItemService itemService) {
		return ProcessAreaMessages.getString(SELF, BUNDLE_NAME, key, areaHandle, itemService);
	}

}
