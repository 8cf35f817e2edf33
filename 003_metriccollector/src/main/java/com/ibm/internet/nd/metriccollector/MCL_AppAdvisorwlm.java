package com.ibm.internet.nd.metriccollector;

/**
 * Advisor that sends "SYST" and treats any reply as success.
 */
public class MCL_AppAdvisorwlm extends MCL_AppAdvisor
	implements ADV_Interface {
	
	
	public static final String MCL_ADV_WLM_NAME				= "wlm";
	
	public MCL_AppAdvisorwlm()
	{
		super(" Version: 08.00.00.9 - 05/31/2014-15:05:12-CDT", 
				false);
		_sMCL_Name = MCL_ADV_WLM_NAME;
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
			log ("MCL_AppAdvisorwlm.getLoad(" + iTimeOut + ").\n" );

		int iRet = -1;
		int iRcv  = -1;
		int iSend = -1;
	    StringBuffer sbData = new StringBuffer("");
	    
		// Initiate dialog with server and take result of receive operation
		// as the agent value that gets returned.
	    
		byte bPayload[] = "SYST\n".getBytes();
		String payload = new String(bPayload);
		// The reply is awaited only when the send succeeded. Otherwise the result stays -1.
		iSend = super.send(payload);
		if (iSend >= 0) {
			iRcv = super.receive(sbData);
			if ( iRcv >= 0 ) {
				iRet = 0;
			}
		}
        if(logLevel(5))
            log("MCL_AppAdvisorwlm.getLoad() returning load of " + iRet + ".\n" );
		return (iRet);
	}

	
	public String toString()
	{
		return "MCL_AppAdvisorwlm\n";
	}
}
