/*
 * Stand-in for the filter of a storage search (host code that can't be had): live and/or
 * archived (deleted) resources.
 */
package com.ibm.team.jfs.sdk.storage;

public class ResourceFilter {

    private boolean liveIncluded = true;
    private boolean archivedIncluded;

    public boolean isLiveResourceIncluded() {
        return liveIncluded;
    }

    public void setLiveResourceIncluded(boolean included) {
        this.liveIncluded = included;
    }

    public boolean isArchivedResourceIncluded() {
        return archivedIncluded;
    }

    public void setArchivedResourceIncluded(boolean included) {
        this.archivedIncluded = included;
    }
}
