package com.ibm.team.process.internal.service.trs;

public class TRSProcessItemChange
{
	private final DelegatedProcessItem processItem;
	
	/**
	 * The order is -1 until setOrder is called. In getEventUrn, -1 + 1 = 0 is a multiple of 1000,
	 * so the order is left out.
	 */
	private long order = -1;
	
	
	public TRSProcessItemChange(DelegatedProcessItem processItem)
	{
		this.processItem = processItem;
	}

	public DelegatedProcessItem getProcessItem()
	{
		return processItem;
	}

	public long getOrder()
	{
		return order;
	}

	/**
	 * Sets the global order number of the change.
	 * @param globalOrder
	 */
	public void setOrder(long globalOrder)
	{
		this.order = globalOrder;
	}
}
