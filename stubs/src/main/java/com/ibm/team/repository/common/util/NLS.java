/*
 * Stand-in for the repository server's message formatter (host code that can't be had):
 * replaces {0}, {1}, ... in a pattern with the arguments, as java.text.MessageFormat does.
 */
package com.ibm.team.repository.common.util;

import java.text.MessageFormat;

public class NLS {

    private NLS() {
    }

    public static String bind(String pattern, Object... args) {
        return MessageFormat.format(pattern.replace("'", "''"), args);
    }
}
