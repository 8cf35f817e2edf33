package com.ibm.internet.nd.metriccollector;

import com.ibm.internet.nd.common.CMNByteArrayWrapper;
import com.ibm.internet.nd.server.SRV_ConfigServer;

/**
 * Advisor for LDAP servers. Does an anonymous bind and treats any reply as healthy, then abandons
 * and unbinds.
 */
public class MCL_AppAdvisorldap extends MCL_AppAdvisor
	implements ADV_Interface {
	
	// -------------------------------------------------------------------
	//                             Constants
	// -------------------------------------------------------------------
	
	public static final String MCL_ADV_LDAP_NAME				= "ldap";
	
	static final int ADV_LDAP_DEF_ADV_ON_PORT  = 389;
	static final int ADV_LDAP_DEF_INTERVAL     = 30;
	
	/**
	 * The header length 0x29 (41) counts every byte after the first two. Changing the payload
	 * requires updating that header byte.
	 */
	private static final byte[] bBindRequest =
	{                                          //                 in order of bytes from wire
		0x30,0x29,                              // sequence, length 41 bytes
		0x02,0x01,0x01,                         // messageID tag, length, value = 1  
		0x60,0x07,                              // BindRequest tag, length
		0x02,0x01,0x03,                         // Version tag, len, val
		0x04,0x00,                              // Name tag, len --indicates Value is null
		(byte)0x80,0x00,                        // Auth choice tag, simple Response,  zero length indicates Value is null
		// Extra data to identify us
		0x0A,0x1B, 0x30,0x19, 0x04,0x17,
		0x32,0x2E,0x31,0x36,0x2C,0x38,0x34,0x30,0x2E,0x31,0x2E,
		0x31,0x31,0x33,0x37,0x33,0x30,0x2E,0x33,0x2E,0x34,0x2E,0x32
	};
	
	/**
	 * Not compared against the received data in getLoad. It is only turned into a String there.
	 */
	private static final byte[] bBindResponse =  
	{
		0x30,0x0C,                              // sequence, length 12
		0x02,0x01,0x01,                         // messageID tag, value=1
		0x61,0x07,                              // BindResponse tag, length 
		0x0A,0x01,0x00,                         // Results tag, length, value =0=success
		0x04,0x00,                              // Name tag, length 0
		0x40,0x00                              // another tag with 0 length
	};
	
	/**
	 * The header length 0x23 (35) must match the bytes after the first two.
	 */
	private static final byte[] bAbandonReq =
	{                                          //                 in order of bytes from wire
		0x30,0x23,                              // sequence, length 35 bytes
		0x02,0x01,0x03,                         // messageID tag, length, value = 3  
		0x50, 0x01,0x02,                        // AbandonRequest tag, length, value=message to abandon

		// Extra data to identify us
		0x0A,0x1B, 0x30,0x19, 0x04,0x17,
		0x32,0x2E,0x31,0x36,0x2C,0x38,0x34,0x30,0x2E,0x31,0x2E,
		0x31,0x31,0x33,0x37,0x33,0x30,0x2E,0x33,0x2E,0x34,0x2E,0x32
	};
	
	/**
	 * The header length 0x22 (34) must match the bytes after the first two.
	 */
	private static final byte[] bUnbindRequest =
	{                                               //                 in order of bytes from wire
		0x30,0x22,                              // sequence, length 34 bytes
		0x02,0x01,0x04,                         // messageID tag, length, value = 4  
		0x42, 0x00,                             // UnbindRequest tag, length, value empty

		// Extra data to identify us
		0x0A,0x1B, 0x30,0x19, 0x04,0x17,
		0x32,0x2E,0x31,0x36,0x2C,0x38,0x34,0x30,0x2E,0x31,0x2E,
		0x31,0x31,0x33,0x37,0x33,0x30,0x2E,0x33,0x2E,0x34,0x2E,0x32
	};
		
	// --- CONSTRUCTOR ---
	
	public MCL_AppAdvisorldap()
	{
		super(" Version: 08.00.00.9 - 05/31/2014-15:05:12-CDT", 
				false);
		_sMCL_Name = MCL_ADV_LDAP_NAME;
	}
	
	// ----------------------------------------------------------------------------------------
	//                          Method ADV_AdvisorInitialize
	// ----------------------------------------------------------------------------------------
	
	public void  ADV_AdvisorInitialize()
	{
		// Nothing to do, yet.
	}

	// ---------------------------------------------------------------------------------------
	//                        Method requestAndResponseStrIsApplicable
	// ---------------------------------------------------------------------------------------
	
	@Override
	public boolean requestAndResponseStrIsApplicable()
	{
		// This advisor builds its own byte requests, so configured request and response strings do
		// not apply.
		return false;
	}

	// ---------------------------------------------------------------------------------------
	//                        Method getSleepFudgeFactor
	// ---------------------------------------------------------------------------------------
	
	protected int getSleepFudgeFactor()
	{
		return 21;  
	}
	
	// ----------------------------------------------------------------------------------------
	//                           Method getLoad
	// ----------------------------------------------------------------------------------------
	@Override
	public int getLoad(int iTimeOut)
	{
		if(logLevel(5))
			log ("MCL_AppAdvisorldap.getLoad(" + iTimeOut + ").\n" );

		// This version has a different model for the LDAP Advisor. This version will send
		// a single LDAP request that 1) should always succeed and 2) will not be very much
		// processing. i.e. measures overall health.
		
		int iRet = -1;
		int iSend = -1;
		int iRcv  = -1;
		String sRequest = "";
		String sResponse = "";
		
		// Set to 1, so the block below always runs.
		int bindReceive = 1; //to decide whether Bind succeded.
		
		if(bindReceive != 0)
		{
			CMNByteArrayWrapper bw1 = new CMNByteArrayWrapper(bBindRequest);
			CMNByteArrayWrapper bw2 = new CMNByteArrayWrapper(bAbandonReq);
			CMNByteArrayWrapper bw3 = new CMNByteArrayWrapper(bUnbindRequest);

			String sBindResp = new String(bBindResponse);

			// We now send a request against the agent.
			if(logLevel(5))
				log("MCL_AppAdvisorldap.getLoad() sending request: " + sRequest + ".\n");

			// Raw bytes are written straight to the current socket, bypassing super.send, because
			// the requests are binary.
			int iSock = super.getCurrentSocket();
			iSend = SRV_ConfigServer.socketapi.sendBytes(iSock, bw1);
			if(iSend >= 0)
			{
				StringBuffer sbResult = new StringBuffer("");
				iRcv = super.receive(sbResult);
				// Any reply counts as success. Its content is not checked against bBindResponse.
				if(iRcv >= 0)
				{
					iRet = 0;

					// Abandon and unbind are sent only after a successful bind reply. Their
					// results are overwritten and not checked.
					iSend = SRV_ConfigServer.socketapi.sendBytes(iSock, bw2);
					iSend = SRV_ConfigServer.socketapi.sendBytes(iSock, bw3);
				}
			}
		} 

		if(logLevel(5))
			log("MCL_AppAdvisorldap.getLoad() returning load of " + iRet + ".\n" );
		return (iRet);

	}

	
	// ----------------------------------------------------------------------------------------
	//                          Method toString
	// ----------------------------------------------------------------------------------------
	
	public String toString()
	{
		return "MCL_AppAdvisorldap, _sMCL_Name=" + _sMCL_Name + "\n";
	}
}
