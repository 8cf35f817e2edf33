package com.ibm.internet.nd.metriccollector;

/**
 * Advisor for POP3 servers. Reads the greeting, optionally parses a "load=[n]" value from it, then
 * quits.
 */
public class MCL_AppAdvisorpop3 extends MCL_AppAdvisor
	implements ADV_Interface {
	
	// -------------------------------------------------------------------
	//                             Constants
	// -------------------------------------------------------------------
	
	public static final String MCL_ADV_POP3_NAME				= "pop3";
	
	static final String ADV_POP3_QUIT                   = "quit\r\n";  

	// ------------------------------------------------------------------- 
	// Constants used for extraction of load value.
	// ------------------------------------------------------------------- 
	static final String PXY_ADV_LOAD_PREFIX = "load=[";
	static final String PXY_ADV_LOAD_SUFFIX = "]";

	
	// -----------------------------------------------------------------------------------------
	//                             Constructors
	// -----------------------------------------------------------------------------------------
	
	public MCL_AppAdvisorpop3()
	{
		super(" Version: 08.00.00.9 - 05/31/2014-15:05:12-CDT", 
				false);
		_sMCL_Name = MCL_ADV_POP3_NAME;
	}
	
	// ----------------------------------------------------------------------------------------
	//                          Method ADV_AdvisorInitialize
	// ----------------------------------------------------------------------------------------
	
	@Override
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
		return 22;
	}
	
	// ----------------------------------------------------------------------------------------
	//                           Method getLoad
	// ----------------------------------------------------------------------------------------

	@Override
	public int getLoad(int iTimeOut)
	{
		if(logLevel(5))
			log ("MCL_AppAdvisorpop3.getLoad(" + iTimeOut + ").\n" );
		
		// Stays -1 unless the greeting receive succeeds.
		int iRet = -1;
		int iLoad = 0;
		int iSend = -1;
		int iRcv  = -1;
		StringBuffer sbData = new StringBuffer("");

		// Initiate dialog with server and take result of receive operation
		// as the agent value that gets returned.

		iRcv = super.receive(sbData);
		
		if (iRcv >= 0) {
			iRet = 0;
			
			// Extract load value from data received.
			
			// Following code examines received data for Proxy Load Value. If present, 
			// load is extracted. If found and extracted, the found value is returned.
			
			String sData = sbData.toString();
			int iLv = 0;

			// Find first instance of load preamble and suffix. Prefix denotes start of 
			// load value; suffix the end (and start of other data).
			int iStart = sData.indexOf(PXY_ADV_LOAD_PREFIX);

			// Only the first "load=[" is considered.
			if(iStart != -1) { // Found prefix
				// Position search index at end of specified prefix.
				iStart+=PXY_ADV_LOAD_PREFIX.length();

				// The "]" search begins after the prefix.
				int iEnd   = sData.indexOf(PXY_ADV_LOAD_SUFFIX, iStart);
						
				if(iEnd != -1) {
					// Found suffix, so, found legal prefix-suffix pair with sub-string
					// between them.
					String sLoad = sData.substring(iStart, iEnd);
					// Is value valid integer?
					try {
						// Throws exception if input string won't format to numeric.
						iLv = Integer.parseInt(sLoad);
						// Loads are clamped to 10..10000. For example, 0 becomes 10 and 12345
						// becomes 10000.
						if((iLv >= 10) && (iLv <= 10000)) {
							// Do nothing
						}
						else if((iLv < 10)) {
							iLv = 10;
						}
                        // Target load is greater than 10000, set load value to 10000
						else if (iLv > 10000) {
							iLv = 10000;
						}
						if(logLevel(5))
							log("MCL_AppAdvisorpop3.getLoad() Extracted load from server, returning iLoad=" + iLv + ".\n");
						// A clamped load is at least 10, so it stays distinct from the
						// plain-success value 0 and the failure value -1.
						iRet = iLv;
					}
					catch(java.lang.NumberFormatException nfe)
					{
						// On a non-numeric value, iRet keeps 0 because the greeting was still
						// received.
						if(logLevel(5))
							log("MCL_AppAdvisorpop3.getLoad() Invalidly formatted load value, returning iLoad=" + iRet + ".\n");
					} // catch
				}
			}
		}
		// Quit is sent even when the greeting receive failed.
		iSend = super.send(ADV_POP3_QUIT);
		if (-1 !=  iRet ) {
			iRcv  = super.receive(sbData);
		}
		// The extra read runs only while the previous receive did not return -1.
		if (-1 != iRcv) {
			iRcv = super.receive(sbData);
		}
        if(logLevel(5))
           	log("MCL_AppAdvisorpop3.getLoad() returning load of " + iRet + ".\n" );
		return (iRet);
	}

	
	// ----------------------------------------------------------------------------------------
	//                          Method toString
	// ----------------------------------------------------------------------------------------
	
	public String toString()
	{
		return "MCL_AppAdvisorpop3\n";
	}
}
