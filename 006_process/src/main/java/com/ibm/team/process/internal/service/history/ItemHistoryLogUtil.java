package com.ibm.team.process.internal.service.history;

import com.ibm.team.jfs.app.util.LogUtil;
import com.ibm.team.process.common.IProcessItem;
import com.ibm.team.process.internal.service.rest.IServiceContext;
import com.ibm.team.process.service.history.IHistoryItem;
import com.ibm.team.process.service.history.IHistoryProvider;
import com.ibm.team.repository.service.internal.counters.ICounterService;
import com.ibm.team.repository.service.internal.counters.IRangeCounter;

import java.util.Collection;
import java.util.Date;

/** Logging facilities for the item history implementation.
 */
public class ItemHistoryLogUtil extends LogUtil {

    /**
     * These names and the facet form the counter keys under which timings are recorded.
     */
    protected static final String GROUP = "Process History";
    protected static final String HISTORY_REQUEST_NAME = "entire historyRequest() call";
    protected static final String HISTORY_ENTRY_NAME = "individual history entries";
    protected static final String GET_CHANGES_NAME = "%s#getChangesToState()";
    protected static final String FACET = "Time Spent (ms)";
    
    // item for which history is requested
    private IProcessItem fItem;

    // service to access the counters
    private ICounterService fCounterService;
    
    // counter for one entire request
    private IRangeCounter fHistoryRequestCounter;
    // counter for the creation of a single history details item
    private IRangeCounter fHistoryEntryCounter;
    
    // start point for the creation of one entire request
    private long fStartHistoryRequestTime  = 0;
    // start point for the creation of a single history details item
    private long fStartIndividualEntryTime  = 0;
    // current history provider being called
    private String fCurrentProvider = "";
    // start point for the creation of history details by one history provider
    private long fStartGetChangesTime  = 0;
    
    public ItemHistoryLogUtil(IProcessItem item, IServiceContext context) {
        super(ItemHistory.class);
        fItem = item;
        // Both counters are created once per instance; per-provider counters are created per call
        // in leaveGetChangesToState.
        fCounterService = (ICounterService) context.getPeerService(ICounterService.class);
        fHistoryRequestCounter = fCounterService.createRangeCounter(GROUP, HISTORY_REQUEST_NAME, FACET);
        fHistoryEntryCounter = fCounterService.createRangeCounter(GROUP, HISTORY_ENTRY_NAME, FACET);
    }

    public void enterHistoryRequest() {
        traceEnter("%s#historyRequest() for \"%s\"", ItemHistory.class.getName(), fItem.getName());
        fStartHistoryRequestTime = System.currentTimeMillis();
    }

    /**
     * Time is recorded only on success; after an error just a trace line is written.
     */
    public void leaveHistoryRequest(Exception e) {
        if (e == null) {
            long time = System.currentTimeMillis() - fStartHistoryRequestTime;
            fCounterService.updateCounter(fHistoryRequestCounter, time);
            traceLeave("%s#historyRequest() after %d ms", ItemHistory.class.getName(), time);
        } else {
            traceLeave("%s#historyRequest() after error occurred", ItemHistory.class.getName());
        }
    }

    public void enterHistoryEntry(Collection<IHistoryItem> items) {
        // Takes the modified date of the first item as the entry time; the collection must not be
        // empty.
        Date modified = items.iterator().next().getModified();
        traceEnter("history entry creation for changes made %1$tb %1$te, %1$tY %1$tT.%1$tL %1$tZ", modified);
        fStartIndividualEntryTime = System.currentTimeMillis();
    }

    public void leaveHistoryEntry() {
        long time = System.currentTimeMillis() - fStartIndividualEntryTime;
        fCounterService.updateCounter(fHistoryEntryCounter, time);
        traceLeave("history entry creation after %d ms", time);
    }
    
    /**
     * One provider is tracked at a time; nested or overlapping calls would overwrite the start
     * time and name.
     */
    public void enterGetChangesToState(IHistoryProvider provider) {
        fCurrentProvider = getClassName(provider);
        fStartGetChangesTime = System.currentTimeMillis();
    }

    public void leaveGetChangesToState() {
        long time = System.currentTimeMillis() - fStartGetChangesTime;
        String methodName = String.format(GET_CHANGES_NAME, fCurrentProvider);
        // The counter name includes the provider class, giving one counter per provider.
        IRangeCounter counter = fCounterService.createRangeCounter(GROUP, methodName, FACET);
        fCounterService.updateCounter(counter, time);
        trace("%s took %d ms", methodName, time);
    }

    // need to figure out for proxies, 
    // otherwise everything leads to the string
    // com.sun.proxy.$ProxyXXXX
    protected String getClassName(IHistoryProvider provider) {
        String name = provider.getClass().getName();
        // Proxy class names are meaningless, so the proxy's toString is used, cut at "@" to drop
        // the identity hash.
        if (name.contains("$Proxy")) {
            name = provider.toString();
            name = name.split("@")[0];
        }
        return name;
    }
}
