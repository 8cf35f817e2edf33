/*
 * Looks up localized message strings from this package's "messages" bundle. Client strings go
 * through ClientMessages, server strings come straight from the static ResourceBundle, and
 * process-area strings are resolved for a given owning area.
 */
package com.ibm.team.process.internal.service;

import com.ibm.team.process.common.IProcessAreaHandle;
import com.ibm.team.process.service.ProcessAreaMessages;
import com.ibm.team.repository.service.ClientMessages;
import com.ibm.team.repository.service.IRepositoryItemService;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

// This class is used to retrieve messages from this bundle.
public class Messages {
	private static final String BUNDLE_NAME = "com.ibm.team.process.internal.service.messages";//$NON-NLS-1$

	/**
	 * Loaded once when the class is initialized; a missing bundle fails class loading instead of a
	 * single lookup.
	 */
	private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle.getBundle(BUNDLE_NAME);

	/**
	 * Used only as the anchor object passed to the client and process-area lookups.
	 */
	private static final Messages SELF = new Messages();

	private Messages() {
	}

	public static String getClientString(String key) {
		try {
			return ClientMessages.getString(SELF, BUNDLE_NAME, key);
		} catch (MissingResourceException e) {
			// A missing key is returned in marked form rather than throwing, for example "X.1"
			// becomes "!X.1!".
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

	public static String getProcessAreaString(String key, IProcessAreaHandle ownerHandle, IRepositoryItemService itemService) {
	    // Has no fallback for missing keys here; any lookup failure comes from
	    // ProcessAreaMessages.
	    return ProcessAreaMessages.getString(SELF, BUNDLE_NAME, key, ownerHandle, itemService);
	}

}
