package com.ibm.team.process.internal.service.compactrendering;

import com.ibm.team.foundation.common.text.XMLString;
import com.ibm.team.process.common.IDevelopmentLine;
import com.ibm.team.process.common.IProcessArea;
import com.ibm.team.process.internal.common.service.IProcessService;
import com.ibm.team.process.internal.service.rest.IServiceContext;
import com.ibm.team.repository.common.IContributor;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.TeamRepositoryException;

import java.io.IOException;
import java.io.OutputStream;
import java.text.DateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Abstract class for getting compact rendering HTML for a process area.  Subclasses of this
 * class will need to implement the abstract methods for small and large previews.
 *
 */
public abstract class AbstractProcessAreaCompactRendering {
	
	private final static String ANCHOR_MAILTO_BEGIN = "<a href=\"mailto:"; //$NON-NLS-1$
	private final static String ANCHOR_MAILTO_TITLE = "\" title=\""; //$NON-NLS-1$
	private final static String ANCHOR_MAILTO_END_TITLE = "\">"; //$NON-NLS-1$
	private final static String ANCHOR_END = "</a>"; //$NON-NLS-1$
	
	static final String INTRO_PARAGRAPH_BEGIN = "<p class=\"intro j-h2\">"; //$NON-NLS-1$
	static final String INTRO_SPACING_PARAGRAPH_BEGIN = "<p class=\"intro_spacing_only\">"; //$NON-NLS-1$
	static final String PARAGRAPH_END = "</p>"; //$NON-NLS-1$
	static final String HTML_BEGIN = "<html>"; //$NON-NLS-1$
	static final String HTML_END = "</html>"; //$NON-NLS-1$
	static final String HEAD_BEGIN = "<head>"; //$NON-NLS-1$
	static final String HEAD_END = "</head>"; //$NON-NLS-1$
	/**
	 * This tag opens no div, yet BODY_END closes one; it only matches the BIDI variant, which
	 * opens a div.
	 */
	static final String BODY_BEGIN = "<body onLoad=\"handleSize()\">"; //$NON-NLS-1$
	/**
	 * Bidi styles are updated before handleSize so that the reported height reflects the final
	 * layout.
	 */
	static final String BODY_BIDI_BEGIN = "<body onLoad=\"jazz.app.iframeI18n.updateBidiStyles();handleSize()\"><div>"; //$NON-NLS-1$
	static final String BODY_END = "</div></body>"; //$NON-NLS-1$
	static final String SPAN_BIDI_BEGIN = "<span class=\"btd\">"; //$NON-NLS-1$
	static final String SPAN_END = "</span>"; //$NON-NLS-1$
	static final String BR = "<br />"; //$NON-NLS-1$
	
	
	//Used to limit the maximum number of team members to retrieve for compact rendering requests 
	private final static int MAX_MEMBERS_TO_SHOW = 10;
	
	protected IServiceContext fContext;
	protected HttpServletResponse fResponse;
	protected Locale fClientLocale;
	
	
	public AbstractProcessAreaCompactRendering(IServiceContext context, HttpServletRequest request, HttpServletResponse response) {
		this.fContext = context;
		this.fResponse = response;
		this.fClientLocale = request.getLocale();
	}
	
	
	/**
	 * Do a response for the small preview.
	 */
	protected abstract void doRespondWithSmallPreview() throws TeamRepositoryException;
	
	/**
	 * Do a response for the large preview.
	 */
	protected abstract void doRespondWithLargePreview() throws TeamRepositoryException;
	
	/**
	 * Get the intro in the timeline part of the preview.
	 */
	protected abstract String getTimelineIntro();
	
	
	/**
	 * Based on the size called for in the hover URL, figure out whether to do
	 * a small or large preview, then call the relevant do*Preview.
	 * @throws TeamRepositoryException 
	 */
	public void respondWithHoverHTML(String hoverSize) throws TeamRepositoryException {
			
		// Any size key other than "largePreview", including null or a misspelling, selects the
		// small preview, so an unknown key never fails the request.
		if (CompactRenderingUtil.PreviewSize.SMALL_PREVIEW.equals(CompactRenderingUtil.getPreviewSize(hoverSize))) {
			doRespondWithSmallPreview();
		} else {
			doRespondWithLargePreview();
		}		
	}
	
	
	
