/*
 * Stand-in for the SCM server's ScmWebUIRedirector (host code that can't be had).
 */
package com.ibm.team.scm.service.internal.webui;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.transport.services.TeamServiceRegistry;
import com.ibm.team.repository.service.IServerDescriptionService;
import com.ibm.team.scm.common.IChangeSet;
import com.ibm.team.scm.common.IWorkspace;

/** The web UI URL of a change set: the SCM page with the change set (and workspace) ids. */
public class ScmWebUIRedirector implements IScmWebUiRedirectorService {

    public String computeChangeSetWebUiUrl(IChangeSet changeSet, IWorkspace workspace, String repositoryURL) throws TeamRepositoryException {
        String root = repositoryURL != null ? repositoryURL : TeamServiceRegistry.INSTANCE.getService(IServerDescriptionService.class).getPublicUriRoot();
        StringBuilder sb = new StringBuilder(root);
        if (!root.endsWith("/")) { //$NON-NLS-1$
            sb.append('/');
        }
        sb.append("web/scm#action=com.ibm.team.scm.viewChangeSet&changeSet=").append(changeSet.getItemId().getUuidValue()); //$NON-NLS-1$
        if (workspace != null) {
            sb.append("&workspace=").append(workspace.getItemId().getUuidValue()); //$NON-NLS-1$
        }
        return sb.toString();
    }
}
