/*
 * Collects project link target URLs to check after a server rename. gatherVerificationURLs returns
 * them only when JTS mode is off and the local server's owning application key equals
 * "JTS-Sentinel-Id"; otherwise it returns an empty list. When both hold, it queries the ids of
 * project areas whose owning application key is that same literal and fetches those areas. It then
 * fetches each area's project links and wraps each link's target URL in a VerificationURL with a
 * localized category label and the area's name.
 */
package com.ibm.team.process.internal.service.serverrename;

import com.ibm.team.jfs.app.util.renameurlprovider.VerificationURL;
import com.ibm.team.process.common.IProjectArea;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.process.common.IProjectLink;
import com.ibm.team.process.common.IProjectLinkHandle;
import com.ibm.team.process.internal.common.query.BaseProcessAreaQueryModel;
import com.ibm.team.process.internal.service.util.ApplicationVisibilityUtil;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.query.IDataQuery;
import com.ibm.team.repository.common.query.IDataQueryPage;
import com.ibm.team.repository.common.query.ast.IPredicate;
import com.ibm.team.repository.common.service.IQueryService;
import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.repository.service.IItemServiceIterator;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.repository.service.IServerDescriptionService;
import com.ibm.team.repository.service.ItemServiceIteratorFactory;
import com.ibm.team.repository.service.rename.verification.IRenameVerificationURLHandler;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public class ProcessVerificationURLHandler extends AbstractService implements IRenameVerificationURLHandler {
	
	/**
	 * Resource key looked up through Messages; a missing entry shows as the key between
	 * exclamation marks.
	 */
	private static final String PROJECT_LINK_CATEGORY =
			"ProcessVerificationURLHandler.ProjectLinkCategory";
	
	public List<VerificationURL> gatherVerificationURLs()
			throws TeamRepositoryException {
		boolean isJTS =	ApplicationVisibilityUtil.isJTSModeEnabled((IServerDescriptionService) getService(IServerDescriptionService.class));
		
		// Both conditions must hold; the literal compared here is the same one getProjectAreas
		// filters on.
		if(!isJTS && ApplicationVisibilityUtil.getOwningApplicationKey(getLocalServerURL(), this).equals("JTS-Sentinel-Id")) {
			return gatherProjectAreaLinks();
		}
		
		return new ArrayList<VerificationURL>(0);
	}
	
	/**
	 * Links are collected area by area, so the result is grouped by project area in the order the
	 * fetch iterator yields them.
	 */
	private List<VerificationURL> gatherProjectAreaLinks() throws TeamRepositoryException {
		
		List<VerificationURL> projectAreaLinks = new ArrayList<VerificationURL>();
		List<IProjectArea> projectAreas = getProjectAreas();
		for (IProjectArea projectArea : projectAreas) {
			projectAreaLinks.addAll(getProjectAreaLinksFromProjectArea(projectArea));
		}
		
		return projectAreaLinks;
	}

	private List<VerificationURL> getProjectAreaLinksFromProjectArea(
			IProjectArea projectArea) throws TeamRepositoryException {
		List<IProjectLink> projectLinks = fetchProjectLinks(projectArea);
		List<VerificationURL> projectLinkVerificationURLs = new ArrayList<VerificationURL>(projectLinks.size());
		
		for (IProjectLink projectLink : projectLinks) {
			// Each link yields one entry: its target URL, the shared category label, and the
			// owning area's name.
			VerificationURL newURL = new VerificationURL(projectLink.getTargetUrl(), Messages.getClientString(PROJECT_LINK_CATEGORY), projectArea.getName());
			projectLinkVerificationURLs.add(newURL);
		}
		
		return projectLinkVerificationURLs;
	}

	private List<IProjectLink> fetchProjectLinks(IProjectArea projectArea) throws TeamRepositoryException {
		// An area with no links returns an empty list without looking up the item service.
		IProjectLinkHandle[] projectLinkHandles = projectArea.getProjectLinks();
		List<IProjectLink> projectLinks = new ArrayList<IProjectLink>(projectLinkHandles.length);
		if (projectLinkHandles.length > 0) {
			IRepositoryItemService service = (IRepositoryItemService) getService(IRepositoryItemService.class);
			// The iterator fetches complete link items for the handles; each result is cast to
			// IProjectLink.
			IItemServiceIterator iterator = ItemServiceIteratorFactory.INSTANCE
			.createFetchItemsIterator(
					service,
					projectLinkHandles,
					IRepositoryItemService.COMPLETE);
			while (iterator.hasNext()) {
				projectLinks.add((IProjectLink) iterator.next());
			}
		} else {
			return projectLinks;
		}
		return projectLinks;
	}

	private List<IProjectArea> getProjectAreas() throws TeamRepositoryException {
		
		IQueryService queryService =  (IQueryService) getService(IQueryService.class);
		List<IProjectArea> projectAreas = new ArrayList<IProjectArea>();
		BaseProcessAreaQueryModel.ProcessAreaQueryModel queryModel= BaseProcessAreaQueryModel.ProcessAreaQueryModel.ROOT;
		
		IDataQuery query = (IDataQuery) IDataQuery.FACTORY.newInstance(queryModel);
		List<Object> paramsList = new ArrayList<Object>();
		// The filter compares the owning application key with a string argument bound from
		// paramsList, so parameter order must match the order in which arguments are created.
		IPredicate ownedByApplication = queryModel.projectArea().owningApplicationKey()._eq(query.newStringArg());
		paramsList.add("JTS-Sentinel-Id");
		query.filter(ownedByApplication);
		query.select(queryModel.projectArea().itemId());
		// Selecting only the item id with distinct yields one row per area.
		query.distinct();
		// Results arrive in pages of 512 rows; the first page is read here, and later pages are
		// pulled by token and start position until hasNext is false.
		IDataQueryPage page = queryService.queryData(query, paramsList.toArray(), 512);
		// A set of UUID strings drops any duplicate ids across pages.
		HashSet<String> projectAreaUUIDs = new HashSet<String>();
		
		if (page.getResultSize() > 0) {
			int size = page.getSize();
			for (int i = 0; i < size; i++) {
				projectAreaUUIDs.add((page.getRow(i)).getUUID(0).getUuidValue());
			}
			while(page.hasNext()) {
				page = (IDataQueryPage) queryService.fetchPage(page.getToken(), page.getNextStartPosition(), 512);
				size = page.getSize();
				for (int i = 0; i < size; i++) {
					projectAreaUUIDs.add((page.getRow(i)).getUUID(0).getUuidValue());
				}
			}
		}
		
		// Each UUID string is turned back into a project area handle; the array is sized from the
		// set, so handleIndex ends at exactly its size.
		IItemHandle[] projectAreaHandles = new IProjectAreaHandle[projectAreaUUIDs.size()];
		int handleIndex = 0;
		for (String uuid : projectAreaUUIDs) {
			projectAreaHandles[handleIndex] = IProjectArea.ITEM_TYPE.createItemHandle(UUID.valueOf(uuid), null);
			handleIndex++;
		}
		
		// fetch and add project areas for all project area handles
		IRepositoryItemService service =  (IRepositoryItemService) getService(IRepositoryItemService.class);
		IItemServiceIterator iterator= ItemServiceIteratorFactory.INSTANCE.createFetchItemsIterator(service, projectAreaHandles, IRepositoryItemService.COMPLETE);
		while(iterator.hasNext()) {
			projectAreas.add((IProjectArea) iterator.next());
		}		
		
		return projectAreas;
		
	}

}
