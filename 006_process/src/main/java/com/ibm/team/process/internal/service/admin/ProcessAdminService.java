/*
 * Maps a process REST request's service-relative URI to a new resource handler, or to null when
 * nothing matches. The URI is split on "/", and each handler's static isResource check decides by
 * those segments. Checks run in a fixed order and the first match wins. Moving a check can
 * therefore change which handler serves a URI.
 */
package com.ibm.team.process.internal.service.admin;

import com.ibm.team.process.internal.service.admin.resources.AdminResource;
import com.ibm.team.process.internal.service.admin.resources.AdminsResource;
import com.ibm.team.process.internal.service.admin.resources.HistoryDetailResource;
import com.ibm.team.process.internal.service.admin.resources.HistoryResource;
import com.ibm.team.process.internal.service.admin.resources.IterationResource;
import com.ibm.team.process.internal.service.admin.resources.IterationsResource;
import com.ibm.team.process.internal.service.admin.resources.MemberResource;
import com.ibm.team.process.internal.service.admin.resources.MembersResource;
import com.ibm.team.process.internal.service.admin.resources.ProcessDefinitionProvidersResource;
import com.ibm.team.process.internal.service.admin.resources.ProcessImagesResource;
import com.ibm.team.process.internal.service.admin.resources.ProjectAdminsResource;
import com.ibm.team.process.internal.service.admin.resources.ProjectAreaProcessSpecificationResource;
import com.ibm.team.process.internal.service.admin.resources.ProjectAreaResource;
import com.ibm.team.process.internal.service.admin.resources.ProjectAreasResource;
import com.ibm.team.process.internal.service.admin.resources.ReadAccessListResource;
import com.ibm.team.process.internal.service.admin.resources.RemoteProcessConsumersResource;
import com.ibm.team.process.internal.service.admin.resources.RoleAssignmentResource;
import com.ibm.team.process.internal.service.admin.resources.RoleAssignmentsResource;
import com.ibm.team.process.internal.service.admin.resources.RoleResource;
import com.ibm.team.process.internal.service.admin.resources.RolesResource;
import com.ibm.team.process.internal.service.admin.resources.ServiceProviderLinkResource;
import com.ibm.team.process.internal.service.admin.resources.ServiceProviderLinksResource;
import com.ibm.team.process.internal.service.admin.resources.TeamAreaProcessCustomizationResource;
import com.ibm.team.process.internal.service.admin.resources.TeamAreaResource;
import com.ibm.team.process.internal.service.admin.resources.TeamAreasResource;
import com.ibm.team.process.internal.service.admin.resources.TemplateProcessSpecificationResource;
import com.ibm.team.process.internal.service.admin.resources.TemplateResource;
import com.ibm.team.process.internal.service.admin.resources.TemplatesResource;
import com.ibm.team.process.internal.service.admin.resources.TimelineResource;
import com.ibm.team.process.internal.service.admin.resources.TimelinesResource;
import com.ibm.team.process.internal.service.rest.AbstractProcessRestService;
import com.ibm.team.process.internal.service.rest.AbstractResource;

public class ProcessAdminService extends AbstractProcessRestService {
    public static final String PROCESS_SERVICE_ALIAS = "process"; //$NON-NLS-1$

