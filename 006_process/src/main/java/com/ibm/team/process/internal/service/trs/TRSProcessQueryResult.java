/*
 * Walks process-item states from a repository query as a cursor, either in item-id order for a
 * base listing or newest first for a change log over a TimeRange. The constructor builds and runs
 * the query and loads the first item. Callers then alternate getCurrentItem and consumeCurrentItem
 * until getCurrentItem returns null, and call close at the end. A state modified after the range
 * end is replaced by its latest predecessor inside the range. In change-log mode, predecessor
 * states wait in a newest-first cache that is merged with query rows, and the query is re-run in
 * pages of at most 500 rows with bounds that move after each full page.
 */
package com.ibm.team.process.internal.service.trs;

import com.ibm.team.process.common.IProcessItem;
import com.ibm.team.process.common.IProcessItemHandle;
import com.ibm.team.repository.common.IAuditableHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.model.query.BaseAuditableQueryModel;
import com.ibm.team.repository.common.query.IItemQuery;
import com.ibm.team.repository.common.query.ast.IDateTimeInputArg;
import com.ibm.team.repository.common.query.ast.IItemQueryModel;
import com.ibm.team.repository.common.query.ast.IPredicate;
import com.ibm.team.repository.service.IContentService;
import com.ibm.team.repository.service.IItemQueryResult;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.repository.service.IServerQueryService;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.Locale;

public class TRSProcessQueryResult {
    /**
     * Row cap for each change-log query page; hasMoreItems re-queries only after this many rows
     * were read from the current result.
     */
    private static final int QUERY_RESULT_LIMIT = 500;

    /**
     * Interval of modification times whose bounds both count as inside, because modifiedBefore and
     * modifiedAfter use strict comparisons.
     */
    public static class TimeRange {

        private Date startTime;
        private Date endTime;

        /**
         * Creates a range starting or ending at timeInMillis that spans calendarWindowDuration
         * units of calendarUnit (e.g. <i>Calendar.HOUR</i>). A negative duration reaches back
         * in time, so timeInMillis becomes the end of the range.
         */
        public TimeRange(long timeInMillis, int calendarUnit, int calendarWindowDuration) {
            Calendar cal = Calendar.getInstance(Locale.ENGLISH);
            cal.setTimeInMillis(timeInMillis);
            Date fixedTime = cal.getTime();
            cal.add( calendarUnit, calendarWindowDuration);
            Date floatingTime = cal.getTime();
            // Example: timeInMillis = now, unit HOUR and duration -168 give start = now - 168 h
            // and end = now; a duration of 0 takes the else branch and gives start = end.
            if ( calendarWindowDuration < 0 ) {
                startTime = floatingTime;
                endTime = fixedTime;
            }
            else {
                startTime = fixedTime;
                endTime = floatingTime;
            }
        }

        /**
         * Equal bounds form a one-instant range, while a start after the end is rejected with
         * IllegalArgumentException.
         */
        public TimeRange(long startTimeInMillis, long endTimeInMillis) {
            if ( startTimeInMillis > endTimeInMillis ) {
                throw new IllegalArgumentException();
            }
            startTime = new Date(startTimeInMillis);
            endTime = new Date(endTimeInMillis);
        }

        public Date getEnd() {
            return endTime;
        }

        public Date getStart() {
            return startTime;
        }

        /**
         * True only when the item was modified strictly before the start, so a time equal to the
         * start counts as inside the range.
         */
        public boolean modifiedBefore(IProcessItem processItem) {
            if ( processItem.modified().compareTo( getStart() ) < 0 ) {
                return true;
            }
            return false;
        }

        /**
         * True only when the item was modified strictly after the end, so a state saved exactly at
         * the end is inside.
         */
        public boolean modifiedAfter(IProcessItem processItem) {
            if ( processItem.modified().compareTo( getEnd() ) > 0 ) {
                return true;
            }
            return false;
        }
    }

    /**
     * Orders wrapped items by resource UUID, then item id, then state id, so two different states
     * of one item never compare equal.
     */
    public static final Comparator<DelegatedProcessItem> CompareItemId = new Comparator<DelegatedProcessItem>() {
        public int compare(DelegatedProcessItem o1, DelegatedProcessItem o2) {
            DelegatedProcessItem processItem1 = o1;
            DelegatedProcessItem processItem2 = o2;
            int result = processItem1.getResourceUUID().compareTo(processItem2.getResourceUUID());
            if ( result == 0 ) {
                result = processItem1.getProcessItem().getItemId().compareTo(processItem2.getProcessItem().getItemId());
            }
            if ( result == 0 ) {
                result = processItem1.getProcessItem().getStateId().compareTo(processItem2.getProcessItem().getStateId());
            }
            return result;
        }
    };

