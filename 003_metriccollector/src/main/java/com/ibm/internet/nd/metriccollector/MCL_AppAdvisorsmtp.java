package com.ibm.internet.nd.metriccollector;

/**
 * Advisor for SMTP servers. Success means the greeting arrived. Quit is sent afterwards either
 * way.
 */
public class MCL_AppAdvisorsmtp extends MCL_AppAdvisor
	implements ADV_Interface {
	
	
	public static final String MCL_ADV_SMTP_NAME				= "smtp";
	
	static final String ADV_SMTP_QUIT                   = "quit\r\n";
	
	public MCL_AppAdvisorsmtp()
	{
		super(" Version: 08.00.00.9 - 05/31/2014-15:05:12-CDT", 
				false);
		_sMCL_Name = MCL_ADV_SMTP_NAME;
	}
	
	
	public void  ADV_AdvisorInitialize()
	{
		//Nothing to do, yet
	}
	
	@Override
	protected int getSleepFudgeFactor()
	{
		//Add the time it takes us to get the load to the sleep time.
		return 18;
	}
	
	
	@Override
	public int getLoad(int iTimeOut)
	{
		if(logLevel(5))
			log ("MCL_AppAdvisorsmtp.getLoad(" + iTimeOut + ").\n" );
		
		int iRet = -1;
		int iSend = -1;
		int iRcv  = -1;
	    StringBuffer sbData = new StringBuffer("");
	    
		// Initiate dialog with server and take result of receive operation
		// as the agent value that gets returned.
	    
	    // So first lets see if we get a socket open.
	    
	    // Then we will wait around for a reply.
	    
	    // Then send a QUIT message, and receive a response.
	    
	    // If we get all 3 of these messages back, then we return a 0.
	    
	    // If we time out at any point, we return a -1.
	    
		iRcv = super.receive(sbData);

		if (iRcv >= 0) {
			iRet = 0;
		}
		// Quit is sent even when the greeting failed.
		iSend = super.send(ADV_SMTP_QUIT);
		if (-1 !=  iRet ) {
			iRcv  = super.receive(sbData);
		}
		// Draining stops at the first receive that returns -1.
		if (-1 != iRcv) {
			iRcv = super.receive(sbData);
		}
		// Unlike the other advisors, this method does not log its result.
		return (iRet);
	}

	public String toString()
	{
		return "MCL_AppAdvisorsmtp\n";
	}
}
