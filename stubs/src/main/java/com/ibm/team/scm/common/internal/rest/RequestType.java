/*
 * Stand-in for the SCM server's RequestType (host code that can't be had).
 */
package com.ibm.team.scm.common.internal.rest;

/** What a request for a resource asks for: its properties, or its content. */
public enum RequestType {
    PROPERTIES, CONTENT;
}
