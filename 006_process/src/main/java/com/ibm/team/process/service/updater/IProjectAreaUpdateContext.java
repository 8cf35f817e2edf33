package com.ibm.team.process.service.updater;

/**
 * Provide project area updaters with context needed to update project areas.
 */
public interface IProjectAreaUpdateContext {
	/**
	 * Returns the basename of the template messages localization properties file.
	 * For example. com.ibm.team.workitem.internal.planning.mplanning.template where the file is com/ibm/team/workitem/internal/planning/mplanning/template/messages_en.properties.
	 */
	public String getTemplateMessagesBundleId();
	
	/**
	 * Returns the directory name where the messages file is located. For example, in above example it would be com.ibm.team.workitem.internal.planning.mplanning.template/templates
	 */
	public String getTemplateMessagesDirectory();
	
	/**
	 * Returns the locale to use when getting names of attachments.
	 */
	public String getLocale();
	
	/**
	 * Returns the service context for operations needed to be performed.
	 */
    public IProjectAreaUpdateServiceContext getServiceContext();
}
