package com.ibm.internet.nd.metriccollector;

/**
 * Advisor for IMAP servers. Reads the greeting, optionally parses a "load=[n]" value from it, then
 * logs out.
 */
public class MCL_AppAdvisorimap extends MCL_AppAdvisor
	implements ADV_Interface {
	
	// -------------------------------------------------------------------
	//                             Constants
	// -------------------------------------------------------------------
	
	public static final String MCL_ADV_IMAP_NAME				= "imap";
	
	static final long  ADV_IMAP_SOCK_OPEN_TIMEOUT_MS	= 1000;
	static final String ADV_IMAP_QUIT                   = "1 logout\r\n";
	
	// ------------------------------------------------------------------- 
	// Constants used for extraction of load value.
	// ------------------------------------------------------------------- 
	static final String PXY_ADV_LOAD_PREFIX = "load=[";
	static final String PXY_ADV_LOAD_SUFFIX = "]";
	
		
	// -----------------------------------------------------------------------------------------
	//                                   Constructors
	// -----------------------------------------------------------------------------------------
	
	public MCL_AppAdvisorimap()
	{
		super(" Version: 08.00.00.9 - 05/31/2014-15:05:12-CDT", 
				false);

		_sMCL_Name = MCL_ADV_IMAP_NAME;
	}
	
	// ----------------------------------------------------------------------------------------
	//                          Method ADV_AdvisorInitialize
	// ----------------------------------------------------------------------------------------
	
	public void  ADV_AdvisorInitialize()
	{
		// Nothing to do, yet.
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
			log ("MCL_AppAdvisorimap.getLoad(" + iTimeOut + ").\n" );
		
		// Stays -1 unless the first receive succeeds, so -1 marks a failed probe and 0 a plain
		// success.
		int iRet = -1;
		int iLoad = 0;
		int iSend = -1;
		int iRcv  = -1;
		StringBuffer sbData = new StringBuffer("");

		// Initiate dialog with server and take result of receive operation
		// as the agent value that gets returned.

		iRcv = super.receive(sbData);
		
		// Only a successful greeting receive is parsed for a load value. A failed receive still
		// falls through to the logout below.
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

			// Only the first "load=[" is used. Later occurrences are ignored.
			if(iStart != -1) { // Found prefix
				// Position search index at end of specified prefix.
				iStart+=PXY_ADV_LOAD_PREFIX.length();

				// The search for "]" starts after the prefix, so a "]" earlier in the data cannot
				// end the value.
				int iEnd   = sData.indexOf(PXY_ADV_LOAD_SUFFIX, iStart);
						
				if(iEnd != -1) {
					// Found suffix, so, found legal prefix-suffix pair with sub-string
					// between them.
					String sLoad = sData.substring(iStart, iEnd);
					// Is value valid integer?
					try {
						// Throws exception if input string won't format to numeric.
						iLv = Integer.parseInt(sLoad);
						// Parsed loads are clamped to 10..10000. For example, 3 becomes 10, 250
						// stays 250, and 20000 becomes 10000.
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
							log("MCL_AppAdvisorimap: Extracted load from server, returning iLoad=" + iLv + "\n");
						// A clamped load is at least 10, so it can never be mistaken for the
						// failure value -1 or the plain-success value 0.
						iRet = iLv;
					}
					catch(java.lang.NumberFormatException nfe)
					{
						if(logLevel(5))
							log("MCL_AppAdvisorimap: Invalidly formatted load value, returning iLoad=" + iRet + "\n");
					} // catch
				}
			}
		}
		// Logout is sent even when the greeting receive failed.
		iSend = super.send(ADV_IMAP_QUIT);
		// The reply to logout is read only when the greeting arrived, since iRet is no longer -1
		// after that.
		if (-1 !=  iRet ) {
			iRcv  = super.receive(sbData);
		}
		// A second read drains any further reply. It is skipped when the last receive returned -1.
		if (-1 != iRcv) {
			iRcv = super.receive(sbData);
		}
		if(logLevel(5))
			log("MCL_AppAdvisorimap.getLoad() returning load of " + iRet + ".\n" );
		return (iRet);
	}

	
	// ----------------------------------------------------------------------------------------
	//                          Method toString
	// ----------------------------------------------------------------------------------------
	
	public String toString()
	{
		return "MCL_AppAdvisorimap\n";
	}
}
