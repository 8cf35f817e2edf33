/*
 * Stand-in for the SCM server's ScmUrlPathParserStateTransitionMap (host code that can't be had).
 */
package com.ibm.team.scm.service.internal.rest;

/** The steps of an SCM resource path. */
public class ScmUrlPathParserStateTransitionMap {

    private ScmUrlPathParserStateTransitionMap() {
    }

    /** The kind of resource a path ends at. */
    public enum ScmParserStateKind {
        WORKSPACE, COMPONENT, BASELINE, SNAPSHOT, CHANGE_SET, CHANGE, CONFIGURATION, VERSIONABLE
    }
}
