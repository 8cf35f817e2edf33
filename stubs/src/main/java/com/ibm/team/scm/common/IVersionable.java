/*
 * Stand-in for the SCM server's IVersionable (host code that can't be had).
 */
package com.ibm.team.scm.common;

import java.util.Map;

import com.ibm.team.repository.common.IAuditable;

public interface IVersionable extends IVersionableHandle, IAuditable {

    String getName();

    void setName(String name);

    IFolderHandle getParent();

    void setParent(IFolderHandle parent);

    Map<String, String> getUserProperties();

    /** A handle to this item's current state. */
    IVersionableHandle getStateHandle();
}
