/*
 * Stand-in for the repository server's unit of transactional work (host code that can't be had).
 */
package com.ibm.team.repository.service;

import com.ibm.team.repository.common.TeamRepositoryException;

public interface ITransactionRunnable<T> {

    T run() throws TeamRepositoryException;
}
