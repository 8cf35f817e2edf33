/*
 * Stand-in for the repository server's item implementation (host code that can't be had):
 * the handle fields plus the item's own state, working-copy flag and extension maps.
 * Subclasses copy their mutable fields in copyFrom.
 */
package com.ibm.team.repository.common.model;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.UUID;

/**
 * Holds an item's flags, modification time and eight typed extension maps in plain fields, with no
 * server behind them. getWorkingCopy shallow-clones the item and gives the clone its own copy of
 * every extension map. It then lets the subclass's copyFrom copy its further mutable fields and
 * flags the clone as a working copy. setSavedState records the state id and time that an item
 * store hands in, and clears the new-item flag.
 */
public abstract class Item extends ItemHandle implements IItem {

    private boolean workingCopy;
    private boolean newItem;
    private UUID contextId;
    private Date modified;
    private Map<String, String> stringExtensions = new HashMap<>();
    private Map<String, Integer> intExtensions = new HashMap<>();
    private Map<String, Boolean> booleanExtensions = new HashMap<>();
    private Map<String, Timestamp> timestampExtensions = new HashMap<>();
    private Map<String, Long> longExtensions = new HashMap<>();
    private Map<String, String> largeStringExtensions = new HashMap<>();
    private Map<String, String> mediumStringExtensions = new HashMap<>();
    private Map<String, BigDecimal> bigDecimalExtensions = new HashMap<>();

    public IItemHandle getItemHandle() {
        return getItemType().createItemHandle(getItemId(), getStateId());
    }

    /** A mutable copy of this item (same item and state id). */
    public IItem getWorkingCopy() {
        try {
            Item copy = (Item) clone();
            copy.stringExtensions = new HashMap<>(stringExtensions);
            copy.intExtensions = new HashMap<>(intExtensions);
            copy.booleanExtensions = new HashMap<>(booleanExtensions);
            copy.timestampExtensions = new HashMap<>(timestampExtensions);
            copy.longExtensions = new HashMap<>(longExtensions);
            copy.largeStringExtensions = new HashMap<>(largeStringExtensions);
            copy.mediumStringExtensions = new HashMap<>(mediumStringExtensions);
            copy.bigDecimalExtensions = new HashMap<>(bigDecimalExtensions);
            copy.copyFrom(this);
            copy.workingCopy = true;
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Deep-copies the subclass's mutable fields after a shallow clone. */
    protected void copyFrom(Item source) {
    }

    public boolean isWorkingCopy() {
        return workingCopy;
    }

    public void setWorkingCopy(boolean workingCopy) {
        this.workingCopy = workingCopy;
    }

    public boolean isNewItem() {
        return newItem;
    }

    public void setNewItem(boolean newItem) {
        this.newItem = newItem;
    }

    /** Called by the item store when it saves this item as a new state. */
    public void setSavedState(UUID stateId, Date modified) {
        setStateId(stateId);
        this.modified = modified;
        this.newItem = false;
    }

    public boolean hasFullState() {
        return true;
    }

    public IItem getFullState() {
        return this;
    }

    public UUID getContextId() {
        return contextId;
    }

    public void setContextId(UUID contextId) {
        this.contextId = contextId;
    }

    public Date modified() {
        return modified;
    }

    public Date getModified() {
        return modified;
    }

    public void setModified(Date modified) {
        this.modified = modified;
    }

    public Map<String, String> getStringExtensions() {
        return stringExtensions;
    }

    public Map<String, Integer> getIntExtensions() {
        return intExtensions;
    }

    public Map<String, Boolean> getBooleanExtensions() {
        return booleanExtensions;
    }

    public Map<String, Timestamp> getTimestampExtensions() {
        return timestampExtensions;
    }

    public Map<String, Long> getLongExtensions() {
        return longExtensions;
    }

    public Map<String, String> getLargeStringExtensions() {
        return largeStringExtensions;
    }

    public Map<String, String> getMediumStringExtensions() {
        return mediumStringExtensions;
    }

    public Map<String, BigDecimal> getBigDecimalExtensions() {
        return bigDecimalExtensions;
    }
}
