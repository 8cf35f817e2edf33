/*
 * Builds the HTML preview for a team area: the same head as the project preview, then the team's
 * timeline if the project's team hierarchy assigns one, then the members. The small and large
 * previews share doRespond and differ only in the size passed to appendMembers. Unlike the project
 * preview, a TeamRepositoryException from fetching the timeline is not caught here, so it
 * propagates out of doRespond and no page is written.
 */
package com.ibm.team.process.internal.service.compactrendering;

import com.ibm.team.process.common.IDevelopmentLine;
import com.ibm.team.process.common.IDevelopmentLineHandle;
import com.ibm.team.process.common.IProjectArea;
import com.ibm.team.process.common.ITeamArea;
import com.ibm.team.process.common.ITeamAreaHierarchy;
import com.ibm.team.process.internal.common.NLS;
import com.ibm.team.process.internal.service.rest.IServiceContext;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.service.IRepositoryItemService;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Implement the compact rendering for team area in HTML.
 */
public class TeamAreaCompactRendering extends AbstractProcessAreaCompactRendering {
	
	private ITeamArea fTeamArea;
	/**
	 * The team's development line is looked up through this project's team area hierarchy, so this
	 * must be the project that owns fTeamArea.
	 */
	private IProjectArea fProjectArea;
	
	public TeamAreaCompactRendering(ITeamArea teamArea, IProjectArea projectArea, IServiceContext context, HttpServletRequest request, HttpServletResponse response) {
		super(context, request, response);
		fTeamArea= teamArea;
		fProjectArea = projectArea;
	}
	
	@Override
	protected void doRespondWithSmallPreview() throws TeamRepositoryException {
		doRespond(CompactRenderingUtil.PreviewSize.SMALL_PREVIEW);
	}
	
	@Override
	protected void doRespondWithLargePreview() throws TeamRepositoryException {
		doRespond(CompactRenderingUtil.PreviewSize.LARGE_PREVIEW);
	}
	
	/**
	 * Sets the header and status, then builds the page in memory before writing it.
	 */
	private void doRespond(CompactRenderingUtil.PreviewSize previewSize) throws TeamRepositoryException {
		try {
			fResponse.addHeader("Content-Type", "text/html"); //$NON-NLS-1$ //$NON-NLS-2$
			fResponse.setStatus(HttpServletResponse.SC_OK);
	
			StringBuffer html= new StringBuffer("<html>"); //$NON-NLS-1$
			html.append("<head>"); //$NON-NLS-1$
			
			appendCommonStyles(fContext.getTeamRepositoryURL(), html);
			appendCSS(html);
			appendResizeHandler(fContext.getTeamRepositoryURL(), html);
			appendBidiScript(fContext.getTeamRepositoryURL(), html);
			html.append("</head>"); //$NON-NLS-1$
			html.append("<body onLoad=\"jazz.app.iframeI18n.updateBidiStyles();handleSize()\"><div>"); //$NON-NLS-1$
			
			ITeamAreaHierarchy hierarchy = fProjectArea.getTeamAreaHierarchy();
            // A null handle means the hierarchy assigns the team no development line, so the
            // timeline section is left out.
            IDevelopmentLineHandle devLineHandle = hierarchy.getDevelopmentLine(fTeamArea);
            if (devLineHandle != null) {
                IDevelopmentLine timeline = (IDevelopmentLine) ((IRepositoryItemService)fContext.getPeerService(IRepositoryItemService.class))
                    .fetchItem(devLineHandle, IRepositoryItemService.COMPLETE);
                appendTimeline(html, timeline);
            }
			
			appendMembers(html, fTeamArea, previewSize);
	
			html.append("</div></body>"); //$NON-NLS-1$
			html.append("</html>"); //$NON-NLS-1$
			
			writeResponse(html);
	
		} catch (IOException exception) {
			// Reuses the project preview's message key for the IOException text.
			throw new TeamRepositoryException(NLS.bind(Messages.getClientString("ProjectAreaCompactRendering_0"), exception.getLocalizedMessage())); //$NON-NLS-1$
		}
	}

	@Override
	protected String getTimelineIntro() {
		// Supplies the team-specific timeline intro text from the message catalog.
		return Messages.getClientString("TeamAreaCompactRendering_0"); //$NON-NLS-1$
	}
}
