package com.ibm.team.jfs.app.util.nls;

import java.text.MessageFormat;

/**
 * Binds the arguments of a message pattern: {0} is the first binding, {1}.. the further ones.
 */
public final class NLS {

    private NLS() {
    }

    /**
     * bindings must not be null. For example, bind("{0}-{1}", "a", new Object[] { "b" }) gives
     * "a-b".
     */
    public static String bind(String pattern, Object binding, Object[] bindings) {
        Object[] arguments = new Object[bindings.length + 1];
        arguments[0] = binding;
        System.arraycopy(bindings, 0, arguments, 1, bindings.length);
        return MessageFormat.format(pattern, arguments);
    }
}
