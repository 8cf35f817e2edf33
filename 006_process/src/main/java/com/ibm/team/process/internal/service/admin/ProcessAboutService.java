/*
 * Answers every URI under its service alias with one shared, statically created about resource,
 * ignoring the admin path mapping it inherits.
 */
package com.ibm.team.process.internal.service.admin;

import com.ibm.team.process.internal.common.service.rest.IProcessAboutService;
import com.ibm.team.process.internal.service.admin.resources.ProcessAboutResource;
import com.ibm.team.process.internal.service.rest.AbstractResource;

public class ProcessAboutService extends ProcessAdminService implements IProcessAboutService {
    public static final String SERVICE_ALIAS = "process-about"; //$NON-NLS-1$
    
    private static final ProcessAboutResource fAboutResource= new ProcessAboutResource();

	@Override
	protected AbstractResource mapUriToResource(String uri) {
		return fAboutResource;
	}
}
