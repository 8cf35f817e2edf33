/*
 * Stand-in for what the repository server tells a label provider about the request (host code
 * that can't be had).
 */
package com.ibm.team.foundation.service;

import java.util.Locale;

public class ServerLabelProviderContext {

    private final Locale locale;

    public ServerLabelProviderContext(Locale locale) {
        this.locale = locale;
    }

    public Locale getLocale() {
        return locale;
    }
}
