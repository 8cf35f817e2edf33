/*
 * Answers a GET on "feed" with an XML feed of the process items that changed after the ISO 8601
 * time given in the "since" parameter. It asks the change event service for at most 1000 events in
 * the process synchronizer category newer than that time. Those events are reduced to one entry
 * per item URL, and each entry carries the etag, method and recursive flag of that URL's newest
 * event. The feed is stamped with the server's current time and written as XML. A request without
 * "since" gets a 400 error.
 */
package com.ibm.team.process.internal.service.synchronization.resources;

import com.ibm.team.jfs.app.http.util.DateUtil;
import com.ibm.team.process.internal.common.NLS;
import com.ibm.team.process.internal.service.rest.AbstractResource;
import com.ibm.team.process.internal.service.rest.IRestServiceContext;
import com.ibm.team.process.internal.service.synchronization.representations.FeedEntryRepresentation;
import com.ibm.team.process.internal.service.synchronization.representations.FeedRepresentation;
import com.ibm.team.repository.common.IChangeEvent;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.service.IChangeEventService;
import com.ibm.team.repository.service.ITimeService;

import java.sql.Timestamp;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Resource that handles the GET requests for feeds within temi server. 
 */
public class FeedResource extends AbstractResource {

	/**
	 * The only category used to filter the change-event query, filled once in the static
	 * initializer below.
	 */
	private static final List<String> CATEGORIES_LIST = new ArrayList<String>();
	static {
		CATEGORIES_LIST.add("com.ibm.team.process.internal.service.synchronization.ProcessSynchronizer"); //$NON-NLS-1$
	}

	@Override
	public void get(String relativeUri, HttpServletRequest request, HttpServletResponse response, IRestServiceContext context)
			throws TeamRepositoryException {
		
		// A missing parameter goes to the 400 branch, but a value that is present and cannot be
		// parsed makes stringToTimestamp throw instead.
		String sinceParam = request.getParameter("since"); //$NON-NLS-1$
		if (sinceParam != null) {
			FeedRepresentation feedRepresentation = new FeedRepresentation();
			ITimeService timeService = (ITimeService) context.getPeerService(ITimeService.class);
			// The feed's updated time comes from the server time service, not from the request or
			// from the events.
			Timestamp updated = new Timestamp(timeService.getCurrentTimeMillis());
			feedRepresentation.updated = DateUtil.formatTimeISO8601(updated);
			Timestamp since = stringToTimestamp(sinceParam);
			IChangeEventService changeEventService = (IChangeEventService) context
				.getPeerService(IChangeEventService.class);
			// Only query the server for a maximum of 1000 change events
			List changeEvents = changeEventService.findByQuery(CATEGORIES_LIST, null, null, null, false, null, since, 1000);
			// the mapping between the process item URL and the most recent change event for that item
			HashMap<String, IChangeEvent> itemURLToChangeEventMap = new HashMap<String, IChangeEvent>();
			// A LinkedList keeps the entries in the order in which each URL first appears in the
			// event list.
			LinkedList<FeedEntryRepresentation> feedEntryRepresentations = new LinkedList<FeedEntryRepresentation>();
			for(Iterator iter = changeEvents.iterator(); iter.hasNext();) {
				IChangeEvent changeEvent = (IChangeEvent) iter.next();
				// normalize change events, find newest event for a given item
				changeEvent = findMostRecentEvent(changeEvent, changeEvents);
				String itemURL =
					changeEvent.getStringExtension("com.ibm.process.synchronization.process.item.url"); //$NON-NLS-1$
					
				// Only the first sighting of a URL makes an entry. Example: events A(url u, t1),
				// B(url v, t2), C(url u, t3) give entries u built from C and then v built from B;
				// C itself is skipped later because u is already mapped.
				if (!itemURLToChangeEventMap.containsKey(itemURL)) {
					FeedEntryRepresentation feedEntryRepresentation = new FeedEntryRepresentation();
					feedEntryRepresentation.url = itemURL;
					feedEntryRepresentation.eTag = changeEvent
					.getStringExtension("com.ibm.process.synchronization.process.item.etag"); //$NON-NLS-1$
					feedEntryRepresentation.method = changeEvent.getStringExtension("com.ibm.process.synchronization.process.item.method"); //$NON-NLS-1$
					String recursively = changeEvent.getStringExtension("com.ibm.process.synchronization.process.item.recursively"); //$NON-NLS-1$
					// When the extension is absent the representation's default stays.
					// Boolean.parseBoolean gives true only for "true" in any letter case.
					if (recursively != null) {
					    feedEntryRepresentation.recursively = Boolean.parseBoolean(recursively);
                    }
					itemURLToChangeEventMap.put(itemURL, changeEvent);
					feedEntryRepresentations.add(feedEntryRepresentation);
				}
			}
			
			// The array form is what the feed representation serializes.
			feedRepresentation.feedEntries = feedEntryRepresentations.toArray(new FeedEntryRepresentation[feedEntryRepresentations.
			size()]);
			response.setStatus(HttpServletResponse.SC_OK);
			writeXmlResponse(response, feedRepresentation.toXmlString(), feedRepresentation.getContentType());
		} else {
			sendError(response, HttpServletResponse.SC_BAD_REQUEST,
					NLS.bind("Processs feed synchronization URL must specifiy a '{0}' parameter", //$NON-NLS-1$
							"since")); //$NON-NLS-1$
		}
	}

	/**
	 * Finds the most recent change event for a given URL (represented by the changeEvent) from the list of changeevents.
	 * @param changeEvent
	 * @param changeEvents
	 * @return the most recent change event for a given URL (represented by the changeEvent) from the list of changeevents 
	 */
	private IChangeEvent findMostRecentEvent(
			IChangeEvent changeEvent, List changeEvents) {
		// Starts from the given event and takes any event with the same URL whose time is equal or
		// later. On equal times the one later in the list wins.
		IChangeEvent mostRecentEvent = changeEvent;
		for(Iterator iter = changeEvents.iterator(); iter.hasNext(); ) {
			IChangeEvent nextChangeEvent = (IChangeEvent) iter.next();
			if (nextChangeEvent.getTime().compareTo(mostRecentEvent.getTime()) >= 0) {
				if (mostRecentEvent.
						getStringExtension("com.ibm.process.synchronization.process.item.url"). //$NON-NLS-1$
						equals(nextChangeEvent.getStringExtension("com.ibm.process.synchronization.process.item.url"))) { //$NON-NLS-1$
					mostRecentEvent = nextChangeEvent;
				}
			}
		}
		return mostRecentEvent;
	}

	/**
	 * Converts the ISO 8601 text to a Timestamp and rethrows a ParseException as a
	 * TeamRepositoryException.
	 */
	private Timestamp stringToTimestamp(String timeStamp) throws TeamRepositoryException {
		try {
			return DateUtil.parseTimeISO8601(timeStamp);
		} catch (ParseException e) {
			throw new TeamRepositoryException(e);
		}
	}

	/**
	 * Matches only the exact relative URI "feed".
	 */
	public static boolean isResource(String uri) {
		if (uri.equals("feed")) { //$NON-NLS-1$
			return true;
		}
		return false;
	}
}
