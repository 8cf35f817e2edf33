/*
 * Stand-in for the SCM server's ScmParserState (host code that can't be had).
 */
package com.ibm.team.scm.service.internal.rest;

/** Where the parse of an SCM resource path ended. */
public class ScmParserState {

    /** A path that names no resource the parser knows. */
    public static class ParserException extends Exception {
        private static final long serialVersionUID = 1L;

        public ParserException(String message) {
            super(message);
        }
    }

    private final ScmUrlPathParserStateTransitionMap.ScmParserStateKind kind;

    public ScmParserState(ScmUrlPathParserStateTransitionMap.ScmParserStateKind kind) {
        this.kind = kind;
    }

    public ScmUrlPathParserStateTransitionMap.ScmParserStateKind getKind() {
        return kind;
    }
}
