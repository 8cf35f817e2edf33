/*
 * Stand-in for the options of a storage call (host code that can't be had).
 */
package com.ibm.team.jfs.sdk.storage;

public class StorageOptions {

    public static final StorageOptions DEFAULT = new StorageOptions(false);

    private final boolean includeArchived;

    public StorageOptions(boolean includeArchived) {
        this.includeArchived = includeArchived;
    }

    /** Whether a fetch also finds archived (deleted) resources. */
    public boolean isIncludeArchived() {
        return includeArchived;
    }
}