    /**
     * Orders states oldest first by modification time, breaking ties by item id and then state id.
     * ReverseModTimeList uses it both to keep its newest entries at the front and to detect a
     * state it already holds.
     */
    public static final Comparator<IProcessItem> CompareItemModified = new Comparator<IProcessItem>() {
        public int compare(IProcessItem o1, IProcessItem o2) {
            IProcessItem processItem1 = o1;
            IProcessItem processItem2 = o2;
            int result = processItem1.modified().compareTo(processItem2.modified());
            if ( result == 0 ) {
                result = processItem1.getItemId().compareTo(processItem2.getItemId());
                if ( result == 0 ) {
                    result = processItem1.getStateId().compareTo(processItem2.getStateId());
                }
            }
            return result;
        }
    };

    /**
     * States kept newest first under CompareItemModified; as the change-log cache, index 0 is the
     * next state to emit.
     */
    private static class ReverseModTimeList extends ArrayList<IProcessItem> {
        /**
         * Binary search for the slot: when the probed entry is older (comp < 0) the search moves
         * left, otherwise right. If the probe or the final slot holds a state equal under the
         * comparator (same time, item id and state id), the new one is not added.
         */
        public void insert(IProcessItem procItem) {
            if ( size() == 0 ) {
                add(procItem);
                return;
            }
            int start = 0;
            int end = size() - 1;
            while ( start < end ) {
                int insertion = start + ((end - start) / 2);
                IProcessItem existingItem = get(insertion);
                int comp = CompareItemModified.compare(existingItem, procItem);
                if ( comp == 0 ) {
                    return;
                }
                if ( comp < 0 ) {
                    end = insertion - 1;
                } else {
                    start = insertion + 1;
                }
            }
            // The loop leaves start at the slot to check; the new state goes before that entry if
            // the entry is older and after it if newer. Example: list times [30, 10], inserting
            // 20: probe index 0 holds 30, which is newer, so start becomes 1; 10 is older, so 20
            // goes in at index 1, giving [30, 20, 10].
            IProcessItem existingItem = get(start);
            int comp = CompareItemModified.compare(existingItem, procItem);
            if ( comp < 0 ) {
                add(start, procItem);
            }
            else if ( comp > 0 ) {
                add(start + 1, procItem);
            }
        }
    }
    private IServerQueryService queryService = null;
    private IRepositoryItemService itemService = null;
    private IContentService contentService = null;
    /**
     * Not final: hasMoreItems pulls its end back to the last consumed time when it fetches another
     * change-log page.
     */
    private TimeRange timeRange = null;
    private final BaseAuditableQueryModel queryModel;
    private final IItemQuery itemQuery;
    private final IProcessItemFilter itemFilter;
    private final IProcessItemTRSModelDataProvider modelDataProvider;
    /**
     * Open query result; replaced on each re-query and set to null by close, after which
     * consumeCurrentItem finds nothing.
     */
    private IItemQueryResult queryResult = null;
    private boolean changeEvents = false;
    /**
     * The state the cursor is on; null once rows and cache are exhausted or the next state fell
     * before the range start.
     */
    private IProcessItem currentItem = null;
    private ReverseModTimeList cachedItems = new ReverseModTimeList();
    private Date lastConsumedItemTime;
    /**
     * Newest modification time read from any query row; the next change-log page also matches
     * states modified at or after it.
     */
    private Date lastQueriedItemTime;
    /**
     * Rows read from the current query result, compared with QUERY_RESULT_LIMIT to tell a full
     * page from the last one.
     */
    private int numItemsFromResults;

    /**
     * Takes the query model, filter and data provider from processQueryModel and looks up the
     * repository services through service; the query runs here, so the first item is ready when
     * the constructor returns.
     */
    public TRSProcessQueryResult(final DelegatedQueryModel processQueryModel, TimeRange modTimeRange, boolean forChangeLog, TRSProcessService service) throws TeamRepositoryException {

        this.queryModel = processQueryModel.getQueryModel();
        this.itemFilter = processQueryModel.getFilter();
        this.modelDataProvider = processQueryModel.getTRSModelDataProvider();
        this.timeRange = modTimeRange;
        this.changeEvents = forChangeLog;
        this.queryService = (IServerQueryService) service.getService(IServerQueryService.class);
        this.itemService = (IRepositoryItemService) service.getService(IRepositoryItemService.class);
        this.contentService = (IContentService) service.getService(IContentService.class);

        itemQuery = createModelQuery();

        Object parameters[] = IServerQueryService.EMPTY_PARAMETERS;
        // Both page bounds start at the range end, so the clause modified <= pageEnd or modified
        // >= currentStart matches every time and the first page covers all states from the range
        // start on.
        if ( changeEvents ) {
            lastConsumedItemTime = timeRange.getEnd();
            lastQueriedItemTime = timeRange.getEnd();
            Timestamp pageEnd = new Timestamp(lastConsumedItemTime.getTime());
            Timestamp currentStart = new Timestamp(lastQueriedItemTime.getTime());
            parameters = new Object[]{pageEnd, currentStart};
        }
        // The array order matches the order in which createModelQuery creates its two date
        // arguments: pageEnd first, then currentStart.
        queryResult = queryService.queryItems(itemQuery, parameters);
        numItemsFromResults = 0;
        // With currentItem still null this only loads the first state and records no consumed
        // time.
        consumeCurrentItem();
    }

