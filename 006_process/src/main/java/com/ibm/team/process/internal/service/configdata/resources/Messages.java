package com.ibm.team.process.internal.service.configdata.resources;

import com.ibm.team.process.common.IProcessAreaHandle;
import com.ibm.team.process.service.ProcessAreaMessages;
import com.ibm.team.repository.service.ClientMessages;
import com.ibm.team.repository.service.IRepositoryItemService;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Looks up localized strings in this package's resource bundle. Client strings and server log
 * strings are resolved through separate paths.
 */
public class Messages {
    private static final String         BUNDLE_NAME     = "com.ibm.team.process.internal.service.configdata.resources.messages";                 //$NON-NLS-1$

    /**
     * The bundle is loaded when the class initializes; if it is missing, class loading fails
     * rather than each lookup.
     */
    private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle.getBundle( BUNDLE_NAME );

    private static final Messages       SELF            = new Messages();

    private Messages() {
    }

    /**
     * Get a message that will be returned to the client.
     * 
     * @param key
     *                The key
     * @return The message from the resource bundle
     */
    public static String getClientString(String key) {
        try {
            // Client strings go through ClientMessages, which is given the bundle name rather than
            // the preloaded bundle used for server strings.
            return ClientMessages.getString( SELF, BUNDLE_NAME, key );
        } catch (MissingResourceException e) {
            // A missing key returns the key wrapped in '!' instead of throwing, so callers always
            // get a non-null string to show.
            return '!' + key + '!';
        }
    }

    /**
     * Get a message that will be returned to the service logs.
     * 
     * @param key
     *                The key
     * @return The message from the resource bundle
     */
    public static String getServerString(String key) {
        try {
            return RESOURCE_BUNDLE.getString( key );
        } catch (MissingResourceException e) {
            // Same fallback as client strings: a missing key produces "!key!" in the log rather
            // than an exception.
            return '!' + key + '!';
        }
    }

    /**
     * Get a message that will be returned to the client.
     * 
     * @param projectArea
     *                    The process area handle
     * @param key
     *                The key
     * @return The message from the resource bundle
     */
    public static String getProcessAreaString(String key, IProcessAreaHandle projectArea, IRepositoryItemService itemService) {
        return ProcessAreaMessages.getString( SELF, BUNDLE_NAME, key, projectArea, itemService );
    }
}
