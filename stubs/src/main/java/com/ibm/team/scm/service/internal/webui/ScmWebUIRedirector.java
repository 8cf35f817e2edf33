/*
 * Stand-in for the SCM server's ScmWebUIRedirector (host code that can't be had).
 */
package com.ibm.team.scm.service.internal.webui;

public class ScmWebUIRedirector {
}
