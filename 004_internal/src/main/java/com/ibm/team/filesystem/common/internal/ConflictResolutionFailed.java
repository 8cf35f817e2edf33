package com.ibm.team.filesystem.common.internal;

import com.ibm.team.repository.common.TeamRepositoryException;

/** A conflict resolution that failed after some of its commits were made; the data is the report of those commits. */
public class ConflictResolutionFailed extends TeamRepositoryException {

    private static final long serialVersionUID = 1L;

    /**
     * This is null until setData is called. It is typed Object, so readers cast it to the report
     * they expect.
     */
    private Object data;

    public ConflictResolutionFailed(String message, Throwable cause) {
        super(message, cause);
    }

    public Object getData() {
        return data;
    }

    public void setData(Object data) {
        this.data = data;
    }
}
