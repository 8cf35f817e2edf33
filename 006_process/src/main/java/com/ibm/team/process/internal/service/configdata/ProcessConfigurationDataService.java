package com.ibm.team.process.internal.service.configdata;

import com.ibm.team.process.internal.service.configdata.resources.ConfigurationDataInstanceResource;
import com.ibm.team.process.internal.service.configdata.resources.ConfigurationDataInstancesResource;
import com.ibm.team.process.internal.service.configdata.resources.ConfigurationDataTypeResource;
import com.ibm.team.process.internal.service.configdata.resources.ConfigurationDataTypesResource;
import com.ibm.team.process.internal.service.rest.AbstractProcessRestService;
import com.ibm.team.process.internal.service.rest.AbstractResource;

/**
 * <p>
 * Service that exposes the configuration data of the process model in a
 * REST like fashion under the alias <b>process-configuration-data</b>.
 * <p>
 * <p>
 * Request Pattern: process-configuration-data/
 * <p>
 * Request Pattern: process-configuration-data/
 * {configurationDataid}/instances with parameter context={contextUUID}
 * <p>
 * 
 */
public class ProcessConfigurationDataService extends AbstractProcessRestService
{

	/** The url alias used to identify this service when invoking through http */
	public static final String PROCESS_CONFIGURATION_DATA_SERVICE_ALIAS = "process-configuration-data"; //$NON-NLS-1$

	/**
	 * Routes a URI relative to the service alias. An empty URI lists the configuration data types.
	 * Otherwise the slash-separated segments are tested in order: "instances" alone, then a type
	 * id, then "{id}/instances". Anything unmatched returns null.
	 */
	@Override
	protected AbstractResource mapUriToResource(String uri)
	{
		if (uri.equals("")) //$NON-NLS-1$
		{
			return new ConfigurationDataTypesResource();
		}

		// Example: "abc/instances" splits into ["abc", "instances"] and matches the instance
		// resource. "instances" alone matches the instances list.
		String[] uriSegments = uri.split("/"); //$NON-NLS-1$
		// Order matters: the single "instances" segment has to be tested before the type check,
		// which might also accept a single segment.
		if (ConfigurationDataInstancesResource.isResource(uriSegments))
		{
			return new ConfigurationDataInstancesResource();
		}
		else if (ConfigurationDataTypeResource.isResource(uriSegments)) 
		{
			return new ConfigurationDataTypeResource();
		}
		else if (ConfigurationDataInstanceResource.isResource(uriSegments)) 
		{
			return new ConfigurationDataInstanceResource();
		}

		return null;
	}
}
