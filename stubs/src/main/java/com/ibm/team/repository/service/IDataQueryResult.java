/*
 * Stand-in for the repository server's streamed data query result (host code that can't be had).
 */
package com.ibm.team.repository.service;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.query.IDataRow;

public interface IDataQueryResult {

    boolean hasNext() throws TeamRepositoryException;

    IDataRow nextDataRow() throws TeamRepositoryException;

    void close() throws TeamRepositoryException;
}
