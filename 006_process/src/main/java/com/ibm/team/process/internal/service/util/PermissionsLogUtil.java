/*
 * Times permission changes made during project and team saves and records each duration in
 * milliseconds on a range counter in the "Process Permissions" group. The constructor obtains the
 * counter named by aRangeCounter, such as one of the two name constants. Callers then call
 * enterRequest before the work and leaveRequest after it.
 */
package com.ibm.team.process.internal.service.util;

import com.ibm.team.jfs.app.util.LogUtil;
import com.ibm.team.process.internal.service.rest.IServiceContext;
import com.ibm.team.repository.service.internal.counters.ICounterService;
import com.ibm.team.repository.service.internal.counters.IRangeCounter;

public class PermissionsLogUtil extends LogUtil {
	
	private ICounterService fCounterService;
	
	private IRangeCounter fRequestCounter;
	private long fStartRequestTime = 0;
	  
	public static final String GROUP = "Process Permissions";

	public static final String CHANGE_PROJECT_PERMISSIONS = "change permissions during project save";
	public static final String CHANGE_TEAM_PERMISSIONS = "change permissions during team save";


	public static final String FACET = "Time Spent (ms)";
	  
	public PermissionsLogUtil(IServiceContext aContext, String aRangeCounter) {
		super(PermissionsLogUtil.class);
		fCounterService = (ICounterService) aContext.getPeerService(ICounterService.class);
		fRequestCounter = fCounterService.createRangeCounter(GROUP, aRangeCounter, FACET);
	}
	
	public void enterRequest() {
		fStartRequestTime = System.currentTimeMillis();
	}
	
	public void leaveRequest() {
		long leaveTime = System.currentTimeMillis();
		// Only one start time is held, so the elapsed time runs from the latest enterRequest; with
		// no earlier enterRequest the start is 0 and the whole current epoch time is recorded.
		long totalRequestTime = leaveTime - fStartRequestTime;
		
		fCounterService.updateCounter(fRequestCounter, totalRequestTime);
	}
}
