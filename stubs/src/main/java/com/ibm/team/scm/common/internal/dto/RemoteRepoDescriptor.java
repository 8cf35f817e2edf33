/*
 * Stand-in for the SCM server's RemoteRepoDescriptor (host code that can't be had).
 */
package com.ibm.team.scm.common.internal.dto;

import com.ibm.team.repository.common.UUID;

public class RemoteRepoDescriptor {

    private String repoURI;
    private UUID repoRoot;

    public String getRepoURI() {
        return repoURI;
    }

    public void setRepoURI(String repoURI) {
        this.repoURI = repoURI;
    }

    public UUID getRepoRoot() {
        return repoRoot;
    }

    public void setRepoRoot(UUID repoRoot) {
        this.repoRoot = repoRoot;
    }
}
