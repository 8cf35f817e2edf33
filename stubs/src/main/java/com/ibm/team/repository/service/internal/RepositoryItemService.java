/*
 * Stand-in for the repository server's item store (host code that can't be had): keeps every
 * saved state of every item in memory. A save makes a new state with a new state id; a working
 * copy made from an older state than the current one is stale. While a server rename is set, the
 * item URL rewriters that the modules declare (ServerLauncher.getHandlers("itemURLRewriter"), by
 * item class) rewrite the URLs of an item of their class as it is saved and, in a copy, fetched.
 */
package com.ibm.team.repository.service.internal;

import com.ibm.team.repository.common.IAuditable;
import com.ibm.team.repository.common.IContributor;
import com.ibm.team.repository.common.IFetchResult;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.IRepositoryRoot;
import com.ibm.team.repository.common.ItemNotFoundException;
import com.ibm.team.repository.common.StaleDataException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.model.Auditable;
import com.ibm.team.repository.common.model.Item;
import com.ibm.team.repository.common.transport.services.TeamServiceRegistry;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.repository.service.internal.host.ServerLauncher;
import com.ibm.team.repository.service.mapping.IJPIMappingService;
import com.ibm.team.repository.service.mapping.IRepositoryItemURLRewriter;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class RepositoryItemService implements IRepositoryItemService, IRepositoryItemCrudService {

    private Map<UUID, IItem> current = new LinkedHashMap<UUID, IItem>();
    private Map<UUID, List<IItem>> states = new HashMap<UUID, List<IItem>>();
    private final UUID rootId = UUID.generate();

    /**
     * The properties argument is ignored here and in fetchItems, so every fetch gives the complete
     * item. The Jazz server instead gives a partial item holding only the named properties, unless
     * the complete item is asked for.
     */
    public synchronized IItem fetchItem(IItemHandle handle, String[] properties) throws TeamRepositoryException {
        if (handle == null) {
            throw new IllegalArgumentException("handle is null");
        }
        IItem item = current.get(handle.getItemId());
        if (item == null) {
            throw new ItemNotFoundException(handle);
        }
        return rewrite(item, false);
    }

    public synchronized IItem[] fetchItems(IItemHandle[] handles, String[] properties) throws TeamRepositoryException {
        IItem[] items = new IItem[handles.length];
        for (int i = 0; i < handles.length; i++) {
            items[i] = handles[i] == null ? null : rewrite(current.get(handles[i].getItemId()), false);
        }
        return items;
    }

    /** The item with its URLs rewritten by the rewriters of its class, while a server rename is set; fetched ones in a copy. */
    @SuppressWarnings("unchecked")
    private IItem rewrite(IItem item, boolean onSave) throws TeamRepositoryException {
        Map<String, Object> rewriters = ServerLauncher.getHandlers("itemURLRewriter");
        if (item == null || rewriters.isEmpty()) {
            return item;
        }
        IJPIMappingService mapping = TeamServiceRegistry.INSTANCE.getService(IJPIMappingService.class);
        if (!mapping.hasMappings()) {
            return item;
        }
        for (Map.Entry<String, Object> rewriter : rewriters.entrySet()) {
            try {
                if (!Class.forName(rewriter.getKey()).isInstance(item)) {
                    continue;
                }
            } catch (ClassNotFoundException e) {
                throw new TeamRepositoryException(e);
            }
            if (onSave) {
                ((IRepositoryItemURLRewriter<IItem>) rewriter.getValue()).rewriteItemOnSave(mapping, item);
            } else {
                Item copy = (Item) item.getWorkingCopy();
                copy.setWorkingCopy(false);
                if (copy instanceof Auditable) {
                    ((Auditable) copy).setWorkingCopyPredecessor(null);
                }
                ((IRepositoryItemURLRewriter<IItem>) rewriter.getValue()).rewriteItemOnFetch(mapping, copy);
                item = copy;
            }
        }
        return item;
    }

    public IItem[] fetchItems(List<? extends IItemHandle> handles, String[] properties) throws TeamRepositoryException {
        return fetchItems(handles.toArray(new IItemHandle[handles.size()]), properties);
    }

    public synchronized IFetchResult fetchItemsPermissionAware(IItemHandle[] handles, String[] properties) {
        final List<IItem> retrieved = new ArrayList<IItem>();
        final List<IItemHandle> notFound = new ArrayList<IItemHandle>();
        for (IItemHandle handle : handles) {
            IItem item = current.get(handle.getItemId());
            if (item != null) {
                retrieved.add(item);
            } else {
                notFound.add(handle);
            }
        }
        return new IFetchResult() {
            public List getRetrievedItems() {
                return retrieved;
            }

            public List getNotFoundItems() {
                return notFound;
            }

            // This stub checks no read permission, so this list is always empty. The Jazz server
            // lists here the items the current user may not read.
            public List getPermissionDeniedItems() {
                return Collections.EMPTY_LIST;
            }
        };
    }

    public synchronized IAuditable fetchState(IItemHandle handle, String[] properties) throws TeamRepositoryException {
        if (handle.getStateId() == null) {
            return (IAuditable) fetchItem(handle, properties);
        }
        for (IItem state : states.getOrDefault(handle.getItemId(), Collections.<IItem>emptyList())) {
            if (handle.getStateId().equals(state.getStateId())) {
                return (IAuditable) state;
            }
        }
        throw new ItemNotFoundException(handle);
    }

    public synchronized List fetchAllStates(IItemHandle handle) throws TeamRepositoryException {
        List<IItem> all = states.get(handle.getItemId());
        if (all == null) {
            throw new ItemNotFoundException(handle);
        }
        return new ArrayList<IItem>(all);
    }

    public synchronized IItem saveItem(IItem item) throws TeamRepositoryException {
        IItem previous = current.get(item.getItemId());
        UUID basedOn = item instanceof Auditable ? ((Auditable) item).getWorkingCopyPredecessor() : item.getStateId();
        if (previous != null ? !previous.getStateId().equals(basedOn) : basedOn != null && states.containsKey(item.getItemId())) {
            StaleDataException stale = new StaleDataException("Stale data: " + item.getItemId() + " was saved since this copy was made");
            stale.setData(previous);
            throw stale;
        }
        Item saved = (Item) item.getWorkingCopy();
        saved.setWorkingCopy(false);
        if (saved instanceof Auditable) {
            Auditable auditable = (Auditable) saved;
            auditable.setPredecessorStateId(previous == null ? null : previous.getStateId());
            auditable.setWorkingCopyPredecessor(null);
            auditable.setModifiedBy(findUser(TeamServiceContext.getCurrent().getUserId()));
        }
        saved.setSavedState(UUID.generate(), new Timestamp(System.currentTimeMillis()));
        rewrite(saved, true);
        current.put(saved.getItemId(), saved);
        states.computeIfAbsent(saved.getItemId(), k -> new ArrayList<IItem>()).add(saved);
        return rewrite(saved, false);
    }

    /** The current user's item, when it is stored already. */
    synchronized IContributor findUser(String userId) {
        for (IItem item : current.values()) {
            if (item instanceof IContributor && userId.equals(((IContributor) item).getUserId())) {
                return (IContributor) item;
            }
        }
        return null;
    }

    public synchronized void deleteItem(IItemHandle handle) throws TeamRepositoryException {
        if (current.remove(handle.getItemId()) == null) {
            throw new ItemNotFoundException(handle);
        }
    }

    public synchronized boolean itemExists(IItemHandle handle) {
        return current.containsKey(handle.getItemId());
    }

    public IRepositoryRoot getRepositoryRoot() {
        return () -> rootId;
    }

    /** The current states, for queries. */
    public synchronized List<IItem> currentItems() {
        return new ArrayList<IItem>(current.values());
    }

    /** What the store holds now, for a transaction to roll back to. */
    synchronized Object[] snapshot() {
        Map<UUID, List<IItem>> copy = new HashMap<UUID, List<IItem>>();
        for (Map.Entry<UUID, List<IItem>> e : states.entrySet()) {
            copy.put(e.getKey(), new ArrayList<IItem>(e.getValue()));
        }
        return new Object[] { new LinkedHashMap<UUID, IItem>(current), copy };
    }

    @SuppressWarnings("unchecked")
    synchronized void restore(Object[] snapshot) {
        current = (Map<UUID, IItem>) snapshot[0];
        states = (Map<UUID, List<IItem>>) snapshot[1];
    }
}
