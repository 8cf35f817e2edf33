/*
 * Stand-in for the repository server's base checked exception (host code that can't be had).
 */
package com.ibm.team.repository.common;

public class TeamRepositoryException extends Exception {

    private static final long serialVersionUID = 1L;

    public TeamRepositoryException(String message) {
        super(message);
    }

    public TeamRepositoryException(Throwable cause) {
        super(cause);
    }

    public TeamRepositoryException(String message, Throwable cause) {
        super(message, cause);
    }

    private transient Object data;

    /** Data the thrower attaches for its catcher, e.g. the item that went stale. */
    public Object getData() {
        return data;
    }

    public void setData(Object data) {
        this.data = data;
    }
}
