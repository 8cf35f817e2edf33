/*
 * Stand-in for the SCM server's FolderEntryReport (host code that can't be had).
 */
package com.ibm.team.scm.common.internal.dto;

import java.util.LinkedHashMap;
import java.util.Map;
import com.ibm.team.scm.common.IVersionableHandle;

/** The entries of one folder in a configuration, by name. */
public class FolderEntryReport {

    private Map<String, IVersionableHandle> entries = new LinkedHashMap<>();

    public Map<String, IVersionableHandle> getEntries() {
        return entries;
    }
}
