/*
 * Finds the development line of a project area whose id equals a given string. It fetches the
 * project area in full, then fetches all of its development lines in full, and returns the first
 * one with a matching id. It returns null when there is no match or the area has no line handles.
 */
package com.ibm.team.process.service;

import com.ibm.team.process.common.IDevelopmentLine;
import com.ibm.team.process.common.IDevelopmentLineHandle;
import com.ibm.team.process.common.IProjectArea;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.service.IRepositoryItemService;

public class TeamAreaHierarchyMigrationHelper {

	public static IDevelopmentLineHandle getDevelopmentLine(
			IRepositoryItemService repositoryItemService,
			IProjectAreaHandle projectAreaHandle, String developmentLineId)
			throws TeamRepositoryException {
		
		IProjectArea projectArea = (IProjectArea) repositoryItemService.fetchItem(projectAreaHandle, IRepositoryItemService.COMPLETE);
		IDevelopmentLineHandle[] developmentLineHandles = projectArea.getDevelopmentLines();
		if (developmentLineHandles != null) {			
			IItem[] developmentLines = repositoryItemService.fetchItems(developmentLineHandles, IRepositoryItemService.COMPLETE);
			for (int i = 0; i < developmentLines.length; i++) {
				IDevelopmentLine developmentLine =(IDevelopmentLine) developmentLines[i];
				// Null entries in the fetched array are skipped. developmentLineId must not be
				// null, because equals is called on it.
				if (developmentLine != null && developmentLineId.equals(developmentLine.getId()))
					return developmentLine;
			}
		}
		return null;
	}
}
