/*
 * Stand-in for the repository server's query API (host code that can't be had).
 */
package com.ibm.team.repository.common.query;

import com.ibm.team.repository.common.UUID;

public interface IQueryPage {

    /** The number of results of the whole query. */
    int getResultSize();

    /** The number of results on this page. */
    int getSize();

    boolean hasNext();

    /** Names the query's results for IQueryService.fetchPage. */
    UUID getToken();

    int getNextStartPosition();
}
