/*
 * Stand-in for a request to rebuild the storage service's search index (host code that can't be had).
 */
package com.ibm.team.jfs.sdk.indexing;

import java.util.ArrayList;
import java.util.List;

public class ReindexRequest {

    private int indexScope;
    private List<String> storageAreas = new ArrayList<String>();

    public int getIndexScope() {
        return indexScope;
    }

    public void setIndexScope(int indexScope) {
        this.indexScope = indexScope;
    }

    public List<String> getStorageAreas() {
        return storageAreas;
    }

    public void setStorageAreas(List<String> storageAreas) {
        this.storageAreas = storageAreas;
    }
}
