/*
 * Stand-in for the repository server's handle of an item with a state history (host code that can't be had).
 */
package com.ibm.team.repository.common;

public interface IAuditableHandle extends IItemHandle {
}
