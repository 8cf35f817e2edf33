/*
 * Merges the results of several process item queries into one stream of DelegatedProcessItem
 * values. Each TRSProcessQueryResult exposes a current head item. next compares the heads of all
 * results, returns the winner and advances only that result. Change log queries rank heads by
 * modification, and base queries rank them by item id. The public constructors skip earlier pages
 * by calling next repeatedly. close releases every underlying result.
 */
package com.ibm.team.process.internal.service.trs;

import com.hp.hpl.jena.rdf.model.Resource;
import com.ibm.team.process.common.IProcessItem;
import com.ibm.team.process.common.IProjectArea;
import com.ibm.team.process.internal.common.ProjectArea;
import com.ibm.team.process.internal.common.query.BaseDevelopmentLineQueryModel;
import com.ibm.team.process.internal.common.query.BaseIterationQueryModel;
import com.ibm.team.process.internal.common.query.BaseProjectAreaQueryModel;
import com.ibm.team.process.internal.common.query.BaseTeamAreaQueryModel;
import com.ibm.team.process.internal.common.service.rest.IProcessAccessControlContextListService;
import com.ibm.team.process.internal.service.acclist.ProcessAccessControlContextListService;
import com.ibm.team.repository.common.IAuditableHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.service.IContentService;
import com.ibm.team.repository.service.IRepositoryItemService;

public class TRSProcessQuery
{        
	/**
	 * Five query models. The last repeats the project area query, but with a filter and a provider
	 * that report each accepted project area change as a Modification of one acclist resource with
	 * a fixed UUID.
	 */
	private static final DelegatedQueryModel[] processQueryModels = new DelegatedQueryModel[] {
			new DelegatedQueryModel(BaseProjectAreaQueryModel.ProjectAreaQueryModel.ROOT),
			new DelegatedQueryModel(BaseTeamAreaQueryModel.TeamAreaQueryModel.ROOT),
			new DelegatedQueryModel(BaseDevelopmentLineQueryModel.DevelopmentLineQueryModel.ROOT),
			new DelegatedQueryModel(BaseIterationQueryModel.IterationQueryModel.ROOT),
			new DelegatedQueryModel(BaseProjectAreaQueryModel.ProjectAreaQueryModel.ROOT,
					new IProcessItemFilter()
			{

				public boolean accept(IProcessItem processItem, IRepositoryItemService itemService, IContentService contentService) 
						throws TeamRepositoryException
				{
					IProjectArea projectArea = (IProjectArea) processItem;
            		IAuditableHandle prevStateHandle = processItem.getPredecessorState();
		            // A project area with no predecessor state is new, so it is always accepted.
		            if (prevStateHandle == null)
		            	return true;
				    IProjectArea prevState = (IProjectArea)itemService.fetchState(prevStateHandle, IRepositoryItemService.COMPLETE);
				    
				    // A change is accepted only if visibility, name or description differs from
				    // the predecessor state. Any other edit is dropped. The casts are needed
				    // because isInternalPublic is declared on ProjectArea.
				    if (((ProjectArea)projectArea).isInternalPublic() != ((ProjectArea)prevState).isInternalPublic())
				    {
				    	return true;
				    }
				    if (!projectArea.getName().equals(prevState.getName()))
				    {
				    	return true;
				    }
				    String description = ProcessAccessControlContextListService.getProjectDescription(projectArea, contentService);
				    String prevStateDescription = ProcessAccessControlContextListService.getProjectDescription(prevState, contentService);
				    // If both descriptions are null, the description counts as unchanged. A change
				    // from null to a value, or from a value to null, counts as changed.
				    if (description == null && prevStateDescription != null)
				    {
				    	return true;
				    }
				    if (description != null && !description.equals(prevStateDescription))
				    {
				    	return true;
				    }
				    return false;
				}
				
		}, new IProcessItemTRSModelDataProvider()
		{
			public String getURI(IProcessItem processItem, String contextRootUrl)
			{
				// Every accepted item maps to the same URI. For example, a context root of /ccm
				// gives /ccm/acclist.
				return new StringBuilder(String.valueOf(contextRootUrl)).append("/").append("acclist").toString();
			}

			public Resource getChangeEventType(IProcessItem processItem)
			{
				return OSLC_TRS2.Resources.Modification;
			}

			public UUID getResourceUUID(IProcessItem processItem)
			{
				return IProcessAccessControlContextListService.RESOURCE_UUID;
			}
		})};

	/**
	 * Holds one result per query model, at the same index as in processQueryModels.
	 */
	private TRSProcessQueryResult[] queryModelResult = null;

