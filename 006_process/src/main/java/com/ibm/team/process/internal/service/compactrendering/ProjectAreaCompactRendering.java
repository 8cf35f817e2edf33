/*
 * Builds an HTML preview page for a project area and writes it to the servlet response. Both
 * preview entry points call doRespond, which appends the head styles and scripts into one
 * StringBuffer. It then appends, in this order, the timeline and current iteration, the process
 * provider, the template, the project links, the members and, for the large preview only, the root
 * team areas, before writing the buffer out. Most section helpers here catch their own
 * TeamRepositoryException and append a localized error text instead, so one failed fetch does not
 * stop the rest of the page. Items are fetched in full through the repository item service taken
 * from fContext, and the team and link lists are sorted with a Collator for the client locale.
 */
package com.ibm.team.process.internal.service.compactrendering;

import com.ibm.team.foundation.common.text.XMLString;
import com.ibm.team.process.common.IDevelopmentLine;
import com.ibm.team.process.common.IDevelopmentLineHandle;
import com.ibm.team.process.common.IIteration;
import com.ibm.team.process.common.IIterationHandle;
import com.ibm.team.process.common.IProcessAreaHandle;
import com.ibm.team.process.common.IProjectArea;
import com.ibm.team.process.common.IProjectLink;
import com.ibm.team.process.common.IProjectLinkHandle;
import com.ibm.team.process.common.ITeamArea;
import com.ibm.team.process.common.ITeamAreaHandle;
import com.ibm.team.process.internal.common.NLS;
import com.ibm.team.process.internal.common.ProcessArea;
import com.ibm.team.process.internal.common.ProjectArea;
import com.ibm.team.process.internal.common.links.LinkTypes;
import com.ibm.team.process.internal.service.rest.IRestServiceContext;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.service.IRepositoryItemService;

import java.io.IOException;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Implement the compact rendering for a project area in HTML.
 */
@SuppressWarnings("unchecked")
public class ProjectAreaCompactRendering extends AbstractProcessAreaCompactRendering {
	
	/**
	 * Opening of an anchor tag; appendLinks adds the escaped target URL and the closing quote
	 * after it.
	 */
	private static final String HREF = "<a href=\""; //$NON-NLS-1$
	/**
	 * Concatenated directly after fHostURL and before a name from getLinkImage, so it keeps both
	 * its leading and trailing slashes.
	 */
	private static final String IMAGES_PATH = "/web/com.ibm.team.process.web/ui/internal/admin/projects/images/"; //$NON-NLS-1$

	private IProjectArea fProjectArea;
	/**
	 * Repository URL read once in the constructor and used as the prefix for shared styles,
	 * scripts and link icon paths.
	 */
	private String fHostURL;
	
