/*
 * Stand-in for the repository server's kind of stale-save reconciliation (host code that can't be had).
 */
package com.ibm.team.repository.common.model;

public enum ReconcileKind {
    CONFLICTING_UPDATE_LITERAL, CONFLICTING_DELETE_LITERAL
}
