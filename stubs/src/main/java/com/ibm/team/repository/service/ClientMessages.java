/*
 * Stand-in for the repository server's client message lookup (host code that can't be had): a
 * message is read from the caller's bundle in the locale the current request asks for.
 */
package com.ibm.team.repository.service;

import com.ibm.team.repository.service.internal.TeamServiceContext;

import java.util.Collections;
import java.util.Enumeration;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class ClientMessages {

    /** MissingResourceException when the bundle or the key is missing. */
    public static String getString(Object caller, String bundleName, String key) throws MissingResourceException {
        Locale locale = getLocales().nextElement();
        return ResourceBundle.getBundle(bundleName, locale, caller.getClass().getClassLoader()).getString(key);
    }

    /** The locales of the current request, most wanted first; the server's own without a request. */
    public static Enumeration<Locale> getLocales() {
        Enumeration<Locale> locales = TeamServiceContext.getCurrent().getLocales();
        return locales != null && locales.hasMoreElements() ? locales : Collections.enumeration(Collections.singletonList(Locale.getDefault()));
    }
}
