/*
 * Stand-in for the SCM server's WorkspaceDeliveryResult (host code that can't be had).
 */
package com.ibm.team.scm.common.internal.dto;

import java.util.ArrayList;
import java.util.List;

public class WorkspaceDeliveryResult {

    private List<Object> locksToRelease = new ArrayList<>();

    public List<Object> getLocksToRelease() {
        return locksToRelease;
    }
}
