/*
 * Stand-in for the repository server's search index service (host code that can't be had).
 */
package com.ibm.team.jfs.sdk.indexing;

import com.ibm.team.jfs.sdk.common.JfsException;

public interface IIndexingService {

    void reindex(ReindexRequest request) throws JfsException;
}
