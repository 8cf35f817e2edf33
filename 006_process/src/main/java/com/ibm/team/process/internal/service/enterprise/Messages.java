package com.ibm.team.process.internal.service.enterprise;

import com.ibm.team.process.common.IProcessAreaHandle;
import com.ibm.team.process.service.ProcessAreaMessages;
import com.ibm.team.repository.service.ClientMessages;
import com.ibm.team.repository.service.IRepositoryItemService;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

/*
 * Message lookup for this package. Besides client and server strings, getProcessAreaString() returns
 * a message translated by the given process area.
 */
public class Messages {

	private static final String BUNDLE_NAME = "com.ibm.team.process.internal.service.enterprise.messages"; //$NON-NLS-1$

	/**
	 * Loaded once at class initialization; a missing bundle fails class loading rather than a
	 * lookup.
	 */
	private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle.getBundle(BUNDLE_NAME);

	/**
	 * Passed to ClientMessages and ProcessAreaMessages as the owner of the bundle.
	 */
	private static final Messages SELF = new Messages();

	private Messages() {
	}

	/*
	 * Looks up a message key in the resource bundle and returns the corresponding value.
	 *
	 * @param messageKey the message's key
	 *
	 * @return the corresponding value
	 */
	public static String getClientString(String messageKey) {
		try {
			return ClientMessages.getString(SELF, BUNDLE_NAME, messageKey);
		} catch (MissingResourceException e) {
			// A missing key yields the key between exclamation marks, e.g. "!foo!", instead of an
			// exception, so callers always get a string.
			return '!' + messageKey + '!';
		}
	}

	/*
	 * Reads a string key from the properties file
	 *
	 * @param key the string key
	 *
	 * @return the value associated with the key
	 */
	public static String getServerString(String key) {
		try {
			// Looked up in the server's default locale bundle, unlike getClientString.
			return RESOURCE_BUNDLE.getString(key);
		} catch (MissingResourceException e) {
			return '!' + key + '!';
		}
	}

	/*
	 * Looks up a message key in the resource bundle and returns the corresponding value, translated by the
	 * associated process area.
	 *
	 * @param messageKey the message's key
	 *
	 * @return the corresponding value
	 */
	public static String getProcessAreaString(String messageKey, IProcessAreaHandle processArea,
			IRepositoryItemService itemService) {
		return ProcessAreaMessages.getString(SELF, BUNDLE_NAME, messageKey, processArea, itemService);
	}
}
