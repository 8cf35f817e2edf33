/*
 * Traces and times remote process sharing operations, such as registering or unregistering a
 * consumer cache and updating the provider cache. Each instance keeps the operation name it was
 * built with and traces its start in enterRequest. In leaveRequest it either traces the failure,
 * or traces and records the elapsed milliseconds on a range counter in the "Remote Process
 * Sharing" group.
 */
package com.ibm.team.process.internal.service.util;

import com.ibm.team.jfs.app.util.LogUtil;
import com.ibm.team.process.internal.service.enterprise.RemoteEnterpriseProcessUpdater;
import com.ibm.team.process.internal.service.rest.IServiceContext;
import com.ibm.team.repository.service.internal.counters.ICounterService;
import com.ibm.team.repository.service.internal.counters.IRangeCounter;

public class RemoteProcessSharingLogUtil extends LogUtil {
    
    private ICounterService fCounterService;
    
    private IRangeCounter fRangeCounter;
    private long fStartRequestTime = 0;
    private String fRequestName;

    public static final String GROUP = "Remote Process Sharing";

    public static final String REGISTER_CONSUMER_CACHE = "Register Consumer Cache";
    public static final String UNREGISTER_CONSUMER_CACHE = "Unregister Consumer Cache";
    public static final String UPDATE_PROVIDER_CACHE = "Update Provider Cache";

    public static final String FACET = "Time Spent (ms)";


    public RemoteProcessSharingLogUtil(IServiceContext aContext, String aRangeCounter) {
        super(RemoteEnterpriseProcessUpdater.class);
        fRequestName = aRangeCounter;
        fCounterService = (ICounterService) aContext.getPeerService(ICounterService.class);
        fRangeCounter = fCounterService.createRangeCounter(GROUP, aRangeCounter, FACET);
    }

    public void enterRequest() {
        traceEnter(fRequestName + " starts", new Object[0]);
        fStartRequestTime = System.currentTimeMillis();
    }

    /**
     * A non-null exception only produces a trace of its message. The counter is updated only for
     * operations that finish without one, so failed runs never add to the timing figures.
     */
    public void leaveRequest(Exception aException) {
        if (aException != null) {
            traceLeave("%s ends with error: %s", fRequestName, aException.getMessage());
        }
        else {
            // The elapsed time runs from the latest enterRequest, for example a start at 5000 and
            // a leave at 5400 traces and records 400.
            long leaveTime = System.currentTimeMillis();
            long totalRequestTime = leaveTime - fStartRequestTime;
            traceLeave("%s ends after %s milliseconds", fRequestName, totalRequestTime);
            fCounterService.updateCounter(fRangeCounter, totalRequestTime);
        }
    }

}
