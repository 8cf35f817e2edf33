/*
 * Stand-in for the SCM server's IScmWebUiRedirectorService (host code that can't be had).
 */
package com.ibm.team.scm.service.internal.webui;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.scm.common.IChangeSet;
import com.ibm.team.scm.common.IWorkspace;

/** Gives the web UI URLs of SCM items. */
public interface IScmWebUiRedirectorService {

    String computeChangeSetWebUiUrl(IChangeSet changeSet, IWorkspace workspace, String repositoryURL) throws TeamRepositoryException;
}