    /**
     * Drops the cursor and cache and closes the result; a second call finds queryResult null and
     * closes nothing.
     */
    public void close() throws TeamRepositoryException {
        currentItem = null;
        cachedItems.clear();
        if ( queryResult != null ) {
            queryResult.close();
            queryResult = null;
        }
    }

    /**
     * A change log is filtered by time and sorted newest first with a row cap, while a base
     * listing is sorted by item id with no cap.
     */
    private IItemQuery createModelQuery () {
        IItemQuery query = (IItemQuery) IItemQuery.FACTORY.newInstance((IItemQueryModel) this.queryModel);
        IPredicate modificationTimeFilter = null;
        Date start = this.timeRange.getStart();
        // When TEST_START_IN_MS is positive the start is raised to at least that value and states
        // must be modified strictly after it; otherwise a base listing has no time filter. In
        // change-log mode this filter is replaced below, keeping the raised start.
        if ( TRSProcessService.TEST_START_IN_MS > 0 ) {
            start = start.getTime() > TRSProcessService.TEST_START_IN_MS ? start : new Date(TRSProcessService.TEST_START_IN_MS);
            modificationTimeFilter = queryModel.modified()._gt(start);
        }
        if ( changeEvents ) {
            IDateTimeInputArg pageEnd = query.newDateTimeArg();
            IDateTimeInputArg currentStart = query.newDateTimeArg();
            // Matches states from the start on that are either at or before the last consumed time
            // or at or after the newest time already read, leaving out the window between them.
            modificationTimeFilter = queryModel.modified()._gtOrEq(start)._and(
                                         queryModel.modified()._ltOrEq(pageEnd)._or(queryModel.modified()._gtOrEq(currentStart)));
        }
        if ( modificationTimeFilter != null ) {
            query.filter(modificationTimeFilter);
        }
        if ( changeEvents ) {
            query.orderByDsc(queryModel.modified());
            query.setResultLimit(QUERY_RESULT_LIMIT);
        }
        else {
            query.orderByAsc(queryModel.itemId());
        }
        return query;
    }

    /**
     * In change-log mode, states rejected by the filter are consumed here until one passes, so
     * this call can advance the cursor; a base listing is not filtered. Each call returns a new
     * wrapper, and null means the cursor is finished.
     */
    public DelegatedProcessItem getCurrentItem() throws TeamRepositoryException {
        if ( currentItem != null ) {
            if ( !changeEvents ) {
                return new DelegatedProcessItem( currentItem, this.modelDataProvider);
            }
            if ( itemFilter != null ) {
                do {
                    if ( itemFilter.accept( currentItem, itemService, contentService ) ) {
                        return new DelegatedProcessItem( currentItem, this.modelDataProvider);
                    }
                    consumeCurrentItem();
                } while ( currentItem != null);
            }
            else {
                return new DelegatedProcessItem( currentItem, this.modelDataProvider);
            }
        }
        return null;
    }

    /**
     * Before answering, a change-log page that ended after a full QUERY_RESULT_LIMIT rows is
     * replaced by a fresh query for the next page.
     */
    private boolean hasMoreItems() throws TeamRepositoryException {
        boolean hasNext = queryResult.hasNext();
        if ( this.changeEvents && !hasNext && numItemsFromResults >= QUERY_RESULT_LIMIT ) {
            queryResult.close();
            // Next page: states at or before the last consumed time, plus any modified at or after
            // the newest time already read. Example: last consumed at 900 and newest read at 2000
            // match rows at 900 or earlier or at 2000 or later. The range end also drops to 900,
            // so rows in the second arm count as after the range and are traced back through
            // findPreviousState.
            Timestamp pageEnd = new Timestamp(lastConsumedItemTime.getTime());
            Timestamp currentStart = new Timestamp(lastQueriedItemTime.getTime());
            queryResult = queryService.queryItems(itemQuery, new Object[]{pageEnd, currentStart});
            numItemsFromResults = 0;
            Date start = this.timeRange.getStart();
            this.timeRange = new TimeRange(start.getTime(), lastConsumedItemTime.getTime());
            hasNext = queryResult.hasNext();
        }
        return hasNext;
    }

