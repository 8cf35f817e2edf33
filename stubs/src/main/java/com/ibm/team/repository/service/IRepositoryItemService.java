/*
 * Stand-in for the repository server's item service (host code that can't be had): saves, fetches
 * and deletes items; every save is a new state of the item.
 */
package com.ibm.team.repository.service;

import com.ibm.team.repository.common.IAuditable;
import com.ibm.team.repository.common.IFetchResult;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.IRepositoryRoot;
import com.ibm.team.repository.common.TeamRepositoryException;

import java.util.List;

public interface IRepositoryItemService {

    /** Fetch all properties of an item. */
    String[] COMPLETE = new String[0];

    /** The current state; ItemNotFoundException when the item isn't there. */
    IItem fetchItem(IItemHandle handle, String[] properties) throws TeamRepositoryException;

    /** The current states, in the handles' order; null where an item isn't there. */
    IItem[] fetchItems(IItemHandle[] handles, String[] properties) throws TeamRepositoryException;

    IFetchResult fetchItemsPermissionAware(IItemHandle[] handles, String[] properties) throws TeamRepositoryException;

    /** The state the handle's state id names. */
    IAuditable fetchState(IItemHandle handle, String[] properties) throws TeamRepositoryException;

    /** Every saved state of the item, oldest first. */
    List fetchAllStates(IItemHandle handle) throws TeamRepositoryException;

    /**
     * Saves a working copy as the item's new current state and returns that state;
     * StaleDataException when the copy was not made from the current state.
     */
    IItem saveItem(IItem item) throws TeamRepositoryException;

    void deleteItem(IItemHandle handle) throws TeamRepositoryException;

    boolean itemExists(IItemHandle handle) throws TeamRepositoryException;

    IRepositoryRoot getRepositoryRoot() throws TeamRepositoryException;
}
