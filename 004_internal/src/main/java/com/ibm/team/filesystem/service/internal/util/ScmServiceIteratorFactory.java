/*
 * Wraps a long array of versionable handles in an iterator that calls a fetcher on at most
 * BATCH_SIZE handles at a time, only when the previous batch is used up. Both factory methods
 * build the same batching iterator and differ only in the service call the fetcher lambda makes.
 * Items come back in handle order, one per handle.
 */
package com.ibm.team.filesystem.service.internal.util;

import java.util.NoSuchElementException;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.service.IItemServiceIterator;
import com.ibm.team.scm.common.IVersionableHandle;
import com.ibm.team.scm.common.dto.ISynchronizationTimes;
import com.ibm.team.scm.common.internal.ConfigurationHandle;
import com.ibm.team.scm.service.IScmItemService;
import com.ibm.team.scm.service.internal.IScmFsService;

/** Iterators that fetch versionable states in batches, so a long list is not fetched in one call. */
public class ScmServiceIteratorFactory {

    public static final ScmServiceIteratorFactory INSTANCE = new ScmServiceIteratorFactory();

    /** How many items one batch fetches. */
    static final int BATCH_SIZE = 512;

    interface Fetcher {
        IItem[] fetch(IVersionableHandle[] batch) throws TeamRepositoryException;
    }

    /** The states of the items as the configuration holds them; null (or a deleted state) where it has none. */
    public IItemServiceIterator createRetrieveItemsFromConfigIterator(IScmFsService service, ConfigurationHandle config,
            IVersionableHandle[] items, String[] profile, ISynchronizationTimes[] syncTimes) {
        return new BatchIterator(items, batch -> service.retrieveItemsFromConfig(config, batch, profile, syncTimes));
    }

    /** The given states, fetched in batches. */
    public IItemServiceIterator createFetchStatesIterator(IScmItemService service, IVersionableHandle[] states, String[] profile) {
        return new BatchIterator(states, batch -> service.fetchStates(batch, profile));
    }

    private static class BatchIterator implements IItemServiceIterator {
        private final IVersionableHandle[] handles;
        private final Fetcher fetcher;
        /**
         * Starts empty so that the first next() sees next == batch.length (0 == 0) and fetches the
         * first batch.
         */
        private IItem[] batch = new IItem[0];
        /**
         * start is the index in handles of the current batch's first item, and next is the index
         * within batch of the item to return, so start + next is the overall position.
         */
        private int start;
        private int next;

        BatchIterator(IVersionableHandle[] handles, Fetcher fetcher) {
            this.handles = handles;
            this.fetcher = fetcher;
        }

        public boolean hasNext() {
            return start + next < handles.length;
        }

        public IItem next() throws TeamRepositoryException {
            if (!hasNext()) {
                throw new NoSuchElementException();
            }
            // When the batch is used up, start moves past it and the next slice is fetched; with
            // 1030 handles the slices are 512, 512 and min(512, 1030 - 1024) = 6. This relies on
            // the fetcher returning one item per handle, because start advances by batch.length.
            if (next == batch.length) {
                start += batch.length;
                next = 0;
                int size = Math.min(BATCH_SIZE, handles.length - start);
                IVersionableHandle[] part = new IVersionableHandle[size];
                System.arraycopy(handles, start, part, 0, size);
                batch = fetcher.fetch(part);
            }
            return batch[next++];
        }
    }
}
