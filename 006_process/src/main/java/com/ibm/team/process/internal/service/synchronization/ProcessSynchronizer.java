package com.ibm.team.process.internal.service.synchronization;

import com.ibm.team.process.common.IItemChangeReport;
import com.ibm.team.process.common.IProcessItem;
import com.ibm.team.process.internal.service.synchronization.SynchronizationConstants.Method;
import com.ibm.team.process.internal.service.synchronization.utils.SynchronizationUtils;
import com.ibm.team.repository.common.IChangeEvent;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.ItemNotFoundException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.service.IChangeEventService;
import com.ibm.team.repository.service.IRepositoryItemService;

import java.util.Arrays;
import java.util.List;

/**
 * Posts one change event of its own category for each process item that the synchronization
 * service addresses (SynchronizationConstants.ITEM_TYPES) when the item is created, changed or
 * deleted. The event holds the item's synchronization URL, its etag (the state id), the method
 * that repeats the change there (POST, PUT or DELETE) and, for a delete, whether it was recursive;
 * the synchronization feed reads these events.
 */
public class ProcessSynchronizer {

	/**
	 * Category of every change event posted here. It is the class's fully qualified name, so
	 * moving or renaming the class changes the category the events are filed under.
	 */
	public static final String CATEGORY = ProcessSynchronizer.class.getName();

	private static final String URL = "com.ibm.process.synchronization.process.item.url"; //$NON-NLS-1$
	private static final String ETAG = "com.ibm.process.synchronization.process.item.etag"; //$NON-NLS-1$
	private static final String METHOD = "com.ibm.process.synchronization.process.item.method"; //$NON-NLS-1$
	private static final String RECURSIVELY = "com.ibm.process.synchronization.process.item.recursively"; //$NON-NLS-1$
	/**
	 * Method has no DELETE member, so the delete method name is kept as its own string.
	 */
	private static final String DELETE = "DELETE"; //$NON-NLS-1$

	private final IChangeEventService fChangeEventService;
	private final IRepositoryItemService fItemService;
	private final String fTeamRepositoryURL;
	private final IContributorHandle fAuthor;

	public ProcessSynchronizer(IChangeEventService changeEventService, IRepositoryItemService itemService, String teamRepositoryURL,
			IContributorHandle author) {
		fChangeEventService = changeEventService;
		fItemService = itemService;
		fTeamRepositoryURL = teamRepositoryURL;
		fAuthor = author;
	}

	/**
	 * A saved item with no previous state among previousItems was created (POST), else changed
	 * (PUT).
	 */
	public void itemsSaved(List savedItems, List previousItems) throws TeamRepositoryException {
		for (Object saved : savedItems) {
			// Starts as a create; it becomes PUT if any previous state has the same item id,
			// whatever its position in previousItems.
			String method = Method.POST.name();
			for (Object previous : previousItems) {
				// A null entry in previousItems stands for no previous state and is skipped.
				if (previous != null && ((IItem) saved).sameItemId((IItem) previous)) {
					method = Method.PUT.name();
				}
			}
			post((IItem) saved, method, null);
		}
	}

	/**
	 * The items a delete changed (PUT) and deleted (DELETE, with its recursively flag).
	 */
	public void itemsDeleted(IItemChangeReport report, boolean recursively) throws TeamRepositoryException {
		// Items the delete changed are posted before the deleted ones.
		for (IItem item : report.getUpdatedProcessItems()) {
			post(item, Method.PUT.name(), null);
		}
		for (IItem item : report.getDeletedProcessItems()) {
			// The flag is stored as the string "true" or "false"; only delete events carry it.
			post(item, DELETE, String.valueOf(recursively));
		}
	}

	private void post(IItem item, String method, String recursively) throws TeamRepositoryException {
		// Items of other types get no event. createURL would throw IllegalArgumentException for
		// them, because getItemSegment only knows ITEM_TYPES.
		if (!Arrays.asList(SynchronizationConstants.ITEM_TYPES).contains(item.getItemType())) {
			return;
		}
		String url;
		try {
			url = SynchronizationUtils.createURL(fTeamRepositoryURL, (IProcessItem) item, fItemService);
		} catch (ItemNotFoundException e) {
			// The item's container was deleted with it; the container's delete takes the item along.
			return;
		}
		IChangeEvent event = IChangeEvent.FACTORY.newInstance(item);
		event.setAuthor(fAuthor);
		event.setCategory(CATEGORY);
		event.setContextId(item.getContextId());
		event.setStringExtension(URL, url);
		// The etag is the state id of the item as passed in, so a client can send it back to
		// detect a stale write.
		event.setStringExtension(ETAG, item.getStateId().getUuidValue());
		event.setStringExtension(METHOD, method);
		// With null, the extension is left unset, so saved and updated items carry no recursively
		// value.
		if (recursively != null) {
			event.setStringExtension(RECURSIVELY, recursively);
		}
		fChangeEventService.save(event);
	}
}
