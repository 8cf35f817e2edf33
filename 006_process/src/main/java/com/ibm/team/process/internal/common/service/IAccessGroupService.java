/*
 * Declares the calls that manage access groups, each of which may fail with
 * TeamRepositoryException.
 */
package com.ibm.team.process.internal.common.service;

import com.ibm.team.process.common.IAccessGroup;
import com.ibm.team.process.common.IAccessGroupHandle;
import com.ibm.team.process.common.advice.IItemsResponse;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;

/** Saves, archives and finds access groups. */
public interface IAccessGroupService {

	IAccessGroup archive(IAccessGroupHandle accessGroup) throws TeamRepositoryException;

	IAccessGroup unArchive(IAccessGroupHandle accessGroup) throws TeamRepositoryException;

	void delete(IAccessGroupHandle accessGroup) throws TeamRepositoryException;

	IAccessGroup save(IAccessGroup accessGroup) throws TeamRepositoryException;

	/**
	 * Unlike save, this answers with an items response rather than with the saved group itself.
	 */
	IItemsResponse saveAccessGroup(IAccessGroup accessGroup) throws TeamRepositoryException;

	/**
	 * Filters by owning application key and name filter, while maxResults bounds how many groups
	 * come back in the array.
	 */
	IAccessGroup[] getAvailableAccessGroups(String owningApplicationKey, String nameFilter, int maxResults) throws TeamRepositoryException;

	/**
	 * Looks up the single access group tied to a group context id.
	 */
	IAccessGroup getAccessGroupForGroupContextId(UUID groupContextId) throws TeamRepositoryException;
}