	public ProjectAreaCompactRendering(IProjectArea projectArea, IRestServiceContext context, HttpServletRequest request, HttpServletResponse response) {
		super(context, request, response);
		fHostURL= context.getTeamRepositoryURL();
		fProjectArea= projectArea;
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
	 * Sets the header and status, then builds the whole page in memory before writing it. The
	 * sections appear in the order of the calls below, so reordering them reorders the page.
	 */
	private void doRespond(CompactRenderingUtil.PreviewSize previewSize) throws TeamRepositoryException {
		try {
			fResponse.addHeader("Content-Type", "text/html"); //$NON-NLS-1$ //$NON-NLS-2$
			fResponse.setStatus(HttpServletResponse.SC_OK);
	
			StringBuffer html= new StringBuffer("<html>"); //$NON-NLS-1$
			html.append("<head>"); //$NON-NLS-1$

			appendCommonStyles(fHostURL, html);
			appendCSS(html);
			appendResizeHandler(fHostURL, html);
			appendBidiScript(fHostURL, html);
			html.append("</head>"); //$NON-NLS-1$
			html.append("<body onLoad=\"jazz.app.iframeI18n.updateBidiStyles();handleSize()\"><div>"); //$NON-NLS-1$
			
			appendStateInformation(html, fProjectArea);

			// Cast to the internal ProjectArea class to read the process provider handle; a null
			// handle means no provider section is rendered.
			ProjectArea thisProjectArea= (ProjectArea)fProjectArea;
			IProcessAreaHandle parentProcessAreaHandle=thisProjectArea.getProcessProvider();
			if(parentProcessAreaHandle!=null) {
				appendProcessProviderInformation(html, fProjectArea, parentProcessAreaHandle);
			}

			appendTemplateInformation(html, fProjectArea);

			appendLinks(html, fProjectArea);
			
			appendMembers(html, fProjectArea, previewSize);

			// Root team areas are listed only in the large preview; the small preview ends with
			// the members.
			if (CompactRenderingUtil.PreviewSize.LARGE_PREVIEW.equals(previewSize)) {
				appendTeams(html, fProjectArea);
			}

			html.append("</div></body>"); //$NON-NLS-1$
			html.append("</html>"); //$NON-NLS-1$
			
			writeResponse(html);
	
		} catch (IOException exception) {
			// Any IOException while building or writing the page is rethrown as a
			// TeamRepositoryException carrying the localized cause.
			throw new TeamRepositoryException(NLS.bind(Messages.getClientString("ProjectAreaCompactRendering_0"), exception.getLocalizedMessage())); //$NON-NLS-1$
		}
	}

    /**
     * Fetches the parent process area in full and shows its name under a heading. If the fetch
     * fails, a localized error text is appended in place of this section and the page continues.
     */
    private void appendProcessProviderInformation(StringBuffer html, IProjectArea projectArea, IProcessAreaHandle parentProcessAreaHandle) {
    	try {
	        ProcessArea parentProcessArea= (ProcessArea)((IRepositoryItemService)fContext.getPeerService(IRepositoryItemService.class)).fetchItem(parentProcessAreaHandle, IRepositoryItemService.COMPLETE);
	    	String processName= parentProcessArea.getName();
	    	html.append("<p class=\"intro j-h2\">"); //$NON-NLS-1$
			html.append(Messages.getClientString("AbstractProcessAreaCompactRendering_7")); //$NON-NLS-1$
			html.append("</p>"); //$NON-NLS-1$
	    	// Escaping turns markup characters in the name into entities, so they show as text
	    	// instead of being parsed as HTML.
	    	processName= XMLString.createFromPlainText(processName).getXMLText(); 
			html.append(processName);
		} catch (TeamRepositoryException exception) {
			html.append(NLS.bind(Messages.getClientString("ProjectAreaCompactRendering_22"), exception.getLocalizedMessage())); //$NON-NLS-1$
		}
    }

	/**
	 * Adds nothing, not even a heading, when the project has no links. Otherwise it sorts the
	 * links by their type label and then splits them into uses and provides groups, with the uses
	 * group printed first.
	 */
	private void appendLinks(StringBuffer html, IProjectArea projectArea) {
		IProjectLinkHandle[] projectLinkHandles= projectArea.getProjectLinks();
    	if (projectLinkHandles.length == 0) {
    		return;
    	}
    	
		try {
	        IItem[] links= fetchLinks(projectLinkHandles);
			// Arrays.asList is a fixed-size view over the fetched array; sorting works on it
			// because sort only sets elements and never adds or removes any.
			List sortLinks= Arrays.asList(links);
			Collections.sort(sortLinks, new Comparator() {
				@Override
				public int compare(Object link1, Object link2) {
					// A Collator for the client locale is obtained on each comparison, so labels
					// sort by locale rules rather than by raw character codes.
					Collator collator= Collator.getInstance(fClientLocale);
					return collator.compare(LinkTypes.getLinkTypeLabel(((IProjectLink)link1).getLinkType()), LinkTypes.getLinkTypeLabel(((IProjectLink)link2).getLinkType()));
				}
			});
		
			html.append("<p class=\"intro j-h2\">"); //$NON-NLS-1$
			html.append(Messages.getClientString("ProjectAreaCompactRendering_4")); //$NON-NLS-1$
			html.append("</p>"); //$NON-NLS-1$
			
			List usesLinks= new ArrayList();
			List providesLinks= new ArrayList();
			// The split keeps the order it reads in, so each group stays sorted by type label.
			for (Iterator iter= sortLinks.iterator(); iter.hasNext();) {
				Object link = iter.next();
				if (LinkTypes.isUsesLinkType(((IProjectLink)link).getLinkType())) {
					usesLinks.add(link);
				} else {
					providesLinks.add(link);
				}
			}

			appendLinks(usesLinks, html);			
			appendLinks(providesLinks, html);
		} catch (TeamRepositoryException exception) {
			html.append(NLS.bind(Messages.getClientString("ProjectAreaCompactRendering_5"), exception.getLocalizedMessage())); //$NON-NLS-1$
		}
	}

	/**
	 * Lists only the roots of the team area hierarchy, sorted by name; child teams are not
	 * rendered here.
	 */
	private void appendTeams(StringBuffer html, IProjectArea projectArea) {
		try {
			Set<ITeamAreaHandle> teamHandles = projectArea.getTeamAreaHierarchy().getRoots();
	        IItem[] teams= fetchTeams(teamHandles);
			List sortedTeams= Arrays.asList(teams);
			Collections.sort(sortedTeams, new Comparator() {
				@Override
				public int compare(Object team1, Object team2) {
					Collator collator= Collator.getInstance(fClientLocale);
					return collator.compare(((ITeamArea)team1).getName(), ((ITeamArea)team2).getName());
				}
			});
	
			// The fetch and sort still run on an empty set, but the heading and list are only
			// written when at least one root exists.
			if (!teamHandles.isEmpty()) {
				html.append("<p class=\"intro j-h2\">"); //$NON-NLS-1$
				html.append(Messages.getClientString("ProjectAreaCompactRendering_1")); //$NON-NLS-1$
				html.append("</p>"); //$NON-NLS-1$

				// An indent of 2 puts two non-breaking spaces before each team name.
				appendTeamAreas(sortedTeams, html, 2);
			}
		} catch (TeamRepositoryException exception) {
			html.append(NLS.bind(Messages.getClientString("ProjectAreaCompactRendering_2"), exception.getLocalizedMessage())); //$NON-NLS-1$
		}
	}
	
	/**
	 * Writes each team name on its own line, escaped and wrapped in a span. The name is preceded
	 * by indent non-breaking spaces, and zero or a negative indent adds none.
	 */
	private void appendTeamAreas(List teams, StringBuffer html, int indent) {
		for (Iterator iter= teams.iterator(); iter.hasNext();) {
			ITeamArea teamArea = (ITeamArea)iter.next();
			for (int i = 0; i < indent; i++) {
				html.append("&nbsp;"); //$NON-NLS-1$
			}
			html.append("<span class=\"btd\">"); //$NON-NLS-1$
			html.append(XMLString.createFromPlainText(teamArea.getName()).getXMLText());
			html.append("</span>"); //$NON-NLS-1$
			html.append("<br />"); //$NON-NLS-1$
		}
	}

	/**
	 * For each link, appends an optional icon and then an anchor to the escaped target URL with
	 * the escaped link label as its text. The anchor and the type label are bound into the uses or
	 * the provides message pattern, so it depends on the catalog where they appear in the
	 * sentence.
	 */
	private void appendLinks(List links, StringBuffer html) {
		for (Iterator iter= links.iterator(); iter.hasNext();) {
			IProjectLink projectLink = (IProjectLink)iter.next(); 
			String linkImageName= getLinkImage(projectLink);
			// Link types without a mapped icon still get their text line, just with no img tag.
			if (linkImageName != null) {
				html.append("<img class=\"rich-hover-project-link-image\" src=\""); //$NON-NLS-1$
				html.append(fHostURL + IMAGES_PATH);
				html.append(linkImageName);
				html.append("\">"); //$NON-NLS-1$			
			}
			String label= LinkTypes.getLinkTypeLabel(projectLink.getLinkType());
			StringBuffer targetLink = new StringBuffer();
			targetLink.append(HREF);
			targetLink.append(XMLString.createFromPlainText(projectLink.getTargetUrl()).getXMLText());
			// target="_top" opens the link in the top-level browsing context instead of inside the
			// frame that shows this preview.
			targetLink.append("\" target=\"_top\">"); //$NON-NLS-1$
			targetLink.append(XMLString.createFromPlainText(projectLink.getLabel()).getXMLText());
			targetLink.append("</a>"); //$NON-NLS-1$
			
			String linkHtml = null;
			if(LinkTypes.isUsesLinkType(projectLink.getLinkType())) {
				linkHtml= NLS.bind(Messages.getClientString("ProjectAreaCompactRendering_29"), new String[] {label, targetLink.toString()}); //$NON-NLS-1$
			} else {
				linkHtml= NLS.bind(Messages.getClientString("ProjectAreaCompactRendering_30"), new String[] {label, targetLink.toString()}); //$NON-NLS-1$
			}
			html.append(" " + linkHtml); //$NON-NLS-1$

			html.append("<br />"); //$NON-NLS-1$
		}
	}

	/**
	 * Maps a link type string to an icon file name by exact, case-sensitive comparison. Several
	 * types share icons; for example, "tracks" and "tracks-rm" both use tested_by_obj.gif. Any
	 * unlisted type returns null.
	 */
	private String getLinkImage(IProjectLink projectLink) {
		String linkImageName= null;
		String linkType= projectLink.getLinkType();
		if (linkType.equals("implements")) { //$NON-NLS-1$
			linkImageName= "implements_obj.gif"; //$NON-NLS-1$
		} else if (linkType.equals("implemented-by")) { //$NON-NLS-1$
			linkImageName= "implemented_by_obj.gif"; //$NON-NLS-1$
		} else if (linkType.equals("validates")) { //$NON-NLS-1$
			linkImageName= "verifies_obj.gif"; //$NON-NLS-1$
		} else if (linkType.equals("validated-by")) { //$NON-NLS-1$
			linkImageName= "verified_by_obj.gif"; //$NON-NLS-1$
		} else if (linkType.equals("tests")) { //$NON-NLS-1$
			linkImageName= "tests_obj.gif"; //$NON-NLS-1$
		} else if (linkType.equals("tested-by")) { //$NON-NLS-1$
			linkImageName= "tested_by_obj.gif"; //$NON-NLS-1$
		} else if (linkType.equals("related-to")) { //$NON-NLS-1$
			linkImageName= "related_to_obj.gif"; //$NON-NLS-1$
		} else if (linkType.equals("tracks")) { //$NON-NLS-1$
			linkImageName= "tested_by_obj.gif"; //$NON-NLS-1$
		} else if (linkType.equals("tracked-by")) { //$NON-NLS-1$
			linkImageName= "tests_obj.gif"; //$NON-NLS-1$
		} else if (linkType.equals("tracks-changes")) { //$NON-NLS-1$
			linkImageName= "implemented_by_obj.gif"; //$NON-NLS-1$
		} else if (linkType.equals("changes-tracked-by")) { //$NON-NLS-1$
			linkImageName= "implements_obj.gif"; //$NON-NLS-1$
		} else if (linkType.equals("tracks-rm")) { //$NON-NLS-1$
			linkImageName= "tested_by_obj.gif"; //$NON-NLS-1$
		} else if (linkType.equals("tracked-by-cm")) { //$NON-NLS-1$
			linkImageName= "tests_obj.gif"; //$NON-NLS-1$
		} else if (linkType.equals("elaborates")) { //$NON-NLS-1$
			linkImageName= "elaborates_obj.gif"; //$NON-NLS-1$
		} else if (linkType.equals("elaborated-by")) { //$NON-NLS-1$
			linkImageName= "elaborated_by_obj.gif"; //$NON-NLS-1$
		} else if (linkType.equals("architects")) { //$NON-NLS-1$
			linkImageName= "architects_obj.gif"; //$NON-NLS-1$
		} else if (linkType.equals("architected-by")) { //$NON-NLS-1$
			linkImageName= "architected_by_obj.gif"; //$NON-NLS-1$
		} else if (linkType.equals("validated-by-am")) { //$NON-NLS-1$
			linkImageName= "validated_by_am_obj.gif"; //$NON-NLS-1$
		} else if (linkType.equals("validates-am")) { //$NON-NLS-1$
			linkImageName= "validates_am_obj.gif"; //$NON-NLS-1$
		}
		return linkImageName;
	}

	/**
	 * Copies the handle set into an array for a single batch fetch; the result follows the set's
	 * iteration order, so the caller does the sorting.
	 */
	protected IItem[] fetchTeams(Set<ITeamAreaHandle> teamHandles) throws TeamRepositoryException {
		IItem[] teams= ((IRepositoryItemService)fContext.getPeerService(IRepositoryItemService.class)).
			fetchItems(teamHandles.toArray(new ITeamAreaHandle[teamHandles.size()]), IRepositoryItemService.COMPLETE);
		
		return teams;
	}

	/**
	 * Fetches all link items in one batch call; protected, so a subclass can supply the items
	 * another way.
	 */
	protected IItem[] fetchLinks(IProjectLinkHandle[] linkHandles) throws TeamRepositoryException {
	    IItem[] links=((IRepositoryItemService)fContext.getPeerService(IRepositoryItemService.class)).
            fetchItems(linkHandles, IRepositoryItemService.COMPLETE);
		
		return links;
	}

	/**
	 * Adds nothing when the project has no development line. Otherwise it appends the timeline,
	 * then the current iteration if one is set. A fetch failure appends a localized error text in
	 * place of whatever follows it in this section.
	 */
	private void appendStateInformation(StringBuffer html, IProjectArea projectArea) {
		try {
			IDevelopmentLineHandle handle= ((ProjectArea)projectArea).getProjectDevelopmentLine();
			if (handle != null) {
				IDevelopmentLine projectTimeline= fetchProjectTimeline(handle);
				appendTimeline(html, projectTimeline);
				
				IIterationHandle currentIterationHandle= projectTimeline.getCurrentIteration();
				if (currentIterationHandle != null) {
					IIteration currentIteration= (IIteration)((IRepositoryItemService)fContext.getPeerService(IRepositoryItemService.class)).fetchItem(currentIterationHandle, IRepositoryItemService.COMPLETE);

					appendCurrentIteration(currentIteration, html);
				}
			}
		} catch (TeamRepositoryException exception) {
			html.append(NLS.bind(Messages.getClientString("ProjectAreaCompactRendering_7"), exception.getLocalizedMessage())); //$NON-NLS-1$
		}
	}

	protected IDevelopmentLine fetchProjectTimeline(IDevelopmentLineHandle handle) throws TeamRepositoryException {
		return (IDevelopmentLine)((IRepositoryItemService)fContext.getPeerService(IRepositoryItemService.class)).
			fetchItem(handle, IRepositoryItemService.COMPLETE);
	}

	/**
	 * Uses the iteration's id when it has no label, escapes that text, and then formats it
	 * together with the start and end dates through getLabelAndIntervalText.
	 */
	private void appendCurrentIteration(IIteration currentIteration, StringBuffer html) {
		String label= currentIteration.getLabel();
		if (label == null) {
			label= currentIteration.getId();
		}
		label= XMLString.createFromPlainText(label).getXMLText();
		Date startDate= currentIteration.getStartDate();			
		Date endDate= currentIteration.getEndDate();
		
		String iterationText= getLabelAndIntervalText(label, startDate, endDate);

		html.append("<p class=\"intro j-h2\">"); //$NON-NLS-1$
		html.append(Messages.getClientString("ProjectAreaCompactRendering_8")); //$NON-NLS-1$
		html.append("</p>"); //$NON-NLS-1$
		html.append(iterationText);
	}	

	/**
	 * Supplies the project-specific timeline intro text from the message catalog.
	 */
	@Override
	protected String getTimelineIntro() {
    	return Messages.getClientString("ProjectAreaCompactRendering_3"); //$NON-NLS-1$
	}

	/**
	 * Appends the style block for project link images to the original html
	 */
	@Override
	protected void appendCSS(StringBuffer css) {
        // Calls the superclass first so the base styles come before this rule, which vertically
        // centres the link icons with the text beside them.
        super.appendCSS(css);
        
        css.append("<style type=\"text/css\">"); //$NON-NLS-1$
        css.append("img.rich-hover-project-link-image {vertical-align: middle;}\n"); //$NON-NLS-1$
        css.append("</style>"); //$NON-NLS-1$
	}		
}
