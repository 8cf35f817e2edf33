/*
 * Stand-in for the repository server's fetching iterator (host code that can't be had).
 */
package com.ibm.team.repository.service.internal;

import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.service.IItemServiceIterator;
import com.ibm.team.repository.service.IRepositoryItemService;

public class ItemServiceFetchItemsIterator implements IItemServiceIterator {

    private final IRepositoryItemService service;
    private final IItemHandle[] handles;
    private final String[] properties;
    private int next;

    public ItemServiceFetchItemsIterator(IRepositoryItemService service, IItemHandle[] handles, String[] properties) {
        this.service = service;
        this.handles = handles;
        this.properties = properties;
    }

    public boolean hasNext() {
        return next < handles.length;
    }

    public IItem next() throws TeamRepositoryException {
        return service.fetchItem(handles[next++], properties);
    }
}
