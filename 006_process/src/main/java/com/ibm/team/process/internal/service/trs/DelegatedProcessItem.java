/*
 * Pairs a process item with the TRS model data provider that describes it. Each getter passes the
 * held item to that provider, so callers get its URI, change event type and resource UUID without
 * knowing which provider applies.
 */
package com.ibm.team.process.internal.service.trs;

import com.hp.hpl.jena.rdf.model.Resource;
import com.ibm.team.process.common.IProcessItem;
import com.ibm.team.repository.common.UUID;

/**
 * A holder for a process item that also delegates to the provided 
 * TRS model data provider.
 * 
 */
public class DelegatedProcessItem
{
	private IProcessItem fProcessItem;

	private IProcessItemTRSModelDataProvider fTRSModelDataProvider;

	public DelegatedProcessItem(IProcessItem processItem, IProcessItemTRSModelDataProvider trsModelDataProvider)
	{
		fProcessItem = processItem;
		fTRSModelDataProvider = trsModelDataProvider;
	}

	public IProcessItem getProcessItem()
	{
		return fProcessItem;
	}

	/**
	 * contextRootUrl is passed on unchanged, and the provider alone decides the shape of the URI.
	 */
	public String getURI(String contextRootUrl)
	{
		return fTRSModelDataProvider.getURI(fProcessItem, contextRootUrl);
	}

	public Resource getChangeEventType()
	{
		return fTRSModelDataProvider.getChangeEventType(fProcessItem);
	}

	public UUID getResourceUUID()
	{
		return fTRSModelDataProvider.getResourceUUID(fProcessItem);
	}

}
