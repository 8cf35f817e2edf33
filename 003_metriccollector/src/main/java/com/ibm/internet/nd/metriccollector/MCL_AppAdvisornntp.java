/*
 * Probes an NNTP server over the socket the base advisor holds. It waits for whatever the server
 * sends first, then sends quit and drains the replies. The load reported is 0 when that first
 * receive succeeds and -1 otherwise.
 */
package com.ibm.internet.nd.metriccollector;

public class MCL_AppAdvisornntp extends MCL_AppAdvisor
	implements ADV_Interface {
	
	
	public static final String MCL_ADV_NNTP_NAME				= "nntp";
	
	static final String ADV_NNTP_QUIT                   = "quit\r\n";
	
	public MCL_AppAdvisornntp()
	{
		super(" Version: 08.00.00.9 - 05/31/2014-15:05:12-CDT", 
				false);
		_sMCL_Name = MCL_ADV_NNTP_NAME;
	}
	
	
	public void  ADV_AdvisorInitialize()
	{
		// Nothing to do, yet.
	}

	protected int getSleepFudgeFactor()
	{
		return 13;  
	}
	
	
	@Override
	public int getLoad(int iTimeOut)
	{
		if(logLevel(5))
			log ("MCL_AppAdvisornntp.getLoad(" + iTimeOut + ").\n" );
		
		int iRet = -1;
		int iSend = -1;
		int iRcv  = -1;
	    StringBuffer sbData = new StringBuffer("");
	    
		// Initiate dialog with server and take result of receive operation
		// as the agent value that gets returned.
	    
		iRcv = super.receive(sbData);

		// Any non-negative receive result, zero included, counts as success, and the received text
		// is never inspected.
		if (iRcv >= 0) {
			iRet = 0;
		}
		// quit is sent whatever the first receive returned, so the server is asked to close even
		// after a failed read.
		iSend = super.send(ADV_NNTP_QUIT);
		if (-1 !=  iRet ) {
			iRcv  = super.receive(sbData);
		}
		if (-1 != iRcv) {
			iRcv = super.receive(sbData);
		}
        if(logLevel(5))
       	    	log("MCL_AppAdvisornntp.getLoad() returning load of " + iRet + ".\n" );
		return (iRet);
	}

	

	public String toString()
	{
		return "MCL_AppAdvisornntp\n";
	}
}
