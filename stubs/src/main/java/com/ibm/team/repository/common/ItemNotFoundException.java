/*
 * Stand-in for an exception of the repository server that hosts the process component (host code
 * that can't be had).
 */
package com.ibm.team.repository.common;

public class ItemNotFoundException extends TeamRepositoryException {

    private static final long serialVersionUID = 1L;

    public ItemNotFoundException() {
        super((String) null);
    }

    public ItemNotFoundException(IItemHandle handle) {
        super("Item not found: " + handle.getItemId());
    }

    public ItemNotFoundException(String message) {
        super(message);
    }

    public ItemNotFoundException(String message, Throwable cause) {
        super(message, cause);
    }
}
