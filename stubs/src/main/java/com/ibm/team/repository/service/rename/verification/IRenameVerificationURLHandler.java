/*
 * Stand-in for the repository server's rename verification extension (host code that can't be
 * had): lists URLs an administrator checks after a server rename.
 */
package com.ibm.team.repository.service.rename.verification;

import com.ibm.team.jfs.app.util.renameurlprovider.VerificationURL;
import com.ibm.team.repository.common.TeamRepositoryException;

import java.util.List;

public interface IRenameVerificationURLHandler {

    List<VerificationURL> gatherVerificationURLs() throws TeamRepositoryException;
}
