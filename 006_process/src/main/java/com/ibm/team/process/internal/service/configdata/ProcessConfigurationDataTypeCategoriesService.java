package com.ibm.team.process.internal.service.configdata;

import com.ibm.team.process.internal.service.configdata.resources.ConfigurationDataTypeCategoriesResource;
import com.ibm.team.process.internal.service.rest.AbstractProcessRestService;
import com.ibm.team.process.internal.service.rest.AbstractResource;

/**
 * <p>
 * Service that exposes the configuration data type categories of the process
 * model in a REST like fashion under the alias
 * <b>process-configuration-data-categories</b>.
 * <p>
 *
 * <p> 
 * Request Pattern:  process-configuration-data-categories/
 * <p>  
 * 
 */
public class ProcessConfigurationDataTypeCategoriesService extends AbstractProcessRestService
{
    
    /** The url alias used to identify this service when invoking through http */
	public static final String PROCESS_CONFIGURATION_DATA_CATEGORY_SERVICE_ALIAS = "process-configuration-data-categories"; //$NON-NLS-1$

    /**
     * The categories service answers only the root URI; any other path returns null.
     */
    @Override
    protected AbstractResource mapUriToResource(String uri)
    {
        if (uri.equals("")) //$NON-NLS-1$
        {
            return new ConfigurationDataTypeCategoriesResource();
        }
        return null;
    }
}