	/**
	 * True when ordering for the change log, false when ordering for a base page.
	 */
	private boolean changeEvents = false;

	// Determines how large a page of process changes can be
	public static final int PAGE_SIZE = 50;

	
	public TRSProcessQuery(TRSProcessQueryResult.TimeRange timeRange, int pageNum, String prevItemUUID, TRSProcessService service) throws TeamRepositoryException
	{
		this(timeRange, false, service);
		if (pageNum > 1 && prevItemUUID != null)
		{
			// For page 3 this skips 99 items, one fewer than the 100 items on earlier pages. The
			// next loop then consumes items up to and including the one whose UUID is
			// prevItemUUID, so reading resumes right after the last item shown. If that UUID never
			// appears, every remaining item is consumed.
			int numItemsToRemove = (pageNum - 1) * TRSProcessQuery.PAGE_SIZE - 1;
			while (hasNext() && numItemsToRemove-- > 0)
			{
				next();
			}
			while (hasNext() && !next().getResourceUUID().getUuidValue().equals(prevItemUUID))
			{
			}
		}
	}
	
	public TRSProcessQuery(TRSProcessQueryResult.TimeRange timeRange, int pageNum, TRSProcessService service) throws TeamRepositoryException
	{
		this(timeRange, true, service);
		if (pageNum > 1)
		{
			// Change log pages skip exactly (pageNum - 1) * 50 items. For example, page 2 skips
			// 50.
			int numItemsToRemove = (pageNum - 1) * TRSProcessQuery.PAGE_SIZE;
			while (hasNext() && numItemsToRemove-- > 0)
			{
				next();
			}
		}
	}
	
	private TRSProcessQuery(TRSProcessQueryResult.TimeRange timeRange, boolean forChangeLog, TRSProcessService service) throws TeamRepositoryException
	{	
		changeEvents = forChangeLog;
		queryModelResult = new TRSProcessQueryResult[processQueryModels.length];

		for (int i = 0; i < processQueryModels.length; i++)
		{
			queryModelResult[i] = new TRSProcessQueryResult(processQueryModels[i], timeRange, forChangeLog, service);
		}
	}

	public boolean hasNext() throws TeamRepositoryException 
	{
		boolean moreItems = false;
		// The loop stops at the first result that has a head item. It returns false only when
		// every result is exhausted.
		for (int i=0; !moreItems && i<queryModelResult.length; i++)
		{
			DelegatedProcessItem item = queryModelResult[i].getCurrentItem();
			moreItems = item != null;
		}
		return moreItems;

	}

	public DelegatedProcessItem next() throws TeamRepositoryException
	{

		DelegatedProcessItem nextItem = null;
		int queryIndexToConsume = -1;


		// Iterate over each of the query models and see which one has the next 
		// item to retrieve.
		for (int i = 0; i < queryModelResult.length; i++)
		{
			// Retrieve this result's head item (can be null)
			DelegatedProcessItem item = queryModelResult[i].getCurrentItem();

			// A null head means that result is exhausted, so it is skipped.
			if (item != null)
			{
				// If the item we are returning has not been initialized yet, then we 
				// have to set its value now.
				if (nextItem == null)
				{
					nextItem = item;
					queryIndexToConsume = i;
				}
				else
				{
					// nextItem is already set. 
					// Determine here if we need to override the "next" item with the one
					// we are currently examining.
					if (changeEvents)
					{
						// The current choice is replaced only when the comparison is strictly less
						// than zero. On a tie, the earlier query model in the array wins.
						int compare = TRSProcessQueryResult.CompareItemModified.compare(nextItem.getProcessItem(), item.getProcessItem());
						if (compare < 0)
						{ 
							nextItem = item;
							queryIndexToConsume = i;
						}
					}
					else
					{
						// The smaller id wins. On a tie the earlier query model is kept, as in the
						// change log case.
						int compare = TRSProcessQueryResult.CompareItemId.compare(nextItem, item);
						if (compare > 0)
						{
							nextItem = item;
							queryIndexToConsume = i;
						}
					}
				}
			}
		}
		// Consume the current item in the query which has its next match.
		if (queryIndexToConsume >= 0)
		{
			// Only the chosen result advances, and the others keep their heads for the next call.
			// If no result had an item, nothing is consumed and null is returned.
			queryModelResult[queryIndexToConsume].consumeCurrentItem();
		}

		return nextItem;
	}

	public void close() throws TeamRepositoryException
	{
		// Closes every result, including those that are already exhausted.
		for (int i = 0; i < queryModelResult.length; i++)
		{
			queryModelResult[i].close();
		}
	}
}
