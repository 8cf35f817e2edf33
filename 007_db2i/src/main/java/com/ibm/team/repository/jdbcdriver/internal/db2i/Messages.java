/*
 * Looks up the provider's localized strings by key in the package's messages bundle.
 */
package com.ibm.team.repository.jdbcdriver.internal.db2i;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * The provider's messages.
 */
public class Messages {

    private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle
            .getBundle("com.ibm.team.repository.jdbcdriver.internal.db2i.messages");

    private Messages() {
    }

    public static String getString(String key) {
        try {
            return RESOURCE_BUNDLE.getString(key);
        } catch (MissingResourceException e) {
            // A missing key does not fail: key x comes back as !x!.
            return '!' + key + '!';
        }
    }
}
