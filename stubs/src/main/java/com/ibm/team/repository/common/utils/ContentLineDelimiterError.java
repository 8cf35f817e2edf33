/*
 * Stand-in for the repository server's ContentLineDelimiterError (host code that can't be had).
 */
package com.ibm.team.repository.common.utils;

/** Thrown when content does not have the line delimiters it must have. */
public class ContentLineDelimiterError extends Error {

    private static final long serialVersionUID = 1L;

    public ContentLineDelimiterError(String message) {
        super(message);
    }
}
