/*
 * Stand-in for the repository server's storage service (host code that can't be had).
 */
package com.ibm.team.jfs.sdk.storage;

import com.ibm.team.jfs.sdk.common.JfsException;

public interface IStorageService {

    IStorageArea newStorageArea(String name);

    IResource newResource(String storageAreaName, String name);

    /** Stores the resource (the storage area must exist, for a resource in one). */
    void saveResource(IResource resource, StorageOptions options) throws JfsException;

    void save(IResource resource) throws JfsException;

    /**
     * The resource; with a null storage area name, the storage area of that name.
     * ResourceNotFoundException when there is none, ResourceGoneException when it was deleted.
     */
    IResource fetchResource(String storageAreaName, String name, StorageOptions options) throws JfsException;

    IResource fetch(String storageAreaName, String name) throws JfsException;

    /** Archives the resource: later fetches find it gone. */
    void delete(IResource resource) throws JfsException;

    void findStorageAreas(ResourceFilter filter, IResourceCollector collector) throws JfsException;

    void findResources(String storageAreaName, ResourceFilter filter, IResourceCollector collector) throws JfsException;
}
