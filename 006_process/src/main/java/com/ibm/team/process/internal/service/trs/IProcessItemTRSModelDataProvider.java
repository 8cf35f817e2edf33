package com.ibm.team.process.internal.service.trs;

import com.hp.hpl.jena.rdf.model.Resource;
import com.ibm.team.process.common.IProcessItem;
import com.ibm.team.repository.common.UUID;

/**
 * A provider of data used by the TRS service in the creation of the RDF model elements
 * for a resource. 
 * 
 */
public interface IProcessItemTRSModelDataProvider
{
	/**
	 * The URI of the process item in the RDF Model.
	 */
	public String getURI(IProcessItem processItem, String contextRootUrl);
	
	/**
	 * The resource type of the change event in the change log that represents the process item change.
	 */
	public Resource getChangeEventType(IProcessItem processItem);
	
	/**
	 * The UUID of the resource that the process item represents 
	 */
	public UUID getResourceUUID(IProcessItem processItem);
	
}
