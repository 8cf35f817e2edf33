/*
 * Sorts a list of updates into add, delete, move, modify and no-op change objects of a class the
 * caller chooses. Each update gives an item with a before state and an after state.
 * calcLogicalChanges first gathers every before and after handle and prefetches them in one
 * VersionableCache call. It then compares each pair of states and appends one or two changes to
 * the five lists, which callers read through the getters afterwards. States passed in as known are
 * put into the cache first, and the lists are never cleared, so a second run appends to them.
 */
package com.ibm.team.filesystem.service.internal.changes;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import com.ibm.team.filesystem.common.internal.dto.BasicChange;
import com.ibm.team.filesystem.service.internal.ServiceHelper;
import com.ibm.team.filesystem.service.internal.conflicts.ConflictWrapper;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.scm.common.IChange;
import com.ibm.team.scm.common.IVersionable;
import com.ibm.team.scm.common.IVersionableHandle;
import com.ibm.team.scm.common.dto.IItemUpdateReport;
import com.ibm.team.scm.common.dto.ISynchronizationTimes;
import com.ibm.team.scm.common.internal.dto.RemoteRepoDescriptor;

/** Turns state changes (item conflicts, change-set changes, update reports) into file-system changes: adds, deletes, moves, modifies and no-ops. */
public class ChangeUtils {

    private final List<?> updates;
    private final Class<? extends BasicChange> changeClass;
    private final boolean splitMoveAndModify;
    private final boolean ignoreProperties;
    private final boolean dropNoops;
    private final RemoteRepoDescriptor remoteDescriptor;
    private final ISynchronizationTimes[] syncTimes;
    /**
     * Seeded from knownStates, filled by the prefetch, and returned by getCachedVersionables so
     * later steps can reuse the fetched states.
     */
    private final VersionableCache cache;
    private final List<BasicChange> adds = new ArrayList<>();
    private final List<BasicChange> deletes = new ArrayList<>();
    private final List<BasicChange> moves = new ArrayList<>();
    private final List<BasicChange> modifies = new ArrayList<>();
    private final List<BasicChange> noops = new ArrayList<>();

    /**
     * @param updates ConflictWrapper, IChange or IItemUpdateReport values
     * @param changeClass the class of the changes made
     * @param splitMoveAndModify report a move with a content change as a move and a separate modify, not one change of type 12
     * @param ignoreProperties do not count a change of user properties alone as a modify
     * @param dropNoops leave out the changes that change nothing
     * @param knownStates states already fetched, by state id
     * @param remoteDescriptor the repository the states come from, null for this one
     */
    public ChangeUtils(List<?> updates, Class<? extends BasicChange> changeClass, boolean splitMoveAndModify, boolean ignoreProperties,
            boolean dropNoops, Map<UUID, IVersionable> knownStates, RemoteRepoDescriptor remoteDescriptor, ServiceHelper services,
            ISynchronizationTimes[] syncTimes) {
        this.updates = updates;
        this.changeClass = changeClass;
        this.splitMoveAndModify = splitMoveAndModify;
        this.ignoreProperties = ignoreProperties;
        this.dropNoops = dropNoops;
        this.remoteDescriptor = remoteDescriptor;
        this.syncTimes = syncTimes;
        this.cache = new VersionableCache(services);
        // The keys are state ids, which are the keys fetchState and prefetch look up, so a seeded
        // state is not fetched again.
        for (Map.Entry<UUID, IVersionable> e : knownStates.entrySet()) {
            cache.put(e.getKey(), e.getValue());
        }
    }

    public RemoteRepoDescriptor getRemoteDescriptor() {
        return remoteDescriptor;
    }

    public ISynchronizationTimes[] getSyncTimes() {
        return syncTimes;
    }

