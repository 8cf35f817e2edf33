/*
 * Stand-in for the SCM server's IScmItemService (host code that can't be had).
 */
package com.ibm.team.scm.service;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.scm.common.IVersionable;
import com.ibm.team.scm.common.IVersionableHandle;

/** Fetches versionable states by handle. */
public interface IScmItemService {

    String[] COMPLETE = new String[0];

    IVersionable fetchState(IVersionableHandle state, String[] profile) throws TeamRepositoryException;

    IVersionable[] fetchStates(IVersionableHandle[] states, String[] profile) throws TeamRepositoryException;
}
