/*
 * Extends BasicChange with an id, an int kind and two lists of change ids, and answers
 * ILogicalChange's short-named queries by delegating to its own getters. copyTo fills another
 * instance field by field and appends this change's lists into the copy's lists.
 */
package com.ibm.team.filesystem.common.internal.dto;

import java.util.ArrayList;
import java.util.List;
import com.ibm.team.filesystem.common.ILogicalChange;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.scm.common.IFolderHandle;

/** A change with an id, and the ids of the changes that must come before (dependent) and with (related) it. */
public class LogicalChange extends BasicChange implements ILogicalChange {

    private UUID id;
    private int kind;
    private List<UUID> dependentChanges = new ArrayList<>();
    private List<UUID> relatedChanges = new ArrayList<>();

    public UUID getId() {
        return id;
    }

    public void setId(UUID id) {
        this.id = id;
    }

    public int getKind() {
        return kind;
    }

    public void setKind(int kind) {
        this.kind = kind;
    }

    public List<UUID> getDependentChanges() {
        return dependentChanges;
    }

    public List<UUID> getRelatedChanges() {
        return relatedChanges;
    }

    /**
     * Gives the same value as getKind, since both read the one kind field.
     */
    public int kind() {
        return kind;
    }

    /**
     * Interface view of the destination parent; oldParent likewise returns the source parent
     * through getSourceParent.
     */
    public IFolderHandle parent() {
        return getDestinationParent();
    }

    public IFolderHandle oldParent() {
        return getSourceParent();
    }

    /** A copy with the same values and lists of its own. */
    protected void copyTo(LogicalChange copy) {
        copy.setChangeType(getChangeType());
        copy.setItem(getItem());
        copy.setComponent(getComponent());
        copy.setBeforeState(getBeforeState());
        copy.setAfterState(getAfterState());
        copy.setSourceParent(getSourceParent());
        copy.setDestinationParent(getDestinationParent());
        copy.setName(getName());
        copy.setOldName(getOldName());
        copy.getSourceParentPath().addAll(getSourceParentPath());
        copy.getDestinationParentPath().addAll(getDestinationParentPath());
        copy.setId(id);
        copy.setKind(kind);
        // addAll appends, so a copy whose lists already hold ids keeps them ahead of these. The
        // lists are separate objects, but the UUIDs in them are the same references.
        copy.getDependentChanges().addAll(dependentChanges);
        copy.getRelatedChanges().addAll(relatedChanges);
    }
}
