/*
 * Stand-in for the repository server's item (host code that can't be had).
 */
package com.ibm.team.repository.common;

public interface IItem extends IItemHandle {

    IItemHandle getItemHandle();

    IItem getWorkingCopy();

    boolean isWorkingCopy();

    boolean isNewItem();

    UUID getContextId();

    void setContextId(UUID contextId);

    /** When the state was saved. */
    java.util.Date modified();
}
