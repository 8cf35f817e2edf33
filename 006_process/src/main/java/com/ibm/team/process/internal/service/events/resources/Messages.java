/*
 * Looks up localized strings in this package's messages bundle, with separate lookups for
 * client-facing text, server log text and process area text. A missing key in the client or server
 * lookup returns the key between exclamation marks, e.g. "!EventsResource.0!", rather than
 * throwing.
 */
package com.ibm.team.process.internal.service.events.resources;

import com.ibm.team.process.common.IProcessAreaHandle;
import com.ibm.team.process.service.ProcessAreaMessages;
import com.ibm.team.repository.service.ClientMessages;
import com.ibm.team.repository.service.IRepositoryItemService;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class Messages {

    private static final String BUNDLE_NAME = "com.ibm.team.process.internal.service.events.resources.messages"; //$NON-NLS-1$

    /**
     * Loaded once when the class initialises; if the bundle cannot be found, getBundle throws and
     * class initialisation fails.
     */
    private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle.getBundle(BUNDLE_NAME);

    /**
     * The private constructor leaves this single instance as the object passed to the shared
     * message helpers.
     */
    private static final Messages SELF = new Messages();

    private Messages() {
        // prevent instantiation
    }

    public static String getClientString(String key) {
        try {
            return ClientMessages.getString(SELF, BUNDLE_NAME, key);
        } catch (MissingResourceException e) {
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

    /**
     * Unlike the two lookups above, no MissingResourceException is caught here.
     */
    public static String getProcessAreaString(String key, IProcessAreaHandle areaHandle,IRepositoryItemService itemService) {
        return ProcessAreaMessages.getString(SELF, BUNDLE_NAME, key,areaHandle,itemService);
    }
}
