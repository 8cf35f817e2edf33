/*
 * Records how long process merge operations take, as millisecond values on a range counter in the
 * "Process Merge" group. The three name constants identify the timed operations: applying a
 * configuration-data delta for pre 4.0 clients, merging a remote consumer's specification for pre
 * 4.0 clients, and computing effective configuration data.
 */
package com.ibm.team.process.internal.service.util;

import com.ibm.team.jfs.app.util.LogUtil;
import com.ibm.team.process.internal.service.rest.IServiceContext;
import com.ibm.team.repository.service.internal.counters.ICounterService;
import com.ibm.team.repository.service.internal.counters.IRangeCounter;

public class ProcessMergeLogUtil extends LogUtil {
	
	private ICounterService fCounterService;
	
	private IRangeCounter fRequestCounter;
	private long fStartRequestTime = 0;
	  
	public static final String GROUP = "Process Merge";

	public static final String UPDATE_PRE_40_SPECIFICATION_FOR_DELTAS = "Apply configuration-data-delta when updating process specification for pre 4.0 clients";
	public static final String UPDATE_PRE_40_SPECIFICATION_FOR_REMOTE_SHARING = "Merge process specification of remote process consumer for pre 4.0 clients";
	public static final String COMPUTE_EFFECTIVE_CONFIGURATION_DATA = "Apply configuration-data-delta when computing effective configuration-data";


	public static final String FACET = "Time Spent (ms)";
	  
	/**
	 * Asks the counter service for a range counter with this group, the given name and the time
	 * facet; each timed operation is bracketed by enterRequest and leaveRequest.
	 */
	public ProcessMergeLogUtil(IServiceContext aContext, String aRangeCounter) {
		super(ProcessMergeLogUtil.class);
		fCounterService = (ICounterService) aContext.getPeerService(ICounterService.class);
		fRequestCounter = fCounterService.createRangeCounter(GROUP, aRangeCounter, FACET);
	}
	
	public void enterRequest() {
		fStartRequestTime = System.currentTimeMillis();
	}
	
	public void leaveRequest() {
		long leaveTime = System.currentTimeMillis();
		// The recorded value is wall-clock milliseconds since the last enterRequest, so a start of
		// 1000 and a leave of 1250 records 250.
		long totalRequestTime = leaveTime - fStartRequestTime;
		
		fCounterService.updateCounter(fRequestCounter, totalRequestTime);
	}
}
