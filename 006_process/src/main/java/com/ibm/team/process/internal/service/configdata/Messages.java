package com.ibm.team.process.internal.service.configdata;

import com.ibm.team.process.common.IProcessAreaHandle;
import com.ibm.team.process.service.ProcessAreaMessages;
import com.ibm.team.repository.service.ClientMessages;
import com.ibm.team.repository.service.IRepositoryItemService;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Accessor class for the resource bundle {@value #BUNDLE_NAME}.
 * <p>
 * Strings can be looked up for the client through {@link ClientMessages},
 * directly from the server side bundle, or per process area through
 * {@link ProcessAreaMessages}.
 * </p>
 */
@SuppressWarnings("nls")
public class Messages {

	private static final String BUNDLE_NAME = "com.ibm.team.process.internal.service.configdata.messages";
	/**
	 * The bundle is loaded once when the class initializes, so a missing bundle fails class
	 * loading rather than each lookup.
	 */
	private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle.getBundle(BUNDLE_NAME);
	private static final Messages SELF = new Messages();

    private Messages() {
    }
    
	/**
	 * Returns the localized string for the given key.
	 * 
	 * @param key A resource bundle key.
	 * @return A translated string.
	 */
	public static String getClientString(String key) {
		// A missing key yields the key wrapped in exclamation marks instead of an exception, so
		// "foo" becomes "!foo!" and stays visible in the output.
		try {
			return ClientMessages.getString(SELF, BUNDLE_NAME, key);
		} catch (MissingResourceException e) {
			return '!' + key + '!';
		}
	}

	/**
	 * Returns the localized string for the given key.
	 * 
	 * @param key A resource bundle key.
	 * @return A translated string.
	 */
	public static String getServerString(String key) {
		// Looks up the server-side bundle directly with the default locale; the same "!key!"
		// fallback applies as for client strings.
		try {
			return RESOURCE_BUNDLE.getString(key);
		} catch (MissingResourceException e) {
			return '!' + key + '!';
		}
	}

	/**
	 * Returns the string for the given key as resolved by {@link ProcessAreaMessages}
	 * for the given process area. Only keys defined in this bundle can be used.
	 * 
	 * @param string a string to return
	 * @param processAreaHandle a process area handle that provides location. For
	 * project scope this is null other wise pass in your process area.
	 * @param itemService a reference to the item service
	 * @return the value for string including possible {0}, {1}, etc.
	 */
	public static String getProcessAreaString(String string, IProcessAreaHandle processAreaHandle, IRepositoryItemService itemService) {
		// No fallback here; whatever ProcessAreaMessages does for a missing key or a null handle
		// reaches the caller unchanged.
		return ProcessAreaMessages.getString(SELF, BUNDLE_NAME, string, processAreaHandle, itemService);
	}


}
