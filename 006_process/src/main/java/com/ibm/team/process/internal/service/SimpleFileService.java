/*
 * Stores repository items that pair a path with content and looks them up by path. create, get and
 * save each run a query for items whose path equals a given string, and fetchAllResults gathers
 * every page of that query into one list. create and save refuse a path already used by another
 * item. create, save and delete first assert the "JazzAdmins" permission. get does no permission
 * check and returns the first match or null.
 */
package com.ibm.team.process.internal.service;

import com.ibm.team.process.common.ISimpleFile;
import com.ibm.team.process.common.service.ISimpleFileService;
import com.ibm.team.process.internal.common.simplefile.SimpleFile;
import com.ibm.team.process.internal.common.simplefile.query.BaseSimpleFileQueryModel;
import com.ibm.team.repository.common.IContent;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.query.IItemQuery;
import com.ibm.team.repository.common.query.IItemQueryPage;
import com.ibm.team.repository.common.service.IPermissionService;
import com.ibm.team.repository.common.service.IQueryService;
import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.repository.service.IRepositoryItemService;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.osgi.util.NLS;

public class SimpleFileService extends AbstractService implements ISimpleFileService {

	/**
	 * Passed to the first queryItems call and to every later fetchPage call, so it limits how many
	 * handles each round trip returns, not how many are gathered in total.
	 */
	private static final int ITEM_QUERY_PAGE_SIZE = 100;

	/**
	 * @See com.ibm.team.process.common.service.ISimpleFileService#create(java.lang.String, com.ibm.team.repository.common.IContent)
	 */
	public ISimpleFile create(String path, IContent content) throws TeamRepositoryException {
		IPermissionService permissionService = getService(IPermissionService.class);
		// The permission is checked before the query, so a caller without it fails here and
		// nothing is queried or saved.
		permissionService.assertPermissionWithMessage("JazzAdmins", Messages.getClientString("SimpleFileService.0")); //$NON-NLS-1$ //$NON-NLS-2$
		// First make sure a file with the same path doesn't exist.
		BaseSimpleFileQueryModel.SimpleFileQueryModel model = BaseSimpleFileQueryModel.SimpleFileQueryModel.ROOT;
		IItemQuery itemQuery = IItemQuery.FACTORY.newInstance(model);
		itemQuery.filter(model.path()._eq(path));
		IQueryService queryService = getService(IQueryService.class);
		IItemQueryPage queryPage = queryService.queryItems(itemQuery, IQueryService.EMPTY_PARAMETERS, ITEM_QUERY_PAGE_SIZE);
		List<IItemHandle> allResults = fetchAllResults(queryPage, ITEM_QUERY_PAGE_SIZE);
		IItemHandle handles[] = allResults.toArray(new IItemHandle[allResults.size()]);
		// One or more items with an equal path make create fail with the path bound into the
		// message, and nothing is saved.
		if (handles.length > 0)
			throw new TeamRepositoryException(NLS.bind(Messages.getClientString("SimpleFileService.1"), path)); //$NON-NLS-1$ 
		SimpleFile file = (SimpleFile) ISimpleFile.ITEM_TYPE.createItem();
		file.setPath(path);
		file.setContent(content);
		IRepositoryItemService itemService = getService(IRepositoryItemService.class);
		// The method returns what saveItem returns, not the local file object built above.
		ISimpleFile savedFile = (ISimpleFile) itemService.saveItem(file);
		return savedFile;
	}

	/**
	 * @See com.ibm.team.process.common.service.ISimpleFileService#delete(com.ibm.team.process.common.ISimpleFile)
	 */
	public void delete(ISimpleFile file) throws TeamRepositoryException {
		IPermissionService permissionService = getService(IPermissionService.class);
		// The permission must hold before the item service is asked to delete the item.
		permissionService.assertPermissionWithMessage("JazzAdmins", Messages.getClientString("SimpleFileService.2")); //$NON-NLS-1$ //$NON-NLS-2$
		IRepositoryItemService itemService = getService(IRepositoryItemService.class);
		itemService.deleteItem(file);
	}

