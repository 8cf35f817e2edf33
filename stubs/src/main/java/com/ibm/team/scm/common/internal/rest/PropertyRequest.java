/*
 * Stand-in for the SCM server's PropertyRequest (host code that can't be had).
 */
package com.ibm.team.scm.common.internal.rest;

public class PropertyRequest {
}
