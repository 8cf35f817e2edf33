/*
 * Stand-in for the SCM server's ServerProviderFactory (host code that can't be had).
 */
package com.ibm.team.scm.service.internal.utils;

public class ServerProviderFactory {
}
