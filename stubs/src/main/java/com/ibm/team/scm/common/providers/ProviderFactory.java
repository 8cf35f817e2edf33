/*
 * Stand-in for the SCM server's ProviderFactory (host code that can't be had).
 */
package com.ibm.team.scm.common.providers;

/** Gives the item and process providers of a server or client. */
public interface ProviderFactory {

    ItemProvider getItemProvider();

    ProcessProvider getProcessProvider();
}
