package com.ibm.team.filesystem.service.internal.changes;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import com.ibm.team.filesystem.service.internal.ServiceHelper;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.scm.common.IChange;
import com.ibm.team.scm.common.IChangeSet;
import com.ibm.team.scm.common.IChangeSetHandle;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IVersionableHandle;
import com.ibm.team.scm.common.IWorkspaceHandle;
import com.ibm.team.scm.common.dto.ISynchronizationTimes;

/** Sorts the items a conflict resolution commits into change sets: items that must travel together (saved relations) go to one change set, which is the active change set of the workspace that already changes one of them, or the default one. */
public class ChangeSetUtils {

    private final ServiceHelper services;
    private final IWorkspaceHandle workspace;
    private final ISynchronizationTimes[] syncTimes;
    private IComponentHandle component;
    /**
     * Links each grouped item id toward its group's root. Following the links ends at an id with
     * no entry, which is the root.
     */
    private final Map<UUID, UUID> related = new HashMap<>();

    public ChangeSetUtils(ServiceHelper services, IWorkspaceHandle workspace, ISynchronizationTimes[] syncTimes) {
        this.services = services;
        this.workspace = workspace;
        this.syncTimes = syncTimes;
    }

    /** Starts over for another component. */
    public void reset(IComponentHandle component) {
        // Forgets the relations of the previous component; organizeChangeSets reads this
        // component.
        this.component = component;
        related.clear();
    }

    /** The two items must be committed in the same change set. */
    public void saveRelation(IVersionableHandle a, IVersionableHandle b) {
        // Linking the roots, not the items, keeps the links free of cycles. After a-b and b-c are
        // saved, all three share one root.
        UUID ra = root(a.getItemId());
        UUID rb = root(b.getItemId());
        if (!ra.equals(rb)) {
            related.put(ra, rb);
        }
    }

    private UUID root(UUID id) {
        UUID r = id;
        // An id never related is its own root. Links are never shortened, so long chains are
        // walked in full each time.
        for (UUID p; (p = related.get(r)) != null;) {
            r = p;
        }
        return r;
    }

    /** The workspace's current change set for the component, or null when it has none. */
    public IChangeSetHandle getDefaultChangeset(IComponentHandle component) throws TeamRepositoryException {
        // The first active change set, in the order the SCM service lists them.
        for (IChangeSet cs : activeChangeSets(component)) {
            return cs;
        }
        return null;
    }

    private List<IChangeSet> activeChangeSets(IComponentHandle component) throws TeamRepositoryException {
        return services.getScmService().getActiveChangeSets(workspace, component, syncTimes, null);
    }

    /**
     * Sorts the items of each category (the same categories in each value array) by the change set
     * they go to; null stands for the default change set.
     */
    @SuppressWarnings({ "rawtypes", "unchecked" })
    public Map<IChangeSet, List<IVersionableHandle>[]> organizeChangeSets(Collection[] categories) throws TeamRepositoryException {
        Map<UUID, IChangeSet> changeSetOfGroup = new HashMap<>();
        for (IChangeSet cs : activeChangeSets(component)) {
            for (IChange change : cs.changes()) {
                // When several change sets touch one group, the first listed keeps it.
                changeSetOfGroup.putIfAbsent(root(change.item().getItemId()), cs);
            }
        }
        // Keeps change sets in the order their first item was met.
        Map<IChangeSet, List<IVersionableHandle>[]> result = new LinkedHashMap<>();
        for (int c = 0; c < categories.length; c++) {
            for (Object o : categories[c]) {
                IVersionableHandle item = (IVersionableHandle) o;
                // A group no active change set touches maps to null, the default change set key.
                IChangeSet cs = changeSetOfGroup.get(root(item.getItemId()));
                List[] lists = result.get(cs);
                if (lists == null) {
                    // One list per category, even if it stays empty, so index c always means
                    // category c.
                    lists = new List[categories.length];
                    for (int i = 0; i < lists.length; i++) {
                        lists[i] = new ArrayList();
                    }
                    result.put(cs, lists);
                }
                lists[c].add(item);
            }
        }
        return result;
    }
}
