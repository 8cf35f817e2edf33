/*
 * Stand-in for the SCM server's WorkspaceItemListResult (host code that can't be had).
 */
package com.ibm.team.scm.common.internal.dto;

import java.util.ArrayList;
import java.util.List;
import com.ibm.team.repository.common.IItemHandle;

public class WorkspaceItemListResult {

    private List<IItemHandle> items = new ArrayList<>();

    public List<IItemHandle> getItems() {
        return items;
    }
}
