/*
 * Loads the messages resource bundle once, when the class is initialised, and looks keys up in it.
 */
package com.ibm.team.jfs.internal.app.util.registry.nls;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * The bundle's server messages.
 */
public final class Messages {

    private static final ResourceBundle BUNDLE = ResourceBundle
            .getBundle("com.ibm.team.jfs.internal.app.util.registry.nls.messages");

    private Messages() {
    }

    /**
     * A missing key yields the key between exclamation marks, for example !x! for x, rather than
     * an exception.
     */
    public static String getServerString(String key) {
        try {
            return BUNDLE.getString(key);
        } catch (MissingResourceException e) {
            return '!' + key + '!';
        }
    }
}
