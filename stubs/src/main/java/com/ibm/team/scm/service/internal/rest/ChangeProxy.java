/*
 * Stand-in for the SCM server's ChangeProxy (host code that can't be had).
 */
package com.ibm.team.scm.service.internal.rest;

public class ChangeProxy {
}
