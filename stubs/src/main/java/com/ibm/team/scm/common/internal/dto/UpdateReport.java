/*
 * Stand-in for the SCM server's UpdateReport (host code that can't be had).
 */
package com.ibm.team.scm.common.internal.dto;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.dto.IItemUpdateReport;
import com.ibm.team.scm.common.dto.IUpdateReport;

public class UpdateReport implements IUpdateReport {

    private final Map<IComponentHandle, List<IItemUpdateReport>> updates = new LinkedHashMap<>();

    public List<IComponentHandle> getAffectedComponents() {
        return new ArrayList<>(updates.keySet());
    }

    public List<IItemUpdateReport> getUpdatesForComponent(IComponentHandle component) {
        List<IItemUpdateReport> list = updates.get(component);
        return list == null ? new ArrayList<>() : list;
    }

    public void addUpdate(IComponentHandle component, IItemUpdateReport update) {
        updates.computeIfAbsent(component, c -> new ArrayList<>()).add(update);
    }
}
