/*
 * Looks up localized strings from one resource bundle in three ways: through ClientMessages for
 * client-facing text, directly from a bundle loaded once when the class initializes for server
 * text, and through ProcessAreaMessages for text tied to a process area. The private singleton is
 * passed to both helper lookups along with the bundle name.
 */
package com.ibm.team.process.internal.service.history;

import com.ibm.team.process.common.IProcessAreaHandle;
import com.ibm.team.process.service.ProcessAreaMessages;
import com.ibm.team.repository.service.ClientMessages;
import com.ibm.team.repository.service.IRepositoryItemService;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class Messages {
    
    private static final String BUNDLE_NAME = "com.ibm.team.process.internal.service.history.messages"; //$NON-NLS-1$

    private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle.getBundle(BUNDLE_NAME);

    private static final Messages SELF = new Messages();
    
    private Messages() {
    }
    
    public static String getClientString(String key) {
        try {
            return ClientMessages.getString(SELF, BUNDLE_NAME, key);
        } catch (MissingResourceException e) {
            // A missing key such as "abc" comes back as "!abc!", so the gap shows up in the text
            // instead of throwing.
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

    public static String getProcessAreaString(String key, IProcessAreaHandle key2, IRepositoryItemService itemService) {
        // Unlike the other two lookups, no MissingResourceException is caught here.
        return ProcessAreaMessages.getString(SELF, BUNDLE_NAME, key, key2, itemService);
    }
}