	/**
	 * A new resource instance is created per call, so handlers hold no state between requests.
	 */
	@Override
	protected AbstractResource mapUriToResource(String uri) {
		// uri is relative to service, without leading slash
		String[] segments = uri.split("/");  //$NON-NLS-1$
		// The bare collection is matched exactly. "project-areas/" splits to one segment, misses
		// the length-two test and reaches only the isResource checks.
		if (uri.equals("project-areas")) { //$NON-NLS-1$
			return new ProjectAreasResource();
		}
		if (uri.startsWith("project-areas/")) { //$NON-NLS-1$
			// Exactly two segments, e.g. "project-areas/abc" giving ["project-areas","abc"],
			// always means one project area. The ProcessDefinitionProvidersResource exclusion
			// keeps provider URIs from being taken here before their own check near the end.
			if ((segments.length == 2 || ProjectAreaResource.isResource(segments))
					&& !ProcessDefinitionProvidersResource.isResource(segments)) {
				return new ProjectAreaResource();
			}
			// The remaining checks depend on the segment patterns each resource recognises.
			// Singular and plural forms are tried in list order.
			if (ServiceProviderLinksResource.isResource(segments)) {
				return new ServiceProviderLinksResource();
			}
			if (ServiceProviderLinkResource.isResource(segments)) {
				return new ServiceProviderLinkResource();
			}
			if (RolesResource.isResource(segments)) {
				return new RolesResource();
			}
			if (RoleResource.isResource(segments)) {
				return new RoleResource();
			}
			if (MembersResource.isResource(segments)) {
				return new MembersResource();
			}
			if (MemberResource.isResource(segments)) {
				return new MemberResource();
			}
			if (AdminsResource.isResource(segments)) {
				return new AdminsResource();
			}
			if (AdminResource.isResource(segments)) {
				return new AdminResource();
			}
			if (RoleAssignmentsResource.isResource(segments)) {
				return new RoleAssignmentsResource();
			}
			if (RoleAssignmentResource.isResource(segments)) {
				return new RoleAssignmentResource();
			}
			if (TeamAreasResource.isResource(segments)) {
				return new TeamAreasResource();
			}
			if (TeamAreaResource.isResource(segments)) {
				return new TeamAreaResource();
			}
			if(ReadAccessListResource.isResource(segments)){
				return new ReadAccessListResource();
			}
			if(ProjectAdminsResource.isResource(segments)){
				return new ProjectAdminsResource();
			}
			if(TimelinesResource.isResource(segments)){
				return new TimelinesResource();
			}
			if (TimelineResource.isResource(segments)) {
				return new TimelineResource();
			}
			if(IterationsResource.isResource(segments)){
				return new IterationsResource();
			}
			if (IterationResource.isResource(segments)) {
				return new IterationResource();
			}
			if (ProcessDefinitionProvidersResource.isResource(segments)) {
				return new ProcessDefinitionProvidersResource();
			}
			if (RemoteProcessConsumersResource.isResource(segments)) {
				return new RemoteProcessConsumersResource();
			}
			if (ProjectAreaProcessSpecificationResource.isResource(segments)) {
				return new ProjectAreaProcessSpecificationResource();
			}
			if (TeamAreaProcessCustomizationResource.isResource(segments)) {
				return new TeamAreaProcessCustomizationResource();
			}
			if (HistoryResource.isResource(segments)) {
				return new HistoryResource();
			}
			if (HistoryDetailResource.isResource(segments)) {
				return new HistoryDetailResource();
			}
		} else if (uri.startsWith("team-areas/")) { //$NON-NLS-1$
			// Under team-areas, timelines and iterations, a two-segment URI is the single item.
			// Deeper paths reach the item resource only if its isResource accepts them, otherwise
			// null.
			if (segments.length == 2 || TeamAreaResource.isResource(segments)) {
				return new TeamAreaResource();
			}
		} else if (uri.startsWith("timelines/")) { //$NON-NLS-1$
			if (segments.length == 2 || TimelineResource.isResource(segments)) {
				return new TimelineResource();
			}
		} else if (uri.startsWith("iterations/")) { //$NON-NLS-1$
			if (segments.length == 2 || IterationResource.isResource(segments)) {
				return new IterationResource();
			}
        } else if (uri.equals("templates") || uri.equals("templates/predefined")) { //$NON-NLS-1$
            // "templates/predefined" must be caught here. The "templates/" branch below would
            // treat its two segments as a single template.
            return new TemplatesResource();
        } else if (uri.startsWith("templates/")) { //$NON-NLS-1$
            if (segments.length == 2) {
                return new TemplateResource();
            } else if (TemplateProcessSpecificationResource.isResource(segments)) {
                // Deeper template paths go only to the process specification resource; any other
                // depth falls through to null.
                return new TemplateProcessSpecificationResource();
            }
        } else if (ProcessImagesResource.isResource(segments)) {
            // Checked only when no known prefix matched, so image URIs under project-areas or
            // templates never reach it.
            return new ProcessImagesResource();
		}
		
		// Unmatched URIs, including unrecognised paths under a known prefix, return null.
		return null;
	}
}
