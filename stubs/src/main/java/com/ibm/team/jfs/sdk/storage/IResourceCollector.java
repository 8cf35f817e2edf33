/*
 * Stand-in for a receiver of the names a storage search finds (host code that can't be had).
 */
package com.ibm.team.jfs.sdk.storage;

public interface IResourceCollector {

    /** Takes one name; false ends the search. */
    boolean acceptResource(String resourceName);
}
