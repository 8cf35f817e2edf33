/*
 * Serves a gadget specification document as XML and leaves the gadget-specific parts to
 * subclasses. get builds module preferences that require the "dynamic-height" and "rpc" features.
 * It then asks the subclass for an optional user preference and for the gadget URL, both derived
 * from the request's team repository URL, and writes the result with status 200.
 */
package com.ibm.team.process.internal.service.events.gadgets.resources;

import com.ibm.team.process.internal.common.rest.representations.event.gadgets.GadgetSpecificationRepresentation;
import com.ibm.team.process.internal.common.rest.representations.event.gadgets.ModulePrefsRepresentation;
import com.ibm.team.process.internal.common.rest.representations.event.gadgets.UserPrefRepresentation;
import com.ibm.team.process.internal.service.rest.IRestServiceContext;
import com.ibm.team.process.internal.service.rest.Resource;
import com.ibm.team.repository.common.TeamRepositoryException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public abstract class BaseGadgetSpecificationResource extends Resource {

	/**
	 * Returns the user preference to embed, or null to leave the specification without one. The
	 * request is passed in so implementations can read query parameters.
	 */
	public abstract UserPrefRepresentation getUserPref(HttpServletRequest request, String requestTeamrepositoryUrl);

	public abstract String getGadgetURL(String requestTeamrepositoryUrl);

	@Override
	public void get(String relativeUri, HttpServletRequest request, HttpServletResponse response, IRestServiceContext context) throws TeamRepositoryException {
		GadgetSpecificationRepresentation rep = new GadgetSpecificationRepresentation();

		ModulePrefsRepresentation.RequireFeatureRepresentation[] requiredFeatures = new ModulePrefsRepresentation.RequireFeatureRepresentation[2];
		requiredFeatures[0] = new ModulePrefsRepresentation.RequireFeatureRepresentation();
		requiredFeatures[0].feature = "dynamic-height";
		requiredFeatures[1] = new ModulePrefsRepresentation.RequireFeatureRepresentation();
		requiredFeatures[1].feature = "rpc";
		rep.modulePrefs = new ModulePrefsRepresentation();
		rep.modulePrefs.requires = requiredFeatures;

		// This URL is read once and passed to both subclass hooks, so the preference default and
		// the content link are built from the same repository URL.
		String requestTeamrepositoryUrl = context.getRequestTeamRepositoryURL();
		
		UserPrefRepresentation userPref = getUserPref(request, requestTeamrepositoryUrl);
		if (userPref != null) {
			rep.userPref = userPref;
		}
		
		GadgetSpecificationRepresentation.ContentRepresentation content = new GadgetSpecificationRepresentation.ContentRepresentation();
		// The content element refers to the gadget by URL in the default view and carries no
		// inline markup.
		content.type = "href";
		content.view="default";
		content.href = getGadgetURL(requestTeamrepositoryUrl);
		rep.content = content;

		response.setStatus(HttpServletResponse.SC_OK);
		writeXmlResponse(response, rep.toXmlString());
	}

}
