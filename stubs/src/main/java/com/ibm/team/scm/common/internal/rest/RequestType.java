/*
 * Stand-in for the SCM server's RequestType (host code that can't be had).
 */
package com.ibm.team.scm.common.internal.rest;

public class RequestType {
}
