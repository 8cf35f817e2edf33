/*
 * Stand-in for the SCM server's ProviderFactory (host code that can't be had).
 */
package com.ibm.team.scm.common.providers;

public class ProviderFactory {
}
