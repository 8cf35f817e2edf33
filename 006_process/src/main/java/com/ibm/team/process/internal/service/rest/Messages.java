/*
 * Looks up client strings for this package in its message bundle. If a key is absent, it falls
 * back to the key wrapped in exclamation marks.
 */
package com.ibm.team.process.internal.service.rest;

import com.ibm.team.repository.service.ClientMessages;

import java.util.MissingResourceException;

/**
 * Accessor for the client strings of this package.
 **/
@SuppressWarnings({"nls"})
public class Messages {
    private static final String BUNDLE_NAME = "com.ibm.team.process.internal.service.rest.messages"; //$NON-NLS-1$

    private static final Messages SELF = new Messages();

    private Messages(){}

    public static String getClientString(String key) {
        try {
            return ClientMessages.getString(SELF, BUNDLE_NAME, key);
        }
        catch (MissingResourceException e) {
            // A missing key does not fail the request. For example, "X.0" comes back as "!X.0!".
            return '!' + key + '!';
        }
    }
}
