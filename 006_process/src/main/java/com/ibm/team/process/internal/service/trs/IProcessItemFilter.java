package com.ibm.team.process.internal.service.trs;

import com.ibm.team.process.common.IProcessItem;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.service.IContentService;
import com.ibm.team.repository.service.IRepositoryItemService;

/**
 * A filter to test the process items to determine whether to include
 * them in the result set, or to exclude them. 
 *
 */
public interface IProcessItemFilter
{
	/**
	 * Returning true keeps the item. The services are passed so a filter can fetch and compare
	 * earlier states.
	 */
	public boolean accept(IProcessItem processItem, IRepositoryItemService itemService, IContentService contentService) throws TeamRepositoryException;
}
