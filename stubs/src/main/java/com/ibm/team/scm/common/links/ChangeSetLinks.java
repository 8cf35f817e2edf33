/*
 * Stand-in for the SCM server's ChangeSetLinks (host code that can't be had).
 */
package com.ibm.team.scm.common.links;

import com.ibm.team.repository.common.UUID;

/** The links of change sets. */
public class ChangeSetLinks {

    private ChangeSetLinks() {
    }

    /** The extra information a change-set link carries about its target: the target repository and the item there. */
    public static String serializeExtraInfo(String repositoryURI, UUID itemId) {
        return repositoryURI + "#" + itemId.getUuidValue(); //$NON-NLS-1$
    }
}
