/*
 * Serves a read-only HTTP feed of process-item changes as RDF: a root document over the last seven
 * days of changes, base listings of items up to a timestamp, and change-log pages. GET and HEAD
 * share doGetOrHead, which asserts a license, dispatches on the relative uri, fills a
 * TRSProcessModel and writes it in the RDF language the request selects; DELETE, POST and PUT are
 * refused. Items are read through TRSProcessQuery in pages of 50, and each change event gets an
 * order number built from its modification time.
 */
package com.ibm.team.process.internal.service.trs;

import com.ibm.team.jfs.app.http.JfsHttpException;
import com.ibm.team.process.internal.service.rdf.RDFHelper;
import com.ibm.team.process.internal.service.trs.TRSProcessQueryResult.TimeRange;
import com.ibm.team.process.service.ITRSProcessService;
import com.ibm.team.repository.common.ILicenseService;
import com.ibm.team.repository.common.LicenseNotGrantedException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.service.IServerDescriptionService;
import com.ibm.team.repository.service.TeamRawService;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class TRSProcessService extends TeamRawService implements ITRSProcessService {
    /**
     * When positive, TRSProcessQueryResult raises the start of every query range to this time;
     * zero leaves ranges as given.
     */
    public static long TEST_START_IN_MS = 0;
    private static final String LinkHeaderFormat = "<%s>; rel=\"next\"";
    /**
     * Page cap for change events; getChangeEvents reports no earlier page once pageNum reaches it.
     */
    public static int MAX_PAGE_COUNT = 100;

    /**
     * Multiplier in computeOrder, giving each millisecond this many order slots.
     */
    public static final long MAX_SIMULTANEOUS_EVENTS = 1000;

    /**
     * Example: modified = 5 and counter = 999 give 5 * 1000 + 999 = 5999.
     */
    private long computeOrder(long modified, long counter) {
        return modified * MAX_SIMULTANEOUS_EVENTS + counter;
    }

    /**
     * Orders follow list order: the first change at a given time gets counter 999 and each further
     * change at that same time one less. Example: times 5, 5, 4 give 5999, 5998 and 4999.
     */
    private void computeOrders(List<TRSProcessItemChange> changesList) {
        int size = changesList.size();
        long previousModified = 0;
        long counter = MAX_SIMULTANEOUS_EVENTS - 1;
        for (int i=0;i<size;i++) {
            TRSProcessItemChange userChange = changesList.get(i);
            long modified = userChange.getProcessItem().getProcessItem().modified().getTime();
            counter = ( modified == previousModified ) ? (counter - 1) : (MAX_SIMULTANEOUS_EVENTS - 1);
            userChange.setOrder(computeOrder(modified, counter));
            previousModified = modified;
        }
    }
    
    /**
     * The license is asserted before any query, so a refused license gets 403 and nothing else is
     * written.
     */
    protected void doGetOrHead(String uri, HttpServletRequest request, HttpServletResponse response) throws IOException {
        ILicenseService licenseService = (ILicenseService) getService( ILicenseService.class );
        try {
            licenseService.assertLicense( "com.ibm.team.jis.trs.read" );
        } catch(LicenseNotGrantedException e) {
            handleExceptionResponse( response, e );
            return;
        }

        String serverUrl = getJazzTeamServerURL();
        TRSProcessModel trsModel = new TRSProcessModel(serverUrl);
        try {
            // Root document: change events from a range ending now and reaching back 24 * 7 = 168
            // hours, page 1.
            if ( uri == null || uri.isEmpty() ) {
                TimeRange range = new TimeRange(Calendar.getInstance(Locale.ENGLISH).getTimeInMillis(), Calendar.HOUR, -24 * 7);
                TRSProcessItemChangeSet changeSet = getChangeEvents(range, 1);
                trsModel.buildTrsDocument(changeSet);
            }
            else {
                if ( uri.startsWith("base") ) {
                    // The ts parameter is the base timestamp in milliseconds; Long.parseLong
                    // throws NumberFormatException when it is missing or not a number.
                    String timestampStr = request.getParameter("ts");
                    long timestamp = Long.parseLong(timestampStr);
                    // Base and change-log views cover every state from time 0 up to ts.
                    TimeRange range = new TimeRange(0, timestamp );
                    // Bare base: if the first 50 items hold everything, the single page is built
                    // here with the first change event in the range as cutoff; otherwise the
                    // client is redirected to the numbered page 1 URL.
                    if ( uri.equals("base") ) {
                        TRSProcessQuery baseQuery = new TRSProcessQuery(range, 1, null, this);
                        try {
                             List<DelegatedProcessItem> baseItems = getPageOfProcessItems(baseQuery);
                             boolean hasNextPage = baseQuery.hasNext();
                             if ( ! hasNextPage ) {
                                 TRSProcessItemChange cutoffEvent = null;
                                 TRSProcessItemChangeSet changeEvents = getChangeEvents(range, 1);
                                 TRSProcessItemChange changes[] = changeEvents.getChanges();
                                 if ( changes != null && changes.length > 0 ) {
                                     cutoffEvent = changes[0];
                                 }
                                 String prevItemID = null;
                                 trsModel.buildTRSBasePage(baseItems, hasNextPage, cutoffEvent, 1, timestamp, prevItemID);
                             }
                             else {
                                 response.sendRedirect( trsModel.getTrsBasePageUrl( 1, timestamp, null ) );
                                 return;
                             }
                         } finally {
                             baseQuery.close();
                         }
                    }
                    else {
                        // Numbered base page: the prevId parameter goes to the query with the page
                        // number, and a Link header with rel=next is added when the model returns
                        // a next-page URL.
                        int page = trsModel.getPageFromUri(uri, "base");
                        String prevItemID = request.getParameter("prevId");
                        TRSProcessItemChange cutoffEvent = null;
                        TRSProcessItemChangeSet changeEvents = getChangeEvents(range, 1);
                        TRSProcessItemChange changes[] = changeEvents.getChanges();
                        if ( changes != null && changes.length > 0 ) {
                            cutoffEvent = changes[0];
                        }
                        TRSProcessQuery baseQuery = new TRSProcessQuery(range, page, prevItemID, this);
                        try {
                            List<DelegatedProcessItem> baseItems = getPageOfProcessItems(baseQuery);
                            boolean hasNextPage = baseQuery.hasNext();
                            String nextPageUrl = trsModel.buildTRSBasePage( baseItems, hasNextPage, cutoffEvent, page, timestamp, prevItemID );
                            if ( nextPageUrl != null ) {
                                String header = String.format(LinkHeaderFormat, nextPageUrl);
                                response.setHeader("Link", header);
                            }
                        } finally {
                            baseQuery.close();
                        }
                    }
                }
                else if ( uri.startsWith("changeLog") ) {
                    // Change-log page: events in [0, ts] for the page number parsed from the uri.
                    int page = trsModel.getPageFromUri(uri, "changeLog");
                    String timestampStr = request.getParameter("ts");
                    long timestamp = Long.parseLong(timestampStr);
                    TimeRange range = new TimeRange(0, timestamp);
                    TRSProcessItemChangeSet changeEvents = getChangeEvents(range, page);
                    trsModel.buildChangeLogEntries(null, changeEvents, page);
                }
                else {
                    response.sendError(HttpServletResponse.SC_NOT_FOUND);
                }
            }
        } catch (JfsHttpException ex) {
            // An HTTP error raised while building returns at once without writing RDF.
            handleExceptionResponse( response, ex );
            return;
        } catch (TeamRepositoryException ex) {
            handleExceptionResponse( response, ex );
        }

        // RDF/XML is used when the request selects no RDF language.
        String jenaLang = RDFHelper.getRdfLanguage(request);
        if ( jenaLang == null ) {
            jenaLang = "RDF/XML";
        }
        response.setContentType(RDFHelper.getContentType(jenaLang));
        trsModel.write(response.getOutputStream(), jenaLang);
        response.getOutputStream().flush();
    }

	/**
	 * Reads at most 50 items; afterwards query.hasNext tells the caller whether another page
	 * exists.
	 */
	private List<DelegatedProcessItem> getPageOfProcessItems(TRSProcessQuery query)
			throws TeamRepositoryException {
         int pageSize = 50;
         List<DelegatedProcessItem> itemsList = new ArrayList<DelegatedProcessItem>(pageSize);
         for ( int index = 0; query.hasNext() && index < pageSize; index++ ) {
             DelegatedProcessItem processItem = query.next();
             itemsList.add( processItem );
         }
		return itemsList;
	}

    /**
     * Public root URI of the server, passed to TRSProcessModel.
     */
    private String getJazzTeamServerURL() {
         IServerDescriptionService serverDescriptionService = (IServerDescriptionService) getService(IServerDescriptionService.class);
         return serverDescriptionService.getPublicUriRoot();
    }

    /**
     * One page of change events for range. When the range starts after time 0 and this page
     * reached the last of its states, the first state from a query over [0, start - 1] is
     * appended; the root document's range always starts after 0, so it gets this extra entry when
     * one exists.
     */
    TRSProcessItemChangeSet getChangeEvents(TimeRange range, int pageNum) throws TeamRepositoryException {
        TRSProcessQuery query = new TRSProcessQuery(range, pageNum, this);
        TRSProcessQuery extendedQuery = null;
        try {
            List<DelegatedProcessItem> itemsList = getPageOfProcessItems(query);
            if ( range.getStart().getTime() > 0 && ! query.hasNext() ) {
                // add one change from before the start of the range
                TimeRange extendedRange = new TimeRange(0, range.getStart().getTime() - 1 );
                extendedQuery = new TRSProcessQuery(extendedRange, 0, this);
                if ( extendedQuery.hasNext() ) {
                    itemsList.add( extendedQuery.next() );
                }
            }
            List<TRSProcessItemChange> changesList = new ArrayList<TRSProcessItemChange>(itemsList.size());
            for ( DelegatedProcessItem processItem : itemsList ) {
                changesList.add( new TRSProcessItemChange(processItem) );
            }
            computeOrders(changesList);
            // An earlier page is offered only while states remain and pageNum is below
            // MAX_PAGE_COUNT, so paging stops at page 100.
            boolean hasPreviousPage = ( query.hasNext() && pageNum < MAX_PAGE_COUNT );
            TRSProcessItemChange[] toType = new TRSProcessItemChange[changesList.size()];
            // The set carries the range end as its timestamp.
            TRSProcessItemChangeSet changeEvents = new TRSProcessItemChangeSet(changesList.toArray(toType), range.getEnd().getTime(), hasPreviousPage);
            return changeEvents;
        } finally {
            // Both queries are closed even when a fetch throws.
            if ( extendedQuery != null ) {
                extendedQuery.close();
            }
            query.close();
        }
    }

    /**
     * A license refusal becomes 403 with its message; any other exception is logged with its stack
     * trace and becomes 500.
     */
    private void handleExceptionResponse(HttpServletResponse response, Exception ex) throws IOException {
        if ( ex instanceof LicenseNotGrantedException ) {
            response.sendError(HttpServletResponse.SC_FORBIDDEN, ex.getMessage());
        }
        else {
            getLog().error(ex.getMessage(), ex);
            response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, ex.getMessage());
        }
    }

    /**
     * The feed is read-only: DELETE, POST and PUT all answer 405.
     */
    public void perform_DELETE(String uri, HttpServletRequest request, HttpServletResponse response) throws IOException {
        response.sendError(HttpServletResponse.SC_METHOD_NOT_ALLOWED);
    }

    @Override
	public void perform_GET(String uri, HttpServletRequest request, HttpServletResponse response) throws IOException {
        doGetOrHead( uri, request, response );
    }

    /**
     * HEAD runs the same path as GET.
     */
    public void perform_HEAD(String uri, HttpServletRequest request, HttpServletResponse response) throws IOException {
        doGetOrHead( uri, request, response );
    }

    @Override
    public void perform_POST(String uri, HttpServletRequest request, HttpServletResponse response) throws IOException {
        response.sendError(HttpServletResponse.SC_METHOD_NOT_ALLOWED);
    }

    public void perform_PUT(String uri, HttpServletRequest request, HttpServletResponse response) throws IOException {
    	response.sendError(HttpServletResponse.SC_METHOD_NOT_ALLOWED);
    }
}
