package com.ibm.internet.nd.metriccollector;

import com.ibm.internet.nd.common.CMNByteArrayWrapper;
import com.ibm.internet.nd.server.SRV_ConfigServer;

/**
 * Advisor for SSL/TLS servers. Sends a fixed SSLv2-format client hello and treats any reply as
 * success.
 */
public class MCL_AppAdvisorssl extends MCL_AppAdvisor
	implements ADV_Interface {
	
	// -------------------------------------------------------------------
	//                             Constants
	// -------------------------------------------------------------------
	
	public static final String MCL_ADV_SSL_NAME				= "ssl";
	public static final byte[] abClientHello =
	{
		// The first 2 byte indicate length of the following bytes.
		(byte)0x80,    0x1C, // High bit set marks a two-byte SSLv2 record header, length 28.

		0x01,    0x03,    0x00,    0x00,    0x03,    0x00,    0x00,    0x00,
		0x10,    0x00,    0x00,    0x03,    0x1A,    (byte)0xFC,    (byte)0xE5,    0x20,
		(byte)0xFD,    0x3A,    0x3C,    0x18,    (byte)0xAB,    0x67,    (byte)0xB0,    0x52,
		(byte)0xB1,    0x1D,    0x55,    0x44
	};
	
		
	// -----------------------------------------------------------------------------------------
	//                                   Constructors
	// -----------------------------------------------------------------------------------------
	
	public MCL_AppAdvisorssl()
	{
		super(" Version: 08.00.00.9 - 05/31/2014-15:05:12-CDT", 
				false);
		_sMCL_Name = MCL_ADV_SSL_NAME;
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
		return 18;
	}
	
	// ----------------------------------------------------------------------------------------
	//                           Method getLoad
	// ----------------------------------------------------------------------------------------

	@Override
	public int getLoad(int iTimeOut)
	{
		if(logLevel(5))
			log ("MCL_AppAdvisorssl.getLoad(" + iTimeOut + ").\n" );

		int iRet = -1;
		int iSend = -1;
		int iRcv  = -1;
		int iSock = super.getCurrentSocket();
		
		CMNByteArrayWrapper bw = new CMNByteArrayWrapper(abClientHello);
		
		// Sent as raw bytes, since the hello contains zero and high-bit bytes.
		iSend = SRV_ConfigServer.socketapi.sendBytes(iSock, bw);
		if(iSend >= 0)
		{
			StringBuffer sbResponse = new StringBuffer("");
			iRcv = super.receive(sbResponse);
			// Whatever the server replies with counts as up. The handshake is not continued.
			if(iRcv >= 0)
			{
				iRet = 0;  // We got some response to our request.  That's all we care about in this model.
			}
		}
        if(logLevel(5))
           	log("MCL_AppAdvisorssl.getLoad() returning load of " + iRet + ".\n" );
		return (iRet);
	}

	
	// ----------------------------------------------------------------------------------------
	//                          Method toString
	// ----------------------------------------------------------------------------------------
	
	public String toString()
	{
		return "MCL_AppAdvisorssl\n";
	}
}
