package com.ibm.team.filesystem.service.internal.operations;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import com.ibm.team.filesystem.common.ILogicalChange;
import com.ibm.team.filesystem.common.internal.dto.ChangeSynopsis;
import com.ibm.team.filesystem.common.internal.dto.LogicalChange;
import com.ibm.team.filesystem.common.internal.dto.LogicalConflictReport;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.dto.IItemConflictReport;
import com.ibm.team.scm.common.dto.IItemUpdateReport;
import com.ibm.team.scm.common.dto.IUpdateReport;
import com.ibm.team.scm.common.internal.dto.PredecessorInfo;
import com.ibm.team.scm.common.internal.dto.ScmDtoFactory;

/** The common ground of the conflict resolutions: the changes to apply sorted by component and id, the changes of the report left unapplied, and the raw item conflicts of the workspace. */
public class ConflictsOperation {

    /**
     * The changes to apply. Each must be a ChangeSynopsis, because organizeChanges casts every
     * one.
     */
    protected final List<ILogicalChange> changes;
    /**
     * Either report may be null. A null report adds no changes and no raw conflicts.
     */
    protected final LogicalConflictReport logicalConflictReport;
    protected final IUpdateReport conflictReport;

    protected ConflictsOperation(List<ILogicalChange> changes, LogicalConflictReport logicalConflictReport, IUpdateReport conflictReport) {
        this.changes = changes;
        this.logicalConflictReport = logicalConflictReport;
        this.conflictReport = conflictReport;
    }

    /** Every change of the report, conflicts first. */
    private List<ILogicalChange> reportChanges() {
        // Each call builds a fresh list, so callers may add to it without touching the report. The
        // list is empty when there is no report.
        List<ILogicalChange> all = new ArrayList<>();
        if (logicalConflictReport != null) {
            all.addAll(logicalConflictReport.conflicts());
            all.addAll(logicalConflictReport.pendingChanges());
            all.addAll(logicalConflictReport.deferredChanges());
        }
        return all;
    }

    private static <T> T byComponent(Map<UUID, T> map, ILogicalChange change, java.util.function.Supplier<T> empty) {
        // The key is the component's item id. The empty value is created only the first time a
        // component is seen.
        return map.computeIfAbsent(change.component().getItemId(), k -> empty.get());
    }

    /**
     * Sorts the changes to apply by component (in the order the components first appear), with the
     * change types proposed per item; and collects, per component, the items whose modify or move
     * in the report is not among the changes to apply.
     */
    protected void organizeChanges(Map<UUID, List<ILogicalChange>> changesByComponent, Map<UUID, Map<UUID, Integer>> proposedByComponent,
            Map<UUID, Set<UUID>> unappliedModifiesByComponent, Map<UUID, Set<UUID>> unappliedMovesByComponent, List<IComponentHandle> components) {
        Set<UUID> applied = new HashSet<>();
        for (ILogicalChange change : changes) {
            // This check runs before the next line adds the key. So each component enters the list
            // once, in the order it first appears.
            if (!changesByComponent.containsKey(change.component().getItemId())) {
                components.add(change.component());
            }
            byComponent(changesByComponent, change, ArrayList::new).add(change);
            Map<UUID, Integer> proposed = byComponent(proposedByComponent, change, HashMap::new);
            // Types proposed for the same item are ORed together. For example, bits 4 and 8 from
            // two changes give 12.
            proposed.merge(change.item().getItemId(), ((ChangeSynopsis) change).getChangeType(), (a, b) -> a | b);
            // Only ids of LogicalChange instances count as applied. Other changes never exclude a
            // report change.
            if (change instanceof LogicalChange) {
                applied.add(((LogicalChange) change).getId());
            }
        }
        // Sets exist only for components among the changes to apply. Report changes in any other
        // component find null below and are dropped.
        for (IComponentHandle component : components) {
            unappliedModifiesByComponent.put(component.getItemId(), new HashSet<>());
            unappliedMovesByComponent.put(component.getItemId(), new HashSet<>());
        }
        for (ILogicalChange change : reportChanges()) {
            // Report changes without a component are skipped. The rest must be LogicalChange
            // instances or the cast fails.
            if (change.component() == null || applied.contains(((LogicalChange) change).getId())) {
                continue;
            }
            Set<UUID> modifies = unappliedModifiesByComponent.get(change.component().getItemId());
            Set<UUID> moves = unappliedMovesByComponent.get(change.component().getItemId());
            // A change carrying both bits lands in both sets.
            if (modifies != null && change.isChangeType(4)) {
                modifies.add(change.item().getItemId());
            }
            if (moves != null && change.isChangeType(8)) {
                moves.add(change.item().getItemId());
            }
        }
    }

    /** Every change of the report and every change to apply, by component and change id. */
    protected void organizeChangesById(Map<UUID, Map<UUID, ILogicalChange>> changesByIdByComponent) {
        List<ILogicalChange> all = reportChanges();
        // These are added after the report's changes, so a change to apply replaces a report
        // change with the same id.
        all.addAll(changes);
        for (ILogicalChange change : all) {
            // Changes without a component, or that are not LogicalChange instances, are left out
            // of the map.
            if (change.component() != null && change instanceof LogicalChange) {
                byComponent(changesByIdByComponent, change, HashMap::new).put(((LogicalChange) change).getId(), change);
            }
        }
    }

    /** The workspace's item conflicts in the component, by item id. */
    protected Map<UUID, IItemConflictReport> organizeRawConflicts(IComponentHandle component) {
        // The map keeps the report's order. A second update for the same item replaces the first.
        Map<UUID, IItemConflictReport> result = new LinkedHashMap<>();
        if (conflictReport != null) {
            for (IItemUpdateReport update : conflictReport.getUpdatesForComponent(component)) {
                if (update instanceof IItemConflictReport) {
                    result.put(update.item().getItemId(), (IItemConflictReport) update);
                }
            }
        }
        return result;
    }

    /** Records that the item's new state merges the incoming state of its conflict, when it has one. */
    @SuppressWarnings({ "rawtypes", "unchecked" })
    protected void addPredecessorInfo(UUID itemId, Map rawConflictByItemId, List predecessorInfo) {
        IItemConflictReport conflict = (IItemConflictReport) rawConflictByItemId.get(itemId);
        // Nothing is recorded when the item has no conflict or its conflict proposes no incoming
        // state.
        if (conflict != null && conflict.getProposedContributorState() != null) {
            PredecessorInfo info = ScmDtoFactory.eINSTANCE.createPredecessorInfo();
            info.setItem(conflict.item());
            info.setMergedState(conflict.getProposedContributorState());
            predecessorInfo.add(info);
        }
    }
}
