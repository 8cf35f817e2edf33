/*
 * Stand-in for the repository server's user service (host code that can't be had).
 */
package com.ibm.team.repository.common.service;

import com.ibm.team.repository.common.IContributor;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.TeamRepositoryException;

public interface IContributorService {

    /** The user with the user id; ItemNotFoundException when there is none. */
    IContributor fetchContributorByUserId(String userId) throws TeamRepositoryException;

    String getURIForContributor(IContributorHandle contributor) throws TeamRepositoryException;

    String getURIForUserId(String userId) throws TeamRepositoryException;

    /** The user a URI of getURIForContributor/getURIForUserId names. */
    IContributorHandle getContributorForURI(String uri) throws TeamRepositoryException;
}
