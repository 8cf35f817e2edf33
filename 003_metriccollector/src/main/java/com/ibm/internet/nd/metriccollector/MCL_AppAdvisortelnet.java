/*
 * Checks a telnet server by waiting for the first data it sends on the socket the base advisor has
 * open; nothing is sent from this side. getLoad returns 0 when that single receive reports a
 * result of zero or more, and -1 otherwise. The received text is not examined. Unlike the nntp
 * advisor, no closing command is sent and no further reads follow.
 */
package com.ibm.internet.nd.metriccollector;

public class MCL_AppAdvisortelnet extends MCL_AppAdvisor
	implements ADV_Interface {
	
	// -------------------------------------------------------------------
	//                             Constants
	// -------------------------------------------------------------------
	
	public static final String MCL_ADV_TELNET_NAME				= "telnet";
	
	static final long  ADV_TELNET_SOCK_OPEN_TIMEOUT_MS	= 1000;
	
		
	// -----------------------------------------------------------------------------------------
	//                                  Constructors
	// -----------------------------------------------------------------------------------------
	
	public MCL_AppAdvisortelnet()
	{
		super(" Version: 08.00.00.9 - 05/31/2014-15:05:12-CDT", 
				false);
		_sMCL_Name = MCL_ADV_TELNET_NAME;
	}
	
	// ----------------------------------------------------------------------------------------
	//                          Method ADV_AdvisorInitialize
	// ----------------------------------------------------------------------------------------
	
	public void  ADV_AdvisorInitialize()
	{
		// Nothing to do, yet.
	}

	// ---------------------------------------------------------------------------------------
	//                         Method getSleepFudgeFactor
	// ---------------------------------------------------------------------------------------
	
	@Override
	protected int getSleepFudgeFactor()
	{
		//Add the time it takes us to get the load to the sleep time.
		return 16;
	}
	
	
	// ----------------------------------------------------------------------------------------
	//                           Method getLoad
	// ----------------------------------------------------------------------------------------
	@Override
	public int getLoad(int iTimeOut)
	{
		if(logLevel(5))
			log ("MCL_AppAdvisortelnet.getLoad(" + iTimeOut + ").\n" );
		
		// -1 stays the result unless the single receive below succeeds, so a timeout or closed
		// socket reports the server as failed.
		int iRet = -1;
		int iRcv = -1;
		StringBuffer sbData = new StringBuffer("");

		// Initiate dialog with server and take result of receive operation
		// as the agent value that gets returned.

		iRcv = super.receive(sbData);
		
		// A return of 0 from receive passes this test just as 40 would, so success depends only on
		// the sign of the result.
		if (iRcv >= 0) {
			iRet = 0;
		}
        if(logLevel(5))
            log("MCL_AppAdvisortelnet.getLoad() returning load of " + iRet + ".\n" );
		// The value is only ever 0 or -1; no load figure is parsed from the banner.
		return (iRet);
	}
	
	// ----------------------------------------------------------------------------------------
	//                          Method toString
	// ----------------------------------------------------------------------------------------
	
	public String toString()
	{
		return "MCL_AppAdvisortelnet\n";
	}
}
