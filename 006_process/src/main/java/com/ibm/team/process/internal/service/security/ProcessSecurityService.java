/*
 * Routes requests under the process-security service to resource objects and resolves process-area
 * URLs to repository items. mapUriToResource matches the URI relative to the service root against
 * the segment constants. The resources it builds read these same constants back to publish their
 * own URLs, so renaming a segment changes both routing and the URLs clients are given.
 * getProcessArea is static; the role-assignment and operation-report resources call it to turn a
 * context parameter into a project or team area.
 */
package com.ibm.team.process.internal.service.security;

import com.ibm.team.process.common.IProcessArea;
import com.ibm.team.process.common.IProjectArea;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.process.common.ITeamArea;
import com.ibm.team.process.common.ITeamAreaHandle;
import com.ibm.team.process.internal.common.NLS;
import com.ibm.team.process.internal.service.rest.AbstractProcessRestService;
import com.ibm.team.process.internal.service.rest.AbstractResource;
import com.ibm.team.process.internal.service.rest.IServiceContext;
import com.ibm.team.process.internal.service.security.resources.OperationReportResource;
import com.ibm.team.process.internal.service.security.resources.OperationReportsResource;
import com.ibm.team.process.internal.service.security.resources.OperationsResource;
import com.ibm.team.process.internal.service.security.resources.ProcessSecurityResource;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.service.IRepositoryItemService;

public class ProcessSecurityService extends AbstractProcessRestService {

	public static final String SEGMENT_SECURITY_SERVICE_ROOT = "process-security";
	
	public static final String SEGMENT_OPERATIONS = "operations";

	public static final String SEGMENT_REPORT = "report";

	public static final String SEGMENT_OPERATION_REPORTS = "operation-reports";

	@Override
	protected AbstractResource mapUriToResource(final String uri) {
		// The split is done up front but used only by the report branch; an empty URI splits into
		// a single empty segment.
		String[] segments = uri.split("/"); //$NON-NLS-1$
		
		if (uri.equals("")) { //$NON-NLS-1$
			return new ProcessSecurityResource();
		} else if (uri.equals(SEGMENT_OPERATIONS)) {
			return new OperationsResource();
		} else if (uri.startsWith(SEGMENT_OPERATIONS) && (segments.length == 3)) {
			if (segments[2].equals(SEGMENT_REPORT)) {
				return new OperationReportResource();
			}
		} else if (uri.equals(SEGMENT_OPERATION_REPORTS)) {
			return new OperationReportsResource();
		}
		
		// default case, the URI was not handled
		return null;
	}

	/**
	 * Find the process area based on the given url that points to it.
	 * @param processAreaUrl
	 * @return The process area corresponding to the url
	 * @throws TeamRepositoryException
	 */
	public static IProcessArea getProcessArea(final String processAreaUrl, final IServiceContext context) throws TeamRepositoryException {
		// The marker must appear after at least one character, so a URL that begins with
		// /project-areas/ is rejected along with one that lacks it.
		int index = processAreaUrl.indexOf("/project-areas/");
		if (index > 0) {
			// Skipping the leading slash keeps split from producing an empty first segment:
			// .../project-areas/U1 gives [project-areas, U1]. A trailing slash adds no segment,
			// because split drops trailing empty strings. A URL whose fourth segment after the
			// marker is a team-area UUID gives four segments.
			String relativeUrl = processAreaUrl.substring(index + 1);
			String[] segments = relativeUrl.split("/");
			if (segments.length == 2) {					
				String uuid = segments[1];
				IProjectAreaHandle handle = (IProjectAreaHandle) IProjectArea.ITEM_TYPE.createItemHandle(UUID.valueOf(uuid), null);
				return (IProjectArea) ((IRepositoryItemService) context.getPeerService(IRepositoryItemService.class)).fetchItem(handle, IRepositoryItemService.COMPLETE);
			} else if (segments.length == 4) {
				String uuid = segments[3];
				ITeamAreaHandle handle = (ITeamAreaHandle) ITeamArea.ITEM_TYPE.createItemHandle(UUID.valueOf(uuid), null);
				return (ITeamArea) ((IRepositoryItemService) context.getPeerService(IRepositoryItemService.class)).fetchItem(handle, IRepositoryItemService.COMPLETE);							
			}
		} 
		// Every URL matching neither shape ends here, and it is encoded before it goes into the
		// message.
		throw new TeamRepositoryException(NLS.bind("Invalid process area specified: {0}", AbstractResource.encodeString(processAreaUrl)));
	}
}