    public void calcLogicalChanges() throws TeamRepositoryException {
        List<IVersionableHandle[]> triples = new ArrayList<>(updates.size());
        List<IVersionableHandle> states = new ArrayList<>();
        // Each update becomes a triple of item, before state and after state. Any value that is
        // neither a ConflictWrapper nor an IChange is cast to IItemUpdateReport.
        for (Object update : updates) {
            IVersionableHandle[] t;
            if (update instanceof ConflictWrapper) {
                ConflictWrapper w = (ConflictWrapper) update;
                t = new IVersionableHandle[] { w.item(), w.beforeState(), w.afterState() };
            } else if (update instanceof IChange) {
                IChange c = (IChange) update;
                t = new IVersionableHandle[] { c.item(), c.beforeState(), c.afterState() };
            } else {
                IItemUpdateReport r = (IItemUpdateReport) update;
                t = new IVersionableHandle[] { r.item(), r.getPreviousState(), r.getNewCurrentState() };
            }
            triples.add(t);
            // Null handles are added too; prefetch skips them.
            states.add(t[1]);
            states.add(t[2]);
        }
        cache.prefetch(states);
        for (IVersionableHandle[] t : triples) {
            IVersionable before = cache.fetchState(t[1]);
            IVersionable after = cache.fetchState(t[2]);
            // When both states are null, as with two null handles, no change is made at all, not
            // even a no-op.
            if (before == null && after == null) {
                continue;
            }
            // A null before state makes an add of type 1. A null after state makes a delete of
            // type 2.
            if (before == null) {
                adds.add(newChange(1, t, null, after));
            } else if (after == null) {
                deletes.add(newChange(2, t, before, null));
            } else {
                // Moved means a different name or a different parent item. Two null parents count
                // as the same; one null parent and one non-null parent count as different.
                boolean moved = !Objects.equals(before.getName(), after.getName())
                        || (before.getParent() == null ? after.getParent() != null : !before.getParent().sameItemId(after.getParent()));
                // Modified means DiffUtil reports at least one content or attribute detail, or the
                // user property maps differ when ignoreProperties is off.
                boolean modified = !DiffUtil.getChangeDetails(before, after).isEmpty()
                        || (!ignoreProperties && !before.getUserProperties().equals(after.getUserProperties()));
                // Example: a renamed file with new content gives a type 8 entry in moves and a
                // type 4 entry in modifies when splitting is on. Otherwise it gives one type 12
                // entry (8 | 4) in moves only. An unchanged item gives a type 16 no-op unless
                // dropNoops is set.
                if (moved && modified && splitMoveAndModify) {
                    moves.add(newChange(8, t, before, after));
                    modifies.add(newChange(4, t, before, after));
                } else if (moved) {
                    moves.add(newChange(modified ? 12 : 8, t, before, after));
                } else if (modified) {
                    modifies.add(newChange(4, t, before, after));
                } else if (!dropNoops) {
                    noops.add(newChange(16, t, before, after));
                }
            }
        }
    }

    /**
     * Builds the change through the no-argument constructor of changeClass, so that class needs
     * one. Any reflection failure is rethrown wrapped in a TeamRepositoryException.
     */
    private BasicChange newChange(int type, IVersionableHandle[] t, IVersionable before, IVersionable after) throws TeamRepositoryException {
        BasicChange change;
        try {
            change = changeClass.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new TeamRepositoryException(e);
        }
        change.setChangeType(type);
        change.setItem(t[0]);
        change.setBeforeState(t[1]);
        change.setAfterState(t[2]);
        // The before state fills all four name and parent fields first, so a change that does not
        // move keeps equal old and new names and parents. The after state then overwrites only the
        // destination side.
        if (before != null) {
            change.setOldName(before.getName());
            change.setSourceParent(before.getParent());
            change.setName(before.getName());
            change.setDestinationParent(before.getParent());
        }
        if (after != null) {
            change.setName(after.getName());
            change.setDestinationParent(after.getParent());
            // An add has no before state, so the source side copies the after state: the old name
            // equals the name and the source parent equals the destination parent.
            if (before == null) {
                change.setOldName(after.getName());
                change.setSourceParent(after.getParent());
            }
        }
        return change;
    }

    public VersionableCache getCachedVersionables() {
        return cache;
    }

    /**
     * Each getter returns the live list itself, not a copy.
     */
    public List<BasicChange> getAdds() {
        return adds;
    }

    public List<BasicChange> getDeletes() {
        return deletes;
    }

    public List<BasicChange> getMoves() {
        return moves;
    }

    public List<BasicChange> getModifies() {
        return modifies;
    }

    public List<BasicChange> getNoops() {
        return noops;
    }
}
