/*
 * Collects Resolution entries in a list that starts empty and is filled through its getter.
 */
package com.ibm.team.filesystem.common.internal.dto;

import java.util.ArrayList;
import java.util.List;

public class ConflictResolutionReport {

    private List<Resolution> resolutions = new ArrayList<>();

    public List<Resolution> getResolutions() {
        return resolutions;
    }
}
