/*
 * Stand-in for the repository server's iterator over fetched items (host code that can't be had).
 */
package com.ibm.team.repository.service;

import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.TeamRepositoryException;

public interface IItemServiceIterator {

    boolean hasNext();

    IItem next() throws TeamRepositoryException;
}
