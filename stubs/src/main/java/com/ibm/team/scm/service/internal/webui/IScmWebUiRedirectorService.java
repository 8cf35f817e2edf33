/*
 * Stand-in for the SCM server's IScmWebUiRedirectorService (host code that can't be had).
 */
package com.ibm.team.scm.service.internal.webui;

public interface IScmWebUiRedirectorService {
}