    /**
     * A base listing takes rows in order, swapping a row saved after the range for its in-range
     * predecessor. A change log merges rows with the cache so states come out newest first, and
     * queues each emitted state's in-range predecessor so earlier versions follow it.
     */
    public void consumeCurrentItem() throws TeamRepositoryException {
        // Must be recorded before currentItem is cleared. hasMoreItems uses it as the upper bound
        // for the next page. It keeps its previous value when nothing was current.
        if ( currentItem != null ) {
            lastConsumedItemTime = currentItem.modified();
        }
        currentItem = null;
        if ( queryResult != null ) {
            // Entered only while rows remain or the cache holds states; otherwise currentItem
            // stays null and the cursor ends.
            if ( hasMoreItems() || cachedItems.size() > 0 ) {
                while ( currentItem == null && hasMoreItems() ) {
                    IProcessItemHandle itemHandle = (IProcessItemHandle) queryResult.nextHandle();
                    IProcessItem resultItem = (IProcessItem) itemService.fetchState( itemHandle, IRepositoryItemService.COMPLETE );
                    numItemsFromResults++;
                    // Tracks the newest time seen so the next page also picks up states modified
                    // at or after it.
                    if ( lastQueriedItemTime == null || resultItem.modified().compareTo(lastQueriedItemTime) > 0 ) {
                        lastQueriedItemTime = resultItem.modified();
                    }

                    // A row saved after the range end stands in for its latest state inside the
                    // range; when none exists the row is skipped and the loop reads on.
                    if ( timeRange.modifiedAfter( resultItem ) ) {
                        IProcessItem itemPrevState = findPreviousState( resultItem );
                        if ( itemPrevState != null ) {
                            if ( changeEvents ) {
                                cachedItems.insert( itemPrevState );
                            } else {
                                currentItem = itemPrevState;
                            }
                        }
                    } else if ( !changeEvents ) {
                        currentItem = resultItem;
                    } else {
                        // The first in-range row with an empty cache is only cached, and the loop
                        // reads on so it can be compared with the next row.
                        if ( cachedItems.size() == 0 ) {
                            cachedItems.insert( resultItem );
                            continue;
                        }
                        IProcessItem cachedItem = cachedItems.get( 0 );
                        int comp = resultItem.modified().compareTo( cachedItem.modified() );
                        // Equal time: the row joins the cache beside the head and the loop reads
                        // on.
                        if ( comp == 0 ) {
                            cachedItems.insert( resultItem );
                        } else if ( comp < 0 ) {
                            currentItem = cachedItems.remove( 0 );
                            cachedItems.insert( resultItem );

                            IProcessItem itemPrevState = findPreviousState( currentItem );
                            if ( itemPrevState != null ) {
                                cachedItems.insert( itemPrevState );
                            }
                        } else {
                            // The row is newer than the cache head, so it is emitted directly and
                            // only its predecessor is cached.
                            currentItem = resultItem;
                            IProcessItem itemPrevState = findPreviousState( currentItem );
                            if ( itemPrevState != null ) {
                                cachedItems.insert( itemPrevState );
                            }
                        }
                    }
                }
                // No row produced a state, so the cache head is taken; in change-log mode its
                // predecessor goes into the cache in its place.
                if ( currentItem == null && cachedItems.size() > 0 ) {
                    currentItem = cachedItems.remove( 0 );
                    if ( changeEvents ) {
                        IProcessItem itemPrevState = findPreviousState( currentItem );
                        if ( itemPrevState != null ) {
                            cachedItems.insert( itemPrevState );
                        }
                    }
                }
                // A state before the range start is dropped, leaving currentItem null, which
                // getCurrentItem reports as the end.
                if ( currentItem != null && timeRange.modifiedBefore( currentItem ) ) {
                    currentItem = null;
                }
            }
        }
    }

    /**
     * Follows the predecessor chain to the first state not modified after the range end, returning
     * null if the chain runs out or that state is before the range start. Example: range [10, 20]
     * and predecessors saved at 25, 18 and 5: 25 is skipped and 18 returned; with predecessors 25
     * then 5 the result is null.
     */
    private IProcessItem findPreviousState( IProcessItem processItem ) throws TeamRepositoryException {
        IProcessItem prevState = null;
        IAuditableHandle prevStateHandle = processItem.getPredecessorState();

        if ( prevStateHandle != null ) {
            prevState = (IProcessItem) itemService.fetchState( prevStateHandle, IRepositoryItemService.COMPLETE );
            while ( prevState != null && timeRange.modifiedAfter( prevState ) ) {
                prevStateHandle = prevState.getPredecessorState();
                if ( prevStateHandle != null ) {
                    prevState = (IProcessItem) itemService.fetchState( prevStateHandle, IRepositoryItemService.COMPLETE );
                }
                else {
                    prevState = null;
                }
            }
            if ( prevState != null && timeRange.modifiedBefore( prevState ) ) {
                prevState = null;
            }
        }
        return prevState;
    }
}
