/*
 * Stand-in for the repository server's cross-site request guard (host code that can't be had):
 * marks, per request thread, whether the request may be a forged cross-site one.
 */
package com.ibm.team.repository.service.permission;

public class SecurityHelper {

    private static final ThreadLocal<Boolean> COULD_BE_CSRF = new ThreadLocal<Boolean>();
    private static final ThreadLocal<String> OVERRIDE = new ThreadLocal<String>();

    /** Sets the mark; returns the one it replaces. */
    public static Boolean setCouldBeSCRFAttack(boolean couldBe) {
        return setCouldBeSCRFAttack(Boolean.valueOf(couldBe));
    }

    public static Boolean setCouldBeSCRFAttack(Boolean couldBe) {
        Boolean old = COULD_BE_CSRF.get();
        COULD_BE_CSRF.set(couldBe);
        return old;
    }

    public static Boolean getCouldBeSCRFAttack() {
        return COULD_BE_CSRF.get();
    }

    /** A header whose presence shows the request came from the server's own pages. */
    public static String setPreventCSRFHeaderOverride(String header) {
        String old = OVERRIDE.get();
        OVERRIDE.set(header);
        return old;
    }

    public static String getPreventCSRFHeaderOverride() {
        return OVERRIDE.get();
    }
}