	/**
	 * @See com.ibm.team.process.common.service.ISimpleFileService#get(java.lang.String)
	 */
	public ISimpleFile get(String path) throws TeamRepositoryException {
		// Look up the file with the given path.
		BaseSimpleFileQueryModel.SimpleFileQueryModel model = BaseSimpleFileQueryModel.SimpleFileQueryModel.ROOT;
		IItemQuery itemQuery = IItemQuery.FACTORY.newInstance(model);
		itemQuery.filter(model.path()._eq(path));
		IQueryService queryService = getService(IQueryService.class);
		IItemQueryPage queryPage = queryService.queryItems(itemQuery, IQueryService.EMPTY_PARAMETERS, ITEM_QUERY_PAGE_SIZE);
		List<IItemHandle> allResults = fetchAllResults(queryPage, ITEM_QUERY_PAGE_SIZE);
		IItemHandle handles[] = allResults.toArray(new IItemHandle[allResults.size()]);
		// If several items share the path, only the first handle in query order is fetched; an
		// empty result falls through to null.
		if (handles.length > 0) {
			IRepositoryItemService itemService = getService(IRepositoryItemService.class);
			return (ISimpleFile) itemService.fetchItem(handles[0], null);
		}
		return null;
	}

	/**
	 * @See com.ibm.team.process.common.service.ISimpleFileService#save(com.ibm.team.process.common.ISimpleFile)
	 */
	public ISimpleFile save(ISimpleFile file) throws TeamRepositoryException {
		IPermissionService permissionService = getService(IPermissionService.class);
		permissionService.assertPermissionWithMessage("JazzAdmins", Messages.getClientString("SimpleFileService.3")); //$NON-NLS-1$ //$NON-NLS-2$
		IRepositoryItemService itemService = getService(IRepositoryItemService.class);
		// Loads the stored state of the same item so its old path can be compared with the path on
		// the copy passed in; if nothing is stored yet, oldFile is null and the path check is
		// skipped.
		ISimpleFile oldFile = (ISimpleFile) itemService.fetchItem(file, null);
		String newPath = file.getPath();
		if (oldFile != null && !oldFile.getPath().equals(newPath)) {
			// Changing the path.
			// Check that the new path is unused.
			ISimpleFile existingFile = get(newPath);
			if (existingFile != null)
				throw new TeamRepositoryException(NLS.bind(Messages.getClientString("SimpleFileService.4"), newPath)); //$NON-NLS-1$
		}
		return (ISimpleFile) itemService.saveItem(file);
	}

	/**
	 * Calls <code>IQueryPage.getItemHandles()</code> on <code>startingPage</code> as well as on
	 * each page that can be reached from <code>startingPage</code> by calling
	 * <code>IQueryService.fetchPage()</code>.
	 * 
	 * @param startingPage -
	 *            the first page of an <code>IQueryPage</code> set.
	 * @param pageSize -
	 *            passed to <code>IQueryService.fetchPage()</code>.
	 * @return a <code>List</code> containing the item handles encountered starting with the <code>startingPage</code>.
	 * @throws TeamRepositoryException
	 */
	private List fetchAllResults(IItemQueryPage startingPage, int pageSize) throws TeamRepositoryException {
		List allHandles = new ArrayList();
		IItemQueryPage currentPage = startingPage;
		// Adds each page's handles, then follows the query token and next start position while
		// hasNext is true; a null starting page gives an empty list.
		while (currentPage != null) {
			allHandles.addAll(currentPage.getItemHandles());
			if (currentPage.hasNext()) {
				IQueryService queryService = getService(IQueryService.class);
				currentPage = (IItemQueryPage) queryService.fetchPage(currentPage.getToken(), currentPage.getNextStartPosition(), pageSize);
			} else {
				currentPage = null;
			}
		}
		return allHandles;
	}

}
