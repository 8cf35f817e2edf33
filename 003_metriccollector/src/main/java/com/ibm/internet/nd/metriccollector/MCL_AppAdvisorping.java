/*
 * Reports a fixed load for a target without talking to it over a socket. getLoad passes straight
 * to getLoadValue, which reads only the reachability of the target held in the base advisor's
 * _oTarget field. The timeout argument plays no part in the result.
 */
package com.ibm.internet.nd.metriccollector;

public class MCL_AppAdvisorping extends MCL_AppAdvisor
	implements ADV_Interface {
	
	// -------------------------------------------------------------------
	//                        Constants
	// -------------------------------------------------------------------
	
	public static final String MCL_ADV_PING_NAME					= "ping";
	
	/**
	 * Load returned for a reachable target; any reachability value other than 2 yields this, so
	 * the result is always either 10 or -1.
	 */
	private static final int PING_DEFAULT_VALUE = 10;
	
		
	// -----------------------------------------------------------------------------------------
	//                                  Constructors
	// -----------------------------------------------------------------------------------------
	
	public MCL_AppAdvisorping()
	{
		super(" Version: 08.00.00.9 - 05/31/2014-15:05:12-CDT", 
				false);
		_sMCL_Name = MCL_ADV_PING_NAME;
		

	}
	
	// ----------------------------------------------------------------------------------------
	//                          Method ADV_AdvisorInitialize
	// ----------------------------------------------------------------------------------------
	
	public void  ADV_AdvisorInitialize()
	{
		// Nothing to do.
	}

	// ---------------------------------------------------------------------------------------
	//                         Method getSleepFudgeFactor
	// ---------------------------------------------------------------------------------------
	
	@Override
	protected int getSleepFudgeFactor()
	{
		//Add the time it takes us to get the load to the sleep time.
		return 23;
	}
	
	// ----------------------------------------------------------------------------------------
	//                           Method getLoad
	// ----------------------------------------------------------------------------------------
	
	@Override
	public int getLoad(int iTimeOut)
	{
		// getLoadValue is protected, so a subclass can replace the computation while this method
		// stays unchanged.
		return getLoadValue();
	}
	
	// ----------------------------------------------------------------------------------------
	//                         Method getLoadValue
	// ----------------------------------------------------------------------------------------
	
	protected int getLoadValue()
	{
		// Logging at level 5 names the target before its reachability is read, so a trace shows
		// which target each result belongs to.
		if(logLevel(5))
			log("getLoadValue() for target " + _oTarget.getTargetId() + ".\n");
		// Reachability status 2 means the target is down.
		if(_oTarget.getReachability() == 2) {
			// -1 is the same failure value the socket-based advisors return when their probe
			// fails.
			return -1;
		}
		// Otherwise return the default value.
		 return PING_DEFAULT_VALUE;   
	}
	
	// ----------------------------------------------------------------------------------------
	//                          Method toString
	// ----------------------------------------------------------------------------------------
	
	public String toString()
	{
		return "MCL_AppAdvisorping\n";
	}
}
