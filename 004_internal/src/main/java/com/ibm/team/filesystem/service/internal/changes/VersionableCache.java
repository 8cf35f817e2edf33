/*
 * Keeps each versionable state fetched during one request in a map keyed by state id, so several
 * handles to the same state cost one fetch. Callers can seed states with put and fetch the missing
 * ones in one batch with prefetch. They then read states one at a time with fetchState, which
 * fetches and stores any state still absent.
 */
package com.ibm.team.filesystem.service.internal.changes;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import com.ibm.team.filesystem.service.internal.ServiceHelper;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.scm.common.IVersionable;
import com.ibm.team.scm.common.IVersionableHandle;
import com.ibm.team.scm.service.IScmItemService;

/** Versionable states fetched once per request. */
public class VersionableCache {

    private final ServiceHelper services;
    private final Map<UUID, IVersionable> states = new HashMap<>();

    public VersionableCache(ServiceHelper services) {
        this.services = services;
    }

    /** The state the handle names; fetched on first use. */
    public IVersionable fetchState(IVersionableHandle handle) throws TeamRepositoryException {
        if (handle == null) {
            return null;
        }
        // A stored null counts as absent, so a state the service returned as null is asked for
        // again on each call.
        IVersionable state = states.get(handle.getStateId());
        if (state == null) {
            state = services.getScmItemService().fetchState(handle, IScmItemService.COMPLETE);
            states.put(handle.getStateId(), state);
        }
        return state;
    }

    /** Holds a state fetched elsewhere. */
    public void put(UUID stateId, IVersionable state) {
        states.put(stateId, state);
    }

    /** Fetches all the states not yet held in one call. */
    public void prefetch(List<IVersionableHandle> handles) throws TeamRepositoryException {
        List<IVersionableHandle> missing = new ArrayList<>();
        for (IVersionableHandle h : handles) {
            // Null handles and states already held are skipped. Two handles to the same state not
            // yet held are both listed.
            if (h != null && !states.containsKey(h.getStateId())) {
                missing.add(h);
            }
        }
        if (!missing.isEmpty()) {
            IVersionable[] fetched = services.getScmItemService().fetchStates(missing.toArray(new IVersionableHandle[missing.size()]),
                    IScmItemService.COMPLETE);
            // Results are matched to handles by their position in the array that was sent.
            for (int i = 0; i < fetched.length; i++) {
                states.put(missing.get(i).getStateId(), fetched[i]);
            }
        }
    }
}
