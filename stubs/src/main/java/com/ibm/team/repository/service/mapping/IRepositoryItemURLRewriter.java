/*
 * Stand-in for the repository server's item URL rewriter extension (host code that can't be had):
 * the item service rewrites URLs in an item's text as it fetches and saves it.
 */
package com.ibm.team.repository.service.mapping;

import com.ibm.team.repository.common.TeamRepositoryException;

public interface IRepositoryItemURLRewriter<T> {

    void rewriteItemOnFetch(IJPIMappingService mappingService, T item) throws TeamRepositoryException;

    void rewriteItemOnSave(IJPIMappingService mappingService, T item) throws TeamRepositoryException;
}
