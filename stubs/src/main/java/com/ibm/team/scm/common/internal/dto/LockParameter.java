/*
 * Stand-in for the SCM server's LockParameter (host code that can't be had).
 */
package com.ibm.team.scm.common.internal.dto;

import java.util.ArrayList;
import java.util.List;

public class LockParameter {

    private List<Object> toRelease = new ArrayList<>();
    private List<Object> toAcquire = new ArrayList<>();

    public List<Object> getToRelease() {
        return toRelease;
    }

    public List<Object> getToAcquire() {
        return toAcquire;
    }
}
