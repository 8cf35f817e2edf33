/*
 * Looks up localized text from one message bundle in three ways: client strings through
 * ClientMessages, server strings straight from a ResourceBundle loaded when the class initializes,
 * and process-area strings through ProcessAreaMessages. The static block binds the NLS fields of
 * this class from the same bundle name.
 */
package com.ibm.team.process.internal.service.enterprise.resources;

import com.ibm.team.process.common.IProcessAreaHandle;
import com.ibm.team.process.service.ProcessAreaMessages;
import com.ibm.team.repository.service.ClientMessages;
import com.ibm.team.repository.service.IRepositoryItemService;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

import org.eclipse.osgi.util.NLS;

public class Messages extends NLS {
	private static final String BUNDLE_NAME = "com.ibm.team.process.internal.service.enterprise.resources.messages"; //$NON-NLS-1$

	private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle.getBundle(BUNDLE_NAME);

	/**
	 * One shared instance is passed to the helper lookups together with the bundle name.
	 */
	private static final Messages SELF = new Messages();

	static {
		NLS.initializeMessages(BUNDLE_NAME, Messages.class);
	}

	public static String getClientString(String key) {
		try {
			return ClientMessages.getString(SELF, BUNDLE_NAME, key);
		} catch (MissingResourceException e) {
			// A missing key gives a visible marker instead of an exception, e.g. key "X" returns
			// "!X!".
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
	
	public static String getProcessAreaString(String key, IProcessAreaHandle areaHandle, IRepositoryItemService itemService) {
		return ProcessAreaMessages.getString(SELF, BUNDLE_NAME, key, areaHandle, itemService);
	}
}
