/*
 * Stand-in for a storage area of the repository server's storage service (host code that can't
 * be had): a named resource that holds resources.
 */
package com.ibm.team.jfs.sdk.storage;

public interface IStorageArea extends IResource {
}
