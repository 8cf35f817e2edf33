/*
 * Stand-in for the repository server's item handle (host code that can't be had).
 */
package com.ibm.team.repository.common;

public interface IItemHandle {

    UUID getItemId();

    UUID getStateId();

    IItemType getItemType();

    boolean sameItemId(IItemHandle other);

    boolean sameStateId(IItemHandle other);

    boolean hasFullState();

    IItem getFullState();
}
