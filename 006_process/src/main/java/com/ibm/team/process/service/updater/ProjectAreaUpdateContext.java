package com.ibm.team.process.service.updater;

/**
 * Context for project area updaters.
 */
public class ProjectAreaUpdateContext implements IProjectAreaUpdateContext {

	/**
	 * These fields are set once in the constructor and are never changed afterward; the getters
	 * return them exactly as given, including null.
	 */
	private String fLocaleString;
	private String fBundleId;
	private String fMessagesDirectory;
	private IProjectAreaUpdateServiceContext fServiceContext;
	
	/**
	 * Create  context for project area updaters knowing where to find template messages file and the locale.
	 * @param localeString locale of the project area to which business process information is being added.
	 * @param templateMessagesBundleId the basename of the template messages localization properties file.
	 * For example. com.ibm.team.workitem.internal.planning.mplanning.template where the file is 
	 * com/ibm/team/workitem/internal/planning/mplanning/template/messages_en.properties.
	 * @param templateMessagesDirectory the directory name where the messages file is located.
	 * For example, in above example it would be com.ibm.team.workitem.internal.planning.mplanning.template/templates
	 * @param serviceContext service context which the implementation of IProjectAreaUpdateContext can use.
	 */
	public ProjectAreaUpdateContext(String localeString, String templateMessagesBundleId, String templateMessagesDirectory, IProjectAreaUpdateServiceContext serviceContext) {
		// The locale is stored as given; AbstractProjectAreaUpdater passes an empty string rather
		// than null when a project area has no locale.
		fLocaleString = localeString;
		fBundleId = templateMessagesBundleId;
		fMessagesDirectory = templateMessagesDirectory;
		fServiceContext = serviceContext;
	}
	
	public String getLocale() {
		return fLocaleString;
	}

	public String getTemplateMessagesBundleId() {
		return fBundleId;
	}

	public String getTemplateMessagesDirectory() {
		return fMessagesDirectory;
	}

	public IProjectAreaUpdateServiceContext getServiceContext() {
		return fServiceContext;
	}
		
}
