/*
 * Stand-in for the repository server's query service (host code that can't be had): runs queries
 * over the item store and hands the results out in pages.
 */
package com.ibm.team.repository.common.service;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.query.IDataQuery;
import com.ibm.team.repository.common.query.IDataQueryPage;
import com.ibm.team.repository.common.query.IItemQuery;
import com.ibm.team.repository.common.query.IItemQueryPage;
import com.ibm.team.repository.common.query.IQueryPage;

public interface IQueryService {

    Object[] EMPTY_PARAMETERS = new Object[0];

    IItemQueryPage queryItems(IItemQuery query, Object[] parameters, int pageSize) throws TeamRepositoryException;

    /** As queryItems; items saved in the running transaction are seen too. */
    IItemQueryPage uncommittedQueryItems(IItemQuery query, Object[] parameters, int pageSize) throws TeamRepositoryException;

    IDataQueryPage queryData(IDataQuery query, Object[] parameters, int pageSize) throws TeamRepositoryException;

    /** The page from position on of the results a page's token names. */
    IQueryPage fetchPage(UUID token, int position, int pageSize) throws TeamRepositoryException;
}
