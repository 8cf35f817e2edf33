/*
 * Stand-in for the repository server's handle implementation (host code that can't be had):
 * an item id, an optional state id, and the item type. Items are EMF objects, as the platform
 * hands them to post-transaction tasks.
 */
package com.ibm.team.repository.common.model;

import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.impl.BasicEObjectImpl;

import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.UUID;

public class ItemHandle extends BasicEObjectImpl implements IItemHandle, Cloneable {

    /** The stand-in describes no EMF model of its values: they are EMF objects only to be handed on. */
    @Override
    public EClass eClass() {
        throw new UnsupportedOperationException(getClass().getName() + " describes no EMF features");
    }

    private IItemType itemType;
    private UUID itemId;
    private UUID stateId;

    void init(IItemType type, UUID id, UUID state) {
        this.itemType = type;
        this.itemId = id;
        this.stateId = state;
    }

    public UUID getItemId() {
        return itemId;
    }

    public UUID getStateId() {
        return stateId;
    }

    protected void setStateId(UUID stateId) {
        this.stateId = stateId;
    }

    protected void setItemId(UUID itemId) {
        this.itemId = itemId;
    }

    public IItemType getItemType() {
        return itemType;
    }

    public boolean sameItemId(IItemHandle other) {
        return other != null && itemId != null && itemId.equals(other.getItemId());
    }

    public boolean sameStateId(IItemHandle other) {
        return other != null && stateId != null && stateId.equals(other.getStateId());
    }

    public boolean hasFullState() {
        return false;
    }

    public IItem getFullState() {
        return null;
    }

    /** Handles are equal when they name the same item (the state is not compared). */
    public boolean equals(Object o) {
        return o instanceof IItemHandle && sameItemId((IItemHandle) o);
    }

    public int hashCode() {
        return itemId == null ? 0 : itemId.hashCode();
    }

    public String toString() {
        return getClass().getSimpleName() + "[" + itemId + (stateId == null ? "" : ", " + stateId) + "]";
    }
}
