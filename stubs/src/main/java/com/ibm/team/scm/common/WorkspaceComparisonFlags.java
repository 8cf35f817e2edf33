/*
 * Stand-in for the SCM server's WorkspaceComparisonFlags (host code that can't be had).
 */
package com.ibm.team.scm.common;

/** The flags of a workspace comparison. */
public class WorkspaceComparisonFlags {

    public static final int CHANGE_SET_COMPARISON_ONLY = 1;
    public static final int INCLUDE_BASELINE_INFO = 2;
    public static final int INCLUDE_EMPTY_COMPONENTS = 4;

    private static final int ALL = CHANGE_SET_COMPARISON_ONLY | INCLUDE_BASELINE_INFO | INCLUDE_EMPTY_COMPONENTS;

    private WorkspaceComparisonFlags() {
    }

    /** True when no bit outside the known flags is set. */
    public static boolean isValid(int flags) {
        return (flags & ~ALL) == 0;
    }
}
