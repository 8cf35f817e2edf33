/*
 * Carries one page of change events, the timestamp used when building that page's URLs, and
 * whether an older page exists to link as trs:previous.
 */
package com.ibm.team.process.internal.service.trs;

public class TRSProcessItemChangeSet
{

	private TRSProcessItemChange[] changes;
	
	private long timestamp;
	
	private boolean hasPreviousPage;
	
	/**
	 * Constructor which sets the fields
	 * @param changes
	 * @param timestamp
	 * @param hasPreviousPage
	 */
	public TRSProcessItemChangeSet(TRSProcessItemChange[] changes, 
		long timestamp, boolean hasPreviousPage)
	{
		this.changes = changes;

		this.timestamp = timestamp;

		this.hasPreviousPage = hasPreviousPage;
	}
	
	public TRSProcessItemChange[] getChanges()
	{
		// Returns the held array itself rather than a copy, so changes made by a caller show
		// through.
		return changes;
	}

	public boolean hasPreviousPage()
	{
		return hasPreviousPage;
	}

	public long getTimestamp()
	{
		return timestamp;
	}
	

}
