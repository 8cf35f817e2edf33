/*
 * Stand-in for the repository server's streamed item query result (host code that can't be had).
 */
package com.ibm.team.repository.service;

import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.TeamRepositoryException;

public interface IItemQueryResult {

    boolean hasNext() throws TeamRepositoryException;

    IItemHandle nextHandle() throws TeamRepositoryException;

    /** The handles not yet read. */
    IItemHandle[] toHandleArray() throws TeamRepositoryException;

    void close() throws TeamRepositoryException;
}
