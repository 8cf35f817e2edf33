package com.ibm.team.process.internal.service.history;

import com.ibm.team.jfs.app.http.util.DateUtil;
import com.ibm.team.process.common.IProcessArea;
import com.ibm.team.process.common.IProcessItem;
import com.ibm.team.process.internal.common.NLS;
import com.ibm.team.process.internal.common.rest.representations.admin.history.AddRepresentation;
import com.ibm.team.process.internal.common.rest.representations.admin.history.CustomChangeRepresentation;
import com.ibm.team.process.internal.common.rest.representations.admin.history.DifferenceRepresentation;
import com.ibm.team.process.internal.common.rest.representations.admin.history.HistoryDetailRepresentation;
import com.ibm.team.process.internal.common.rest.representations.admin.history.HistoryEntryRepresentation;
import com.ibm.team.process.internal.common.rest.representations.admin.history.HistoryErrorRepresentation;
import com.ibm.team.process.internal.common.rest.representations.admin.history.HistoryRepresentation;
import com.ibm.team.process.internal.common.rest.representations.admin.history.ListItemRepresentation;
import com.ibm.team.process.internal.common.rest.representations.admin.history.RemoveRepresentation;
import com.ibm.team.process.internal.common.rest.representations.admin.history.UpdateRepresentation;
import com.ibm.team.process.internal.service.admin.resources.AbstractProcessAreaResource;
import com.ibm.team.process.internal.service.rest.IServiceContext;
import com.ibm.team.process.internal.service.util.ErrorUtil;
import com.ibm.team.process.service.IProcessServerService;
import com.ibm.team.process.service.history.HistoryDetail;
import com.ibm.team.process.service.history.IHistoryItem;
import com.ibm.team.process.service.history.IHistoryProvider;
import com.ibm.team.repository.common.IContributor;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.serialize.StackUtil;
import com.ibm.team.repository.service.IContentService;
import com.ibm.team.repository.service.IRepositoryItemService;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ItemHistory {

	/**
	 * If two different events happened within this many milliseconds of each other, and they were not accompanied by
	 * any other event, show them as grouped.
	 */
	public static final long GROUPING_TIME = 500;

	/**
	 * If a queue is not used by either the client or the server for this time, clean-up the queue.
	 */
	public static final int CACHE_CLEANUP_TIME = 30 * 60 * 1000; // 30 minutes = 30 * 60 * 1000

	private static final Log fgLog = LogFactory.getLog(ItemHistory.class);

	private static Map<String, SoftReference<ItemHistoryCacheMap>> fgCache = new HashMap<String, SoftReference<ItemHistoryCacheMap>>();

	protected ItemHistory() {
		// Not for public use
	}
	
	public static ItemHistory INSTANCE = new ItemHistory();

	/**
	 * @return returns a history page for the given process area. Should not be <code>null</code>.
	 */
	public HistoryRepresentation historyRequest(IProcessArea processArea, int pageSize, int pageNumber,
			Date startTime, boolean explainEmpty, boolean explainAll, IServiceContext context)
			throws TeamRepositoryException {
		Exception exception = null;
		ItemHistoryLogUtil logger = new ItemHistoryLogUtil(processArea, context);
		logger.enterHistoryRequest();
		try {
			return doHistoryRequest(processArea, pageSize, pageNumber, startTime, explainEmpty, explainAll, context, logger);
		} catch (TeamRepositoryException e) {
			// The exception is recorded so that leaveHistoryRequest can log a failed request.
			// Checked exceptions other than TeamRepositoryException cannot reach this point.
			exception = e;
			throw e;
		} catch (RuntimeException e) {
			exception = e;
			throw e;
		} finally {
			logger.leaveHistoryRequest(exception);
		}
	}
	
	protected HistoryRepresentation doHistoryRequest(IProcessArea processArea, int pageSize, int pageNumber,
			Date startTime, boolean explainEmpty, boolean explainAll, IServiceContext context, ItemHistoryLogUtil logger)
			throws TeamRepositoryException {
		ErrorHolder errorHolder = new ErrorHolder(processArea);
		
		// With no start time, the page shows history up to now. The generated paging URLs include
		// this time, so the following pages stay anchored to the same moment even if newer changes
		// arrive.
		if (startTime == null) {
			startTime = new Date();
		}
		// The token is built from the process area id, the start time, the page size and the
		// explain flags. A request that differs in any of these values uses separate cache
		// entries, because the page boundaries would differ.
		String pagingToken = String.format("%s:%s:%d:%b:%b", processArea.getItemId().getUuidValue(),
				DateUtil.formatTimeRFC3339(startTime), pageSize, explainEmpty, explainAll);
		
		// initialize the priority queue
		IHistoryItem wrappedItem = new ProcessAreaHistoryItem(processArea, (IRepositoryItemService) context.getPeerService(IRepositoryItemService.class),
				(IProcessServerService) context.getPeerService(IProcessServerService.class),
				(IContentService) context.getPeerService(IContentService.class));
		
		// A cached queue is a copy taken when page pageNumber started, so polling it here leaves
		// the cached copy intact. On a cache miss, the queue is rebuilt from the start time, and
		// all earlier pages are walked again until the requested page is reached.
		PriorityQueue<IHistoryItem> queue = getCacheEntry(pagingToken, pageNumber);
		int pagesProcessed=pageNumber;
		if (queue == null) {
			// Orders newest first: the comparator compares y to x, so the state with the latest
			// modification date is polled first. Reversing it would walk history from oldest to
			// newest and break both grouping and paging.
			queue = new PriorityQueue<IHistoryItem>(32, new Comparator<IHistoryItem>() {
				@Override
				public int compare(IHistoryItem x, IHistoryItem y) {
					return y.getModified().compareTo(x.getModified());
				}
			});
			
			// A null error holder makes addStateBeforeDate call getPredecessor directly, so a
			// failure on the process area itself throws instead of being recorded. Related items
			// are walked with an error holder, so their failures are recorded and do not stop the
			// request.
			addStateBeforeDate(wrappedItem, startTime, queue, null);
			
			List<IHistoryProvider> providers = ProcessHistoryProviderRegistry.INSTANCE.getHistoryProviders();
			
			// add related items' states
			for (IHistoryProvider provider: providers) {
				Collection<IHistoryItem> relatedItems = getRelatedItems(provider, processArea, errorHolder);
				for (IHistoryItem relatedItem: relatedItems) {
					addStateBeforeDate(relatedItem, startTime, queue, errorHolder);
				}
			}
			// Page 0 is cached before any state is polled, so a later request for page 0 with the
			// same token can skip rebuilding the queue.
			insertCacheEntry(pagingToken, 0, queue);
			pagesProcessed=0;
		}
		
		List<HistoryEntryRepresentation> historyEntries = new ArrayList<HistoryEntryRepresentation>(pageSize);
		List<IHistoryItem> changedStates = new ArrayList<IHistoryItem>();
		HashSet<String> previousItemsIds = new HashSet<String>();
		boolean processingEarliestGroup=false;
		
		// process the queue
		for (IHistoryItem item = queue.poll(); item != null; item = queue.poll()) {
			// try to get the state's predecessor
			IHistoryItem predecessor = getPredecessor(item, errorHolder);
			// The predecessor is queued before the group is checked, so an older state of the same
			// item can be the next peeked item. In that case the group ends, because its id is
			// already in previousItemsIds.
			if (predecessor != null) {
				queue.add(predecessor);
			}
						
			changedStates.add(item);
			previousItemsIds.add(item.getItemId());
			IHistoryItem nextItem = queue.peek();
			// Marks the group that holds the process area's first state. From then on,
			// isEndOfGroup keeps every remaining state in this one entry until the queue runs
			// empty.
			if (predecessor==null && wrappedItem.getItemId().equals(item.getItemId())) {
				processingEarliestGroup=true;
			}
						if (isEndOfGroup(changedStates, nextItem, previousItemsIds,processingEarliestGroup)) {
				// the next state we peek is definitely not part of the current history entry, so add the current history entry
				HistoryEntryRepresentation historyEntry = toHistoryEntryRepresentation(changedStates, processArea,
						explainEmpty, explainAll, errorHolder, context, logger);
				// A group whose states produce no details is dropped and does not count toward
				// pageSize, so one page can use up many more groups than pageSize.
				if (historyEntry != null) {
					historyEntries.add(historyEntry);
				}

				// The queue is cached at every page boundary, not only at the requested one. When
				// a rebuild walks pages 0..n, each boundary is saved for later requests. Pages
				// before the requested one are emptied and thrown away.
				if (historyEntries.size()==pageSize) {
					// add entry to the cache 
					insertCacheEntry(pagingToken, pagesProcessed+1, queue);
					// At this break, the queue may still hold states, and those produce the
					// next-page URL below.
					if (pagesProcessed==pageNumber) {
						break;
					}
					pagesProcessed++;
					historyEntries.clear();
				}
				
				changedStates.clear();
				previousItemsIds.clear();
			}
		}
		HistoryRepresentation representation = new HistoryRepresentation();
		String historyUrl = AbstractProcessAreaResource.makeProcessAreasURL(processArea, new String[] {"history"}, context);
		representation.url = createPagingUrl(historyUrl, pageSize, pageNumber, startTime, explainEmpty, explainAll);
		if (pageNumber>0) {
			representation.previousPageUrl=createPagingUrl(historyUrl, pageSize, pageNumber-1, startTime, explainEmpty, explainAll);
		}
		// A next page is offered whenever states remain. Those states can still yield no entries,
		// so the next page can come back empty.
		if (queue.size()>0) {
			representation.nextPageUrl=createPagingUrl(historyUrl, pageSize, pageNumber+1, startTime, explainEmpty, explainAll);
		}
		representation.historyEntries = historyEntries.toArray(new HistoryEntryRepresentation[historyEntries.size()]);
		representation.error = errorHolder.getError();
		return representation;
	}
	
	/**
	 * Determine if a list of states should be broken into a separate entry 
	 * @param changedStates the current list of states which changed together
	 * @param nextItem the next item which may or may not be part of this list
	 * @param previousItemsIds a list of previous items that were included in the list
	 * @param processingEarliestGroup whether the earliest state of the process area is in the current group
	 * @return <code>true</code> if the current group ends before the next item
	 */
	protected boolean isEndOfGroup(List<IHistoryItem> changedStates, IHistoryItem nextItem,
			HashSet<String> previousItemsIds, boolean processingEarliestGroup) {
		// if there are no more items, we are safe to return
		if (nextItem==null) {
			return true;			
		}

		// if this is the earliest group, we are not done yet
		if (processingEarliestGroup) {
			return false;
		}
		
		// if we are over grouping time, then the group is over
		if (changedStates.get(changedStates.size()-1).getModified().getTime()-nextItem.getModified().getTime()>GROUPING_TIME) {
			return true;
		}
		
		// if we are not by the same modifier, then we are done
		if (!changedStates.get(0).getModifiedBy().sameItemId(nextItem.getModifiedBy())) {
			return true;
		}

		// if we have already processed this item, then we are done
		if (previousItemsIds.contains(nextItem.getItemId())) {
			return true;
		}

		// the history items are in the same group
		return false;
	}


	private String createPagingUrl(String baseUrl, int pageSize, int pageNumber, Date startTime, boolean explainEmpty, boolean explainAll) {
		// explainAll takes precedence; explainEmpty is written only when explainAll is false,
		// matching what the two request parameters can express.
		String url=String.format("%s?pageSize=%d&pageNumber=%d&startTime=%s", baseUrl, pageSize, pageNumber, DateUtil.formatTimeRFC3339(startTime));
		if (explainAll) {
			url+="&explainAllHistory=true";
		} else if (explainEmpty) {
				url+="&explainEmptyHistory=true";
		}
		return url;
	}

	
	/**
	 * Add the state and its predecessors which precede startDate to the given queue of states 
	 * 
	 * @param state previous history item state
	 * @param startTime start time to filter from
	 * @param collection the collection of states to add precede the startTime to
	 * @param errorHolder the errorHolder to capture any errors
	 * @throws TeamRepositoryException
	 */
	private void addStateBeforeDate(IHistoryItem state, Date startTime, Collection<IHistoryItem> collection,
			ErrorHolder errorHolder) throws TeamRepositoryException {
		
		// Walks back past every state modified after startTime, so a state modified exactly at
		// startTime is kept. If every state is newer, nothing is added.
		while (state != null && state.getModified().after(startTime)) {
			if (errorHolder != null) {
				state = getPredecessor(state, errorHolder);
			} else {
				state = state.getPredecessor();
			}
		}
		if (state!=null) {
			collection.add(state);
		}
	}

	/**
	 * Converts a list of history item states that were changed by the same user within 500 ms into a history entry.
	 * 
	 * @param changedStates the list of history item states 
	 * @return the converted history entry; can be null if there are no changes that described
	 */
	private HistoryEntryRepresentation toHistoryEntryRepresentation(List<IHistoryItem> changedStates,
			IProcessArea processArea, boolean explainEmpty, boolean explainAll, ErrorHolder errorHolder, IServiceContext context,
			ItemHistoryLogUtil logger) {
		logger.enterHistoryEntry(changedStates);
		try {
			List<IHistoryProvider> providers = ProcessHistoryProviderRegistry.INSTANCE.getHistoryProviders();
			// a collection of history details describing all changes for this history entry
			Collection<HistoryDetail> historyDetails = new ArrayList<HistoryDetail>();
			for (IHistoryItem itemState: changedStates) {
				// get all the changes to this item state
				IHistoryItem previous = getPredecessor(itemState, errorHolder);
				for (IHistoryProvider provider: providers) {
					Collection<HistoryDetail> providerDetails = getChangesToState(provider, itemState, previous, errorHolder, logger);
					for (HistoryDetail detail: providerDetails) {
						detail.setChangedState(itemState);
						historyDetails.add(detail);
					}
				}
			}
			
			ItemHistoryInspectionUtil.addAllFieldChanges(changedStates, historyDetails, explainEmpty, explainAll);
			
			if (!historyDetails.isEmpty()) {
				// The entry takes its date and user from the newest state in the group.
				IHistoryItem mainEventItem = changedStates.get(0);
				HistoryEntryRepresentation historyEntry = new HistoryEntryRepresentation();
				historyEntry.date = DateUtil.formatTimeRFC3339(mainEventItem.getModified());
				historyEntry.userName = getUserName(mainEventItem.getModifiedBy(), processArea, context);
				String historyDetailUrl = AbstractProcessAreaResource.makeProcessAreasURL(processArea, new String[] {"history-detail"}, context);
				
				List<HistoryDetailRepresentation> detailRepresentations = new ArrayList<HistoryDetailRepresentation>(historyDetails.size());
				for (HistoryDetail historyDetail: historyDetails) {
					detailRepresentations.add(toHistoryDetailRepresentation(historyDetail, historyDetailUrl));
				}
				historyEntry.historyDetails = detailRepresentations.toArray(new HistoryDetailRepresentation[detailRepresentations.size()]);
				return historyEntry;
			}
			return null;
		} finally {
			logger.leaveHistoryEntry();
		}
	}
	
	/**
	 * Converts a single history detail into its representation
	 * 
	 * @param historyDetail the history detail
	 * @param historyDetailUrl the URL to fetch more detail on this history detail
	 * @return the converted history detail representation
	 */
	private HistoryDetailRepresentation toHistoryDetailRepresentation(HistoryDetail historyDetail,
			String historyDetailUrl) {
		HistoryDetailRepresentation result = new HistoryDetailRepresentation();
		result.type = historyDetail.getType();
		result.label = historyDetail.getLabel();
		// A link to more detail is produced only when both ids are present. Deferred details
		// depend on this link for their content.
		if (historyDetail.getItemId()!=null && historyDetail.getStateId()!=null) {
			result.url = String.format("%s/%s/%s/%s", historyDetailUrl,
					historyDetail.getItemId(), historyDetail.getStateId(), historyDetail.getType());
		}
		// A deferred detail carries no differences, updates or changes here. They are fetched
		// later through historyDetailRequest.
		if (historyDetail.isDeferred()) {
			result.deferred=Boolean.toString(true);
		} else {
			// the detail is not deferred, output the differences
			Collection<HistoryDetail.Difference> differences = historyDetail.getDifferences();
			if (!differences.isEmpty()) {
				result.differences = new DifferenceRepresentation[differences.size()];
				int i=0;
				for (HistoryDetail.Difference difference: differences) {
					result.differences[i]=new DifferenceRepresentation();
					result.differences[i].difference = difference.getDifference();
					result.differences[i].scope = difference.getScope();
					++i;
				}
			}

			// output the updates
			Collection<HistoryDetail.Update> updates = historyDetail.getUpdates();
			if (!updates.isEmpty()) {
				result.updates = new UpdateRepresentation[updates.size()];
				int i=0;
				for (HistoryDetail.Update update: updates) {
					result.updates[i]=new UpdateRepresentation();
					result.updates[i].oldValue = update.getOldValue();
					result.updates[i].newValue = update.getNewValue();
					result.updates[i].scope = update.getScope();
					// The DEFAULT format is left out, so the format field is written only for
					// non-default values. The same rule applies to additions, removals, custom
					// changes and list items below.
					if (update.getFormat()!=null && !update.getFormat().equals(HistoryDetail.Format.DEFAULT)) {
						result.updates[i].format = update.getFormat().label();
					}
					++i;
				}
			}

			// output the additions
			Collection<HistoryDetail.ItemAddedOrRemoved> additions = historyDetail.getAdditions();
			if (!additions.isEmpty()) {
				result.additions = new AddRepresentation[additions.size()];
				int i=0;
				for (HistoryDetail.ItemAddedOrRemoved addition: additions) {
					result.additions[i]=new AddRepresentation();
					result.additions[i].value = addition.getItem();
					result.additions[i].scope = addition.getScope();
					if (addition.getFormat()!=null && !addition.getFormat().equals(HistoryDetail.Format.DEFAULT)) {
						result.additions[i].format = addition.getFormat().label();
					}
					++i;
				}
			}

			// output the removals
			Collection<HistoryDetail.ItemAddedOrRemoved> removals = historyDetail.getRemovals();
			if (!removals.isEmpty()) {
				result.removals = new RemoveRepresentation[removals.size()];
				int i=0;
				for (HistoryDetail.ItemAddedOrRemoved removal: removals) {
					result.removals[i]=new RemoveRepresentation();
					result.removals[i].value = removal.getItem();
					result.removals[i].scope = removal.getScope();
					if (removal.getFormat()!=null && !removal.getFormat().equals(HistoryDetail.Format.DEFAULT)) {
						result.removals[i].format = removal.getFormat().label();
					}
					++i;
				}
			}
			
			// output the custom changes
			Collection<HistoryDetail.CustomChange> customChanges = historyDetail.getCustomChanges();
			if (!customChanges.isEmpty()) {
				result.customChanges = new CustomChangeRepresentation[customChanges.size()];
				int i=0;
				for (HistoryDetail.CustomChange customChange: customChanges) {
					result.customChanges[i]=new CustomChangeRepresentation();
					result.customChanges[i].title=customChange.getTitle();
					result.customChanges[i].difference=customChange.getDifference();
					result.customChanges[i].oldValue=customChange.getOldValue();
					result.customChanges[i].newValue=customChange.getNewValue();
					result.customChanges[i].scope=customChange.getScope();
					if (customChange.getFormat()!=null && !customChange.getFormat().equals(HistoryDetail.Format.DEFAULT)) {
						result.customChanges[i].format = customChange.getFormat().label();
					}
					if (!customChange.getListItems().isEmpty()) {
						result.customChanges[i].listItems=new ListItemRepresentation[customChange.getListItems().size()];
						int j=0;
						for (HistoryDetail.CustomChange.ListItem listItem: customChange.getListItems()) {
							result.customChanges[i].listItems[j]=new ListItemRepresentation();
							result.customChanges[i].listItems[j].text=listItem.getText();
							if (listItem.getFormat()!=null && !listItem.getFormat().equals(HistoryDetail.Format.DEFAULT)) {
								result.customChanges[i].listItems[j].format = listItem.getFormat().label();
							}
							result.customChanges[i].listItems[j].details=listItem.getDetails();
							++j;
						}
					}
					++i;
				}
			}
		}
		return result;
	}

	/**
	 * Get the details of a specific history detail
	 * 
	 * @param processArea the processArea for which to retrieve details
	 * @param itemId the itemId of the particular type of history detail
	 * @param stateId the stateId of the particular type of history detail
	 * @param type the type instance of the history detail
	 * @param context the service context
	 * @return the converted history detail representation or null if the history detail type can not be found
	 * @throws TeamRepositoryException
	 */
	public HistoryDetailRepresentation historyDetailRequest(IProcessArea processArea, String itemId, String stateId,
			String type, IServiceContext context) throws TeamRepositoryException {
		String historyDetailUrl = AbstractProcessAreaResource.makeProcessAreasURL(processArea, new String[] {"history-detail"}, context);
		// find the history detail provider which produces this history details
		List<IHistoryProvider> providers = ProcessHistoryProviderRegistry.INSTANCE.getHistoryProviders();
		// The first provider whose supported types contain the type handles the request. Later
		// providers are not asked, and the method returns null when no provider matches.
		for (IHistoryProvider provider: providers) {
			if (provider.supportedTypes().contains(type)) {
				IHistoryItem itemState = provider.getItemState(itemId, stateId);
				HistoryDetail historyDetail = getSpecificChangeToState(type, provider, itemState);
				if (historyDetail == null) {
					// no detail is available, so create a generic one
					historyDetail = new HistoryDetail(type, provider.getLabel(type));
				}
				historyDetail.setChangedState(itemState);
				return toHistoryDetailRepresentation(historyDetail, historyDetailUrl);
			}
		}
		return null;
	}

	/**
	 * @param type the history detail type
	 * @param provider the history detail provider to query
	 * @param itemState the item state for which to retrieve the detail
	 * @return the history detail corresponding to the given item state information or null if this provider does not supply the type or no such state detail can be found
	 * @throws TeamRepositoryException
	 */
	protected HistoryDetail getSpecificChangeToState(String type, IHistoryProvider provider,
			IHistoryItem itemState) throws TeamRepositoryException {
		return provider.getSpecificChangeToState(itemState, itemState.getPredecessor(), type);
	}

	protected static class ItemHistoryCacheMap {

		private long lastUsed;

		/**
		 * Keys are zero-based page numbers, and each value is the queue as it stood when that page
		 * started.
		 */
		HashMap<Integer, PriorityQueue<IHistoryItem>> map = new HashMap<Integer, PriorityQueue<IHistoryItem>>();

		public void put(Integer pageNumber, PriorityQueue<IHistoryItem> queue) {
			// Both put and get refresh lastUsed, so any access keeps the whole token's map safe
			// from cleanCache.
			lastUsed = System.currentTimeMillis();
			map.put(pageNumber, queue);
		}

		public PriorityQueue<IHistoryItem> get(Integer pageNumber) {
			lastUsed = System.currentTimeMillis();
			return map.get(pageNumber);
		}

		/**
		 * @return time the cache entry was used (in milliseconds)
		 */
		public long getLastUsed() {
			return lastUsed;
		}

	}

	/*
	 * Returns the cache map held by the given reference; may be overridden.
	 */
	protected ItemHistoryCacheMap getReferencedItemHistoryCacheMap(
			SoftReference<ItemHistoryCacheMap> reference) {
		return reference.get();
	}
	
	/**
	 * @param key cache key with which to retrieve the ItemHistoryCacheMap
	 * @return the ItemHistoryCacheMap associated with the given key or <code>null</code>
	 */
	private ItemHistoryCacheMap getItemHistoryCacheMap(String key) {
		ItemHistoryCacheMap map = null;
		SoftReference<ItemHistoryCacheMap> reference = fgCache.get(key);
		if (reference!=null) {
			map = getReferencedItemHistoryCacheMap(reference);
			// The soft reference was cleared by the garbage collector under memory pressure. The
			// stale key stays in fgCache until cleanCache removes it or insertCacheEntry replaces
			// it.
			if (map==null) {
				fgLog.debug(new StringBuilder("The cache was cleared from SoftReference - key:'").append(key).append("'").toString()); //$NON-NLS-1$//$NON-NLS-2$ //$NON-NLS-3$
			}
		}
		return map;
	}

	/**
	 * @param key the paging token
	 * @param pageNumber zero-based page number
	 * @return a cached queue; <code>null</code> if not found
	 */
	private PriorityQueue<IHistoryItem> getCacheEntry(String key, int pageNumber) {
		// All access to fgCache and its maps is synchronized on fgCache, because the map is static
		// and shared between requests.
		synchronized (fgCache) {
			ItemHistoryCacheMap map = getItemHistoryCacheMap(key);
			if (map != null) {
				PriorityQueue<IHistoryItem> entry = map.get(pageNumber);
				if (entry != null) {
					fgLog.debug(new StringBuilder("Using cached queue - key:'").append(key).append("', page#").append(pageNumber).toString()); //$NON-NLS-1$//$NON-NLS-2$
					// A copy is returned, so the caller's polling does not change the cached
					// queue.
					return new PriorityQueue<IHistoryItem>(entry);
				}
			}
			fgLog.debug(new StringBuilder("Requested cached queue was not found - key:'").append(key).append("', page#").append(pageNumber).toString()); //$NON-NLS-1$//$NON-NLS-2$
			return null;
		}
	}

	/**
	 * @param key the paging token
	 * @param pageNumber zero-based page number
	 * @param entry a queue to cache
	 */
	private void insertCacheEntry(String key, int pageNumber, PriorityQueue<IHistoryItem> entry) {
		synchronized (fgCache) {
			ItemHistoryCacheMap map = getItemHistoryCacheMap(key);
			if (map == null) {
				map = new ItemHistoryCacheMap();
				fgCache.put(key, new SoftReference<ItemHistoryCacheMap>(map));
			}
			// The queue is copied before caching, because the caller keeps polling the original.
			map.put(pageNumber, new PriorityQueue<IHistoryItem>(entry));
			fgLog.debug(new StringBuilder("New cache entry was added - key:'").append(key).append("', page#").append(pageNumber).toString()); //$NON-NLS-1$//$NON-NLS-2$
		}
	}

	/**
	 * @return time (in milliseconds) past which a queue is old and can be deleted
	 */
	protected long getCleanupTime() {
		return CACHE_CLEANUP_TIME;
	}

	/**
	 * Clean-up cached entries that haven't been used for longer than the clean-up time.
	 */
	public void cleanCache() {
		synchronized (fgCache) {
			long now = System.currentTimeMillis();
			Iterator<Map.Entry<String, SoftReference<ItemHistoryCacheMap>>> iter = fgCache.entrySet().iterator();
			while (iter.hasNext()) {
				Map.Entry<String, SoftReference<ItemHistoryCacheMap>> entry = iter.next();
				SoftReference<ItemHistoryCacheMap> reference = entry.getValue();
				ItemHistoryCacheMap map = getReferencedItemHistoryCacheMap(reference);
				// Entries are removed when their reference has been cleared or when they have gone
				// unused for longer than getCleanupTime(), which is 30 minutes by default.
				if (map == null || (now - map.getLastUsed()) > getCleanupTime()) {
					String key = entry.getKey();
					if (map == null) {
						fgLog.debug(new StringBuilder("The cache was cleared from SoftReference - key:'").append(key).append("'").toString()); //$NON-NLS-1$//$NON-NLS-2$ //$NON-NLS-3$
					}
					iter.remove();
					fgLog.debug(new StringBuilder("Removed cache entry - key:'").append(key).append("'").toString()); //$NON-NLS-1$//$NON-NLS-2$
				}
			}
		}
	}

	/**
	 * Clean-up of all entries in the cache.
	 * @return the number of entries removed
	 */
	public int resetCache() {
		synchronized (fgCache) {
			// Counts paging tokens, not the individual page queues.
			int size = fgCache.size();
			fgCache.clear();
			return size;
		}
	}

	/**
	 * Get the predecessor for an item. The predecessor returned is an older version of the same item. Returns null if there is no such predecessor.
	 * If an exception occurs while retrieving the state, the error is recorded in the error holder and null is returned.
	 *
	 * @param state - the item state to find a predecessor of
	 * @param error - the holder to record errors in
	 * @return an older version of the same item; null if there is no predecessor or the state could not be obtained.
	 */
	private IHistoryItem getPredecessor(IHistoryItem state, ErrorHolder error) {
		try {
			return doGetPredecessor(state);
		} catch (TeamRepositoryException e) {
			// Errors are reported against the holder's process area, not the state whose
			// predecessor failed.
			error.setError("ItemHistory.0", error.getItem().getName(), e);
		}
		return null;
	}

	/**
	 * Fetches the predecessor of the given state; may be overridden.
	 * @param state
	 * @return the predecessor of the state or null
	 * @throws TeamRepositoryException
	 */
	protected IHistoryItem doGetPredecessor(IHistoryItem state) throws TeamRepositoryException {
			return state.getPredecessor();
	}

	/**
	 * Get all related items to an item by a history provider. If an exception occurs while retrieving related items, the error is recorded in the error holder.
	 * If an error occurs an empty list will be returned.
	 *
	 * @param item - the item to find related items for
	 * @return Collection of related items
	 */
	private Collection<IHistoryItem> getRelatedItems(IHistoryProvider provider, IProcessItem item, ErrorHolder error) {
		Collection<IHistoryItem> relatedItems = null;
		try {
			relatedItems = provider.getRelatedItems(item);
		} catch (Exception e) {
			error.setError("ItemHistory.1", item.getName(), e);
		}
		// A failing provider or a null result gives an empty list, so one provider cannot abort
		// the whole history.
		return relatedItems == null ? new ArrayList<IHistoryItem>(0) : relatedItems;
	}


	/**
	 * Get all history details reflecting all known changes from a provider. If an exception occurs while retrieving history details, the error is recorded in the error holder.
	 * If an error occurs an empty list will be returned.
	 *
	 * @param provider - the provider to find all details
	 * @param currentState - the more recent state
	 * @param previousState - the older state
	 * @return Collection of history details
	 */
	private Collection<HistoryDetail> getChangesToState(IHistoryProvider provider,
			IHistoryItem currentState, IHistoryItem previousState, ErrorHolder error,
			ItemHistoryLogUtil logger) {
		logger.enterGetChangesToState(provider);
		Collection<HistoryDetail> historyDetails = null;
		try {
			historyDetails = provider.getChangesToState(currentState, previousState);
		} catch (Exception e) {
			error.setError("ItemHistory.2", error.getItem().getName(), e);
		}
		logger.leaveGetChangesToState();
		// leaveGetChangesToState runs only after Exceptions, which are caught. An Error would skip
		// it.
		return historyDetails == null ? new ArrayList<HistoryDetail>(0) : historyDetails;
	}

	/**
	 * Get the name of the contributor. If an exception occurs, a placeholder name will be returned.
	 *
	 * @param contributor - the contributor to fetch
	 * @param processArea - the process area containing the contributor
	 * @param context - the service context by which to fetch the contributor
	 * @return the contributor's name or a placeholder name
	 */

	private String getUserName(IContributorHandle contributor, IProcessArea processArea, IServiceContext context) {
		try {
			return doGetUserName(contributor, context);
		} catch (TeamRepositoryException e) {
			fgLog.warn(NLS.bind(Messages.getServerString("ItemHistory.3"), processArea.getName()), e); //$NON-NLS-1$
			// On failure the entry still appears, with a placeholder name instead of the
			// contributor.
			return Messages.getClientString("ItemHistory.4"); //$NON-NLS-1$
		}
	}

	/** Fetches the contributor's name; may be overridden.
	 * @param contributor
	 * @param context
	 * @return the contributor's name
	 * @throws TeamRepositoryException
	 */
	protected String doGetUserName(IContributorHandle contributor, IServiceContext context) throws TeamRepositoryException {
		return ((IContributor) ((IRepositoryItemService) context.getPeerService(IRepositoryItemService.class)).fetchItem(contributor,
				null)).getName();
	}

	/**
	 * Holds error information so it can be returned to the UI
	 */
	private static final class ErrorHolder {

		private IProcessItem fItem;

		private String fMessage = null;
		private String fException = null;

		public ErrorHolder(IProcessItem item) {
			fItem = item;
		}

		public IProcessItem getItem() {
			return fItem;
		}

		public HistoryErrorRepresentation getError() {
			if (fMessage == null && fException == null) {
				return null;
			}
			HistoryErrorRepresentation representation = new HistoryErrorRepresentation();
			representation.message=fMessage;
			representation.exception=fException;
			return representation;
		}

		public void setError(String messageKey, String messageArg, Exception exception) {
			String serverMessage = NLS.bind(Messages.getServerString(messageKey), messageArg);
			// Whether the exception is passed to the log depends on
			// StackUtil.shouldAvoidSerializingExceptions().
			if (StackUtil.shouldAvoidSerializingExceptions()) {
				fgLog.error(serverMessage);
			} else {
				fgLog.error(serverMessage, exception);
			}
			String stackTrace = null;
			try {
				// If the stack trace cannot be built, an empty string is stored, so the error
				// still counts as set and later errors stay hidden.
				stackTrace = ErrorUtil.getErrorString(null, exception, fgLog);
			} catch (TeamRepositoryException e) {
				stackTrace = ""; //$NON-NLS-1$
			}
			// Only the first error reaches the client; later errors are only logged.
			if (fMessage == null && fException == null) {
				fMessage = NLS.bind(Messages.getClientString(messageKey), messageArg);
				fException = stackTrace;
			}
		}
	}

}
