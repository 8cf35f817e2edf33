package com.ibm.internet.nd.metriccollector;

import com.ibm.internet.nd.common.CMNByteArrayWrapper;
import com.ibm.internet.nd.server.SRV_ConfigServer;

/**
 * Advisor for rexec servers. Sends one fixed request and treats any reply as success.
 */
public class MCL_AppAdvisorrexec extends MCL_AppAdvisor
	implements ADV_Interface {
	
	// -------------------------------------------------------------------
	//                             Constants
	// -------------------------------------------------------------------
	
	public static final String MCL_ADV_REXEC_NAME				= "rexec";
	
	/**
	 * Fields are null-terminated, as the comment inside the array states. Changing any field
	 * changes the byte count the server parses.
	 */
	public static final byte[] abMsgRexec =
	{
		// rexec advisor request: port, user, password and command, each null-terminated.
		//
		0x00,    0x69,    0x62,    0x6D,    0x6C,    0x62,    0x00,    0x6E,    
		0x64,    0x39,    0x38,    0x70,    0x77,    0x00,    0x64,    0x61,
		0x74,    0x65,    0x00
	};
	
		
	// -----------------------------------------------------------------------------------------
	//                                   Constructors
	// -----------------------------------------------------------------------------------------
	
	public MCL_AppAdvisorrexec()
	{
		super(" Version: 08.00.00.9 - 05/31/2014-15:05:12-CDT", 
				false);
		_sMCL_Name = MCL_ADV_REXEC_NAME;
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
			log ("MCL_AppAdvisorrexec.getLoad(" + iTimeOut + ").\n" );

		// This version has a different model for rexec. This version will send
		// a single rexec request. Our return status will be
		// successful as long as the rexec process responds.
		
		int iRet = -1;
		int iSend = -1;
		int iRcv  = -1;
		int iSock = super.getCurrentSocket();
		
		CMNByteArrayWrapper bw = new CMNByteArrayWrapper(abMsgRexec);
		
		// Sent as raw bytes so the embedded zero bytes reach the server unchanged.
		iSend = SRV_ConfigServer.socketapi.sendBytes(iSock, bw);
		if(iSend >= 0)
		{
			StringBuffer sbResponse = new StringBuffer("");
			iRcv = super.receive(sbResponse);
			// The reply content is not inspected. Any successful receive gives 0.
			if(iRcv >= 0)
			{
				iRet = 0;  // We got some response to our request.  That's all we care about in this model.
			}
		}
        if(logLevel(5))
            log("MCL_AppAdvisorrexec.getLoad() returning load of " + iRet + ".\n" );

		return (iRet);
	}

	
	// ----------------------------------------------------------------------------------------
	//                          Method toString
	// ----------------------------------------------------------------------------------------
	
	public String toString()
	{
		return "MCL_AppAdvisorrexec\n";
	}
}
