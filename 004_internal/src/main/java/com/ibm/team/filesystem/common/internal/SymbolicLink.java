/*
 * Implements ISymbolicLink as a Versionable with plain fields for the link target, the directory
 * flag and the time stamp; the setters store values without checks.
 */
package com.ibm.team.filesystem.common.internal;

import java.util.Date;

import com.ibm.team.filesystem.common.ISymbolicLink;
import com.ibm.team.scm.common.internal.Versionable;

public class SymbolicLink extends Versionable implements ISymbolicLink {

    private String target;
    private boolean directoryLink;
    private Date linkTimestamp;

    public String getTarget() {
        return target;
    }

    public void setTarget(String target) {
        this.target = target;
    }

    public boolean isDirectoryLink() {
        return directoryLink;
    }

    public void setIsDirectoryLink(boolean directoryLink) {
        this.directoryLink = directoryLink;
    }

    public Date getLinkTimestamp() {
        return linkTimestamp;
    }

    /**
     * ISymbolicLink does not declare this setter, so code holding only the interface cannot change
     * the time stamp.
     */
    public void setLinkTimestamp(Date linkTimestamp) {
        this.linkTimestamp = linkTimestamp;
    }
}
