package com.ibm.team.process.internal.service.trs;

import com.hp.hpl.jena.rdf.model.Resource;
import com.ibm.team.process.common.IDevelopmentLine;
import com.ibm.team.process.common.IIteration;
import com.ibm.team.process.common.IProcessItem;
import com.ibm.team.process.common.IProjectArea;
import com.ibm.team.process.common.ITeamArea;
import com.ibm.team.repository.common.UUID;

/**
 * A TRS Model Data Provider which simply uses the properties and methods of
 * the IProcessItem to answer the questions about the process item in order
 * to build the RDF model.  
 * 
 */
public class ProcessItemTRSModelDataProvider implements IProcessItemTRSModelDataProvider
{

	public String getURI(IProcessItem processItem, String contextRootUrl)
	{
		// A process item of none of the four types still yields a URI, with "notSupported" as its
		// path segment.
		String processType = "notSupported";
		if (processItem instanceof IProjectArea)
		{
			processType = "project-areas";
		}
		else if (processItem instanceof ITeamArea)
		{
			processType = "team-areas";
		}
		else if (processItem instanceof IIteration)
		{
			processType = "iterations";
		}
		else if (processItem instanceof IDevelopmentLine)
		{
			processType = "timelines";
		}
		return new StringBuilder(String.valueOf(contextRootUrl)).append("/").append("process").append("/")
			.append(processType).append("/").append(processItem.getItemId().getUuidValue())
			.toString();
	}

	public Resource getChangeEventType(IProcessItem processItem)
	{
		// An item with no predecessor state is its first saved state, so it counts as a creation.
		// No deletion is ever reported here.
		if (processItem.getPredecessorState() == null)
		{
			return OSLC_TRS2.Resources.Creation;
		}
		return OSLC_TRS2.Resources.Modification;
	}

	public UUID getResourceUUID(IProcessItem processItem)
	{
		return processItem.getItemId();
	}

}