	/**
	 * Append template information, i.e., the name of the project area's "parent", really.
	 */
	protected void appendTemplateInformation(StringBuffer html, IProcessArea projectArea) {

		// A null process name appends nothing at all, not even the intro paragraph, so a project
		// area without a process shows no template section.
		String processName = projectArea.getProcessName();
		if (processName != null) {

			html.append(INTRO_PARAGRAPH_BEGIN);
			html.append(Messages.getClientString("AbstractProcessAreaCompactRendering_3")); //$NON-NLS-1$
			html.append(PARAGRAPH_END);
			
			// The process name is escaped as plain text before it goes into the HTML, so markup
			// characters in it render literally.
			processName = XMLString.createFromPlainText(processName).getXMLText();
			html.append(processName);
		}
	}
	
	
	/**
	 * Append either project area members in a list, or team member initials,
	 * depending on the preview size.
	 */
	protected void appendMembers(StringBuffer html, IProcessArea projectArea, CompactRenderingUtil.PreviewSize previewSize) {

		try {
	
			IContributorHandle[] memberHandles = projectArea.getMembers();
			// The total comes from the full handle array, while the fetched members below are
			// capped at MAX_MEMBERS_TO_SHOW; the two counts differ whenever the area has more than
			// ten members.
			int originalNumberOfMembers = memberHandles.length;
			
			IProcessService service = (IProcessService) fContext.getPeerService(IProcessService.class);
			IContributor[] members = service.fetchMembersSortedByUserName(projectArea, MAX_MEMBERS_TO_SHOW);
			
			// With no members nothing is appended, not even an intro, so an empty area leaves no
			// trace in the preview.
			if (members.length > 0) {
	
				// Turn the array result into a list.
				List sortedMembers = Arrays.asList(members);
					
				// If this is a large preview, just create an item for each team member.
				if (!CompactRenderingUtil.PreviewSize.SMALL_PREVIEW.equals(previewSize)) {
					
					html.append(INTRO_PARAGRAPH_BEGIN);
					
					// Make sure to use the total number of members in the project area
					// in case it is larger than the subset we need to display.
					if(originalNumberOfMembers > MAX_MEMBERS_TO_SHOW) {
						// Example: 25 members gives a message bound with 10 and 25, while the list
						// below holds only the 10 fetched names.
						html.append(com.ibm.team.process.internal.common.NLS.bind(Messages.getClientString("AbstractProcessAreaCompactRendering_9"), new Object[] { Integer.valueOf(MAX_MEMBERS_TO_SHOW), Integer.valueOf(originalNumberOfMembers) })); //$NON-NLS-1$
					} else {
						html.append(com.ibm.team.process.internal.common.NLS.bind(Messages.getClientString("AbstractProcessAreaCompactRendering_6"), Integer.valueOf(sortedMembers.size()) )); //$NON-NLS-1$
					}
					html.append(PARAGRAPH_END);
	
					for (Object member : sortedMembers) {
						html.append("&nbsp;&nbsp;"); //$NON-NLS-1$
						html.append(SPAN_BIDI_BEGIN);
						html.append(getUserLink((IContributor) member, XMLString.createFromPlainText(((IContributor) member).getName()).getXMLText()));
						html.append(SPAN_END);
						html.append(BR);
					}
					
					// This closing tag has no opening paragraph of its own; the intro paragraph
					// was already closed above.
					html.append(PARAGRAPH_END);

				// If this is a small preview, show initials in one line
				} else {
					String membersInitials = getMemberInitialString(sortedMembers);
					html.append(INTRO_SPACING_PARAGRAPH_BEGIN);
					// Make sure to use the total number of members in the project area
					// in case it is larger than the subset we need to display.
					
					if(originalNumberOfMembers > MAX_MEMBERS_TO_SHOW) {
						// The initials string holds anchors already built and escaped, so it is
						// bound in as is and not escaped again.
						html.append(com.ibm.team.process.internal.common.NLS.bind(Messages.getClientString("AbstractProcessAreaCompactRendering_8"), new Object[] { Integer.valueOf(MAX_MEMBERS_TO_SHOW), Integer.valueOf(originalNumberOfMembers), membersInitials })); //$NON-NLS-1$
					} else {
						html.append(com.ibm.team.process.internal.common.NLS.bind(Messages.getClientString("AbstractProcessAreaCompactRendering_4"), Integer.valueOf(sortedMembers.size()), membersInitials )); //$NON-NLS-1$
					}
					html.append(PARAGRAPH_END);
				}
			}

		} catch (TeamRepositoryException exception) {
			// A repository failure while reading or fetching members becomes inline text in the
			// preview rather than an error response, so the rest of the page still renders.
			html.append(com.ibm.team.process.internal.common.NLS.bind(Messages.getClientString("AbstractProcessAreaCompactRendering_5"), exception.getLocalizedMessage() ) ); //$NON-NLS-1$
		}
	}
	
	
	/**
	 * Construct the string containing the initials of the team members.
	 */
	private String getMemberInitialString(List sortedMembers) {
		StringBuffer membersString = new StringBuffer();
		
		// Initials are joined with ", " and no comma follows the last one; one member gives a
		// single link with no separator.
		for (Iterator i = sortedMembers.iterator(); i.hasNext(); ) {
			IContributor member = (IContributor)i.next();
			membersString.append(getUserLink(member,  XMLString.createFromPlainText(getInitials(member)).getXMLText()));
			if (i.hasNext()) {
				membersString.append(", ");//$NON-NLS-1$
			}
		}
		
		return membersString.toString();
	}
	
	
	/**
	 * The email and the display name are escaped for the href and title attributes; userString
	 * goes in unescaped, so callers must pass text they have already escaped.
	 */
	private String getUserLink(IContributor member, String userString) {
		StringBuffer link = new StringBuffer(ANCHOR_MAILTO_BEGIN);
		link.append(XMLString.createFromPlainText(member.getEmailAddress()).getXMLText());
		link.append(ANCHOR_MAILTO_TITLE);
		link.append(XMLString.createFromPlainText(member.getName()).getXMLText());
		link.append(ANCHOR_MAILTO_END_TITLE).append(userString).append(ANCHOR_END);
		return link.toString();
	}
	
	
	private String getInitials(IContributor element) {
		String name = element.getName();
		// split on white space, -, _, and .
		String[] initials = name.split("[ \\-_\\.]"); //$NON-NLS-1$
		StringBuffer linkText = new StringBuffer();
		for (int i = 0; i < initials.length; i++) {
			// some of the words are ""  since we split non-alphanumeric characters with no
			// spaces in between which can cause 3 or more splitters in a row - test for 0 length
			if (initials[i].length() > 0)
				linkText.append(initials[i].charAt(0));
		}
		return linkText.toString();
	}	
	
	
	/**
	 * Append CSS links for common styles
	 * 
	 * @param fHostURL  the url for the host to retrieve items from
	 * @param html the StringBuffer to append the HTML to.
	 */	
	protected void appendCommonStyles(String fHostURL, StringBuffer html) {
		html.append("<link href=\""); //$NON-NLS-1$
		html.append(fHostURL + "/web/jazz.ui/templates/JazzCommonStyles.css\"" ); //$NON-NLS-1$
		html.append(" rel=\"stylesheet\" type=\"text/css\">\n");	 //$NON-NLS-1$
	}
	
	
	protected void appendCSS(StringBuffer css) {
		css.append("<style type=\"text/css\">"); //$NON-NLS-1$
		css.append("body {overflow: auto; margin-top: 0px; background-color:transparent;}\n"); //$NON-NLS-1$
		css.append(".intro,\n"); //$NON-NLS-1$
		css.append(".intro_spacing_only {padding-bottom: 3px; margin-bottom:0px; border-width: 0px;}\n"); //$NON-NLS-1$
		css.append(".nowrap {white-space:nowrap;}\n"); //$NON-NLS-1$
		css.append("</style>"); //$NON-NLS-1$
	}
	
	
	/**
	 * Write out the compact rendering HTML.
	 * @param html
	 * @throws IOException
	 */
	protected void writeResponse(StringBuffer html) throws IOException {
		// The output stream is closed once the body is written, so writeResponse can be called
		// only once per response.
		OutputStream os = fResponse.getOutputStream();
		String encoding = "UTF-8"; //$NON-NLS-1$
		// The charset header matches the bytes encoded below; both must stay UTF-8 or non-ASCII
		// names will be garbled.
		fResponse.setCharacterEncoding(encoding);
		os.write(html.toString().getBytes(encoding));
		os.flush();
		os.close();
	}
	
	
	/**
	 * Append the timeline, ie, the label text.  Leave off the dates if they're both null.
	 * 
	 * @param html  the StringBuffer to append the HTML to.
	 * @param timeline the timeline for which to give info
	 */
	protected void appendTimeline(StringBuffer html, IDevelopmentLine timeline) {

		String label = timeline.getLabel();
		// A timeline without a label falls back to its id so the preview never shows an empty
		// name.
		if (label == null) {
			label = timeline.getId();
		}
		label = XMLString.createFromPlainText(label).getXMLText();
		
		Date startDate = timeline.getStartDate();
		Date endDate = timeline.getEndDate();
		
		String timelineText = getLabelAndIntervalText(label, startDate, endDate);
		
		html.append(INTRO_PARAGRAPH_BEGIN);
		html.append(getTimelineIntro());
		html.append(PARAGRAPH_END);
		html.append(timelineText);
		
	}
	
	
	/**
	 * Given label and dates, get the text to display for that.
	 * Needed by the resolvedText portion of regular process areas and timeline.
	 */
	protected String getLabelAndIntervalText(String label, Date startDate, Date endDate) {
		String text;
		// The label is wrapped in a bidi span before it is bound into any message, so
		// right-to-left text keeps its direction whichever pattern is used.
		label = SPAN_BIDI_BEGIN + label + SPAN_END;
		// With both dates null the bare label is shown; each other case picks a message for end
		// only, start only, or both dates.
		if (startDate == null && endDate == null) {
			text = label;
		} else {
			// Dates use the short style of the client's locale, so their order and separators
			// follow the requester's language.
			DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.SHORT, fClientLocale); 
			if (startDate == null && endDate != null) {
				text = com.ibm.team.process.internal.common.NLS.bind(Messages.getClientString("AbstractProcessAreaCompactRendering_0"), label, dateFormat.format(endDate) ); //$NON-NLS-1$
			} else if (startDate != null && endDate == null) { 
				text = com.ibm.team.process.internal.common.NLS.bind(Messages.getClientString("AbstractProcessAreaCompactRendering_1"), label, dateFormat.format(startDate) ); //$NON-NLS-1$
			} else {
				text =com.ibm.team.process.internal.common.NLS.bind(Messages.getClientString("AbstractProcessAreaCompactRendering_2"), new Object[] { label, dateFormat.format(startDate), dateFormat.format(endDate) }); //$NON-NLS-1$
			}
		}
		return text;
	}
	
	
	/**
	 * Append JavaScript for resize handler
	 * 
	 * @param fHostURL  the url for the host to retrieve items from
	 * @param html the StringBuffer to append the HTML to.
	 */	
	protected void appendResizeHandler(String fHostURL, StringBuffer html) {
		String jsPath = fHostURL + "/web/jazz.util/iframe.js"; //$NON-NLS-1$
		html.append("\n<script src=\"" + jsPath + "\"></script>\n"); //$NON-NLS-1$ //$NON-NLS-2$

		html.append("\n<script type=\"text/javascript\">\n"); //$NON-NLS-1$

		html.append("function handleSize() {\n"); //$NON-NLS-1$
		//If this happens to be deployed in an iframe on the other end of a cross-domain postMessage, notify
		//the parent window that the content may need to be resized
		html.append("  if (window.postMessage && window.parent) {\n"); //$NON-NLS-1$
		// The same height is posted under two prefixes so that both OSLC and Jazz compact
		// rendering hosts can resize the frame.
		html.append("    var newPreviewHeight = jazz.util.iframe.getDocumentHeight();\n"); //$NON-NLS-1$
		//Create OSLC preview height message
		html.append("    var resizeMessage = \"oslc-preview-height:\" + newPreviewHeight;\n"); //$NON-NLS-1$
		// The target origin is "*", so the height message goes to a parent of any origin, which a
		// cross-domain host needs.
		html.append("    window.parent.postMessage(resizeMessage, \"*\");\n"); //$NON-NLS-1$
		//Create Jazz Compact Rendering preview height message
		html.append("    resizeMessage = \"jazz-compact-rendering-preview-height:\" + newPreviewHeight;\n"); //$NON-NLS-1$
		html.append("    window.parent.postMessage(resizeMessage, \"*\");\n"); //$NON-NLS-1$
		html.append("  }\n"); //$NON-NLS-1$
		html.append("}\n"); //$NON-NLS-1$
		
		html.append("</script>\n"); //$NON-NLS-1$
	}
	
	
	/**
	 * Append JavaScript for BIDI
	 * 
	 * @param fHostURL  the url for the host to retrieve items from
	 * @param html the StringBuffer to append the HTML to.
	 */	
	protected void appendBidiScript(String fHostURL, StringBuffer html) {
		String jsPath = fHostURL + "/web/jazz.app/iframeI18n.js"; //$NON-NLS-1$
		html.append( "\n<script src=\"" + jsPath + "\"></script>\n"); //$NON-NLS-1$ //$NON-NLS-2$
	}
	
}
