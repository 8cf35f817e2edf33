/*
 * Stand-in for the repository server's item service without permission checks (host code that
 * can't be had).
 */
package com.ibm.team.repository.service.internal;

import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.TeamRepositoryException;

public interface IRepositoryItemCrudService {

    String[] COMPLETE = new String[0];

    IItem fetchItem(IItemHandle handle, String[] properties) throws TeamRepositoryException;

    IItem saveItem(IItem item) throws TeamRepositoryException;
}
