/*
 * Stand-in for the repository server's factory of fetching iterators (host code that can't be had).
 */
package com.ibm.team.repository.service;

import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.service.internal.ItemServiceFetchItemsIterator;

public class ItemServiceIteratorFactory {

    public static final ItemServiceIteratorFactory INSTANCE = new ItemServiceIteratorFactory();

    /** Fetches the items of the handles one by one, as the iterator reaches them. */
    public IItemServiceIterator createFetchItemsIterator(IRepositoryItemService service, IItemHandle[] handles, String[] properties) {
        return new ItemServiceFetchItemsIterator(service, handles, properties);
    }
}
