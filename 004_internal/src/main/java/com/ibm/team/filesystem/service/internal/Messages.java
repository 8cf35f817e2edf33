package com.ibm.team.filesystem.service.internal;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

/** The file-system service's messages, read from the messages bundle of this package. */
public class Messages {

    /**
     * Resolved on each call through ResourceBundle, which caches loaded bundles itself.
     */
    private static final String BUNDLE_NAME = "com.ibm.team.filesystem.service.internal.messages"; //$NON-NLS-1$

    private Messages() {
    }

    /** The message under the key, or the key between exclamation marks when the bundle lacks it. */
    public static String getString(String key) {
        try {
            return ResourceBundle.getBundle(BUNDLE_NAME).getString(key);
        } catch (MissingResourceException e) {
            // A missing key shows up in the text as "!key!" instead of failing the caller.
            return '!' + key + '!';
        }
    }
}
