/*
 * Reads content by uri through get and stores content through put; both calls may fail with IO or
 * repository exceptions.
 */
package com.ibm.team.process.internal.common.service;

import java.io.IOException;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.transport.TeamContent;

/** Serves files of the installed bundles by uri. */
public interface IBundleFileContentService {

	TeamContent get(String uri) throws IOException, TeamRepositoryException;

	void put(TeamContent content) throws IOException, TeamRepositoryException;
}
